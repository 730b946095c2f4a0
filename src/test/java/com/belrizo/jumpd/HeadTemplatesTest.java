/*
 * Robolectric tests of the head template list. One loads the first head category from the test
 * server and checks that each head's three picture files arrive and that a row shows its display
 * name and picture. The other runs with no config and unreadable assets, and expects a failure
 * toast, with the video grid and head list built from files already on storage.
 */
package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.view.GridListAdapter;
import com.belrizo.jumpd.view.HorizontialListView;
import com.belrizo.jumpd.view.ImageListAdapter;
import com.belrizo.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeadTemplatesTest {
	FileUtils futils = FileUtils.getInstance();

	/** An app whose bundled config cannot be read. */
	public static class NoConfigActivity extends Activity {
		@Override
		public AssetManager getAssets() {
			// A null AssetManager makes getDefConfig fail and return null, so no bundled config is
			// available.
			return null;
		}
	}

	@Test
	public void showsTheFirstCategorysHeadsWithTheirPictures() throws Exception {
		useServer();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontialListView list = new HorizontialListView(activity, null);
		ImageListAdapter.init(activity, list, 120);
		// Slot 0 of each item holds its loaded picture; waiting for both means loading is done
		// before the counts are checked.
		waitFor(() -> list.getAdapter() != null && ((Object[]) list.getAdapter().getItem(0))[0] != null && ((Object[]) list.getAdapter().getItem(1))[0] != null);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(futils.getHeadFile("cat_small").exists() && futils.getHeadFile("cat_up").exists() && futils.getHeadFile("cat_bg").exists());
		layout(list, 320, 120);
		View row = list.getChildAt(0);
		assertEquals("CAT", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.list_image)).getDrawable());

		// A row still waiting for its picture is reused for another head before the picture comes.
		Object[] dog = (Object[]) list.getAdapter().getItem(1);
		Object picture = dog[0];
		// Clearing dog's picture makes row 1 look still pending when getView builds it.
		dog[0] = null;
		View reused = list.getAdapter().getView(1, null, list);
		// The same view is then rebound to cat before dog's picture is put back.
		list.getAdapter().getView(0, reused, list);
		dog[0] = picture;
		// Waiting and then idling the main looper lets a late delivery of dog's picture run; the
		// row must still read CAT.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CAT", ((TextView) reused.findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void withoutAConfigListsTheCachedThumbnailsAndHeads() throws Exception {
		waitFor(() -> ConstantUtil.CONFIG != null);
		// Named the way getThumbFile would name it, so the grid reports it as jump_2.
		futils.saveBitmap(bitmap(HEAD, 8, 8), "thumb_jump_2.jpg", FileUtils.THUMBNAIL_PATH);
		for (String part : new String[] { "_small", "_up", "_bg" }) futils.saveBitmap(bitmap(HEAD, 8, 8), "my_cat" + part, FileUtils.HEAD_PATH);
		// Cleared only after the start-up load has finished, so that load cannot set it again
		// mid-test.
		ConstantUtil.CONFIG = null;
		Activity activity = Robolectric.buildActivity(NoConfigActivity.class).create().get();
		GridView grid = new GridView(activity);
		GridListAdapter videos = new GridListAdapter(activity, 100, grid);
		HorizontialListView list = new HorizontialListView(activity, null);
		ImageListAdapter.init(activity, list, 120);
		waitFor(() -> grid.getAdapter() != null && list.getAdapter() != null);
		assertEquals("服务器连接失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, videos.getCount());
		assertEquals("jump_2", videos.getFileName(0));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("my_cat", ((Object[]) list.getAdapter().getItem(0))[2]);
	}
}
