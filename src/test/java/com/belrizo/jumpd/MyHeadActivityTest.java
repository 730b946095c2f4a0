/*
 * Robolectric test of the My Heads screen: it lists saved heads as downscaled pictures, opens the
 * video screen with a tapped head, deletes a head only after a confirming dialog, and wires its
 * action-bar buttons.
 */
package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.belrizo.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyHeadActivityTest {
	FileUtils futils = FileUtils.getInstance();

	@Test
	public void showsMyHeadsAndUsesKeepsOrDeletesThem() throws Exception {
		futils.saveBitmap(bitmap(HEAD, 16, 16), "a", FileUtils.MYHEAD_PATH);
		// At 2000 px wide, this head checks that the grid holds smaller copies, not the saved
		// pictures.
		futils.saveBitmap(bitmap(0xff0000ff, 2000, 2000), "b", FileUtils.MYHEAD_PATH);
		MyHeadActivity activity = Robolectric.buildActivity(MyHeadActivity.class).setup().get();
		GridView grid = activity.findViewById(R.id.myhead_gridView);
		layout(grid, 320, 400);
		waitFor(() -> grid.getAdapter().getItem(0) != null && grid.getAdapter().getItem(1) != null);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) assertTrue(((Bitmap) grid.getAdapter().getItem(i)).getWidth() < 2000);

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Bitmap chosen = (Bitmap) grid.getAdapter().getItem(1);
		// Tapping a head also saves it as tmp_merge_image in jumpD, as the matching pixel shows.
		assertEquals(chosen.getPixel(1, 1), futils.getBitmap("tmp_merge_image", "jumpD").getPixel(1, 1));

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		// The negative button cancels, so both heads remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the work the click posted to the main looper before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid.getAdapter().getCount());
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());
		// The positive button removes the first head from the grid and its file from storage.
		assertEquals(1, futils.getFile("", FileUtils.MYHEAD_PATH).list().length);
		layout(grid, 320, 400);
		waitFor(() -> grid.getAdapter().getItem(0) != null);
		// The head left is the one tapped earlier, so the deletion took the other.
		assertEquals(chosen.getPixel(1, 1), ((Bitmap) grid.getAdapter().getItem(0)).getPixel(1, 1));

		activity.findViewById(R.id.actionbar_more).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.actionbar_go_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
