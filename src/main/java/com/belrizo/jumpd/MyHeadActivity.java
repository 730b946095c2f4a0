/*
 * Lists the files in the head-image directory, shows them as square cells in a grid and lets the
 * user pick or delete one. `imgPaths` and `bitmaps` are parallel lists kept at the same length, so
 * the tap, delete and adapter code all address an image by its grid position. A tap decodes the
 * chosen file at full size, saves it and starts `VideoActivity`. A long press asks for
 * confirmation, deletes the file and then drops that index from both lists through a main-thread
 * handler. The adapter sets each cell's image lazily: a short thread posts to a handler that
 * decodes a downsampled bitmap.
 */
package com.belrizo.jumpd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyHeadActivity extends Activity {
	GridView gridView;
	/**
	 * Absolute file paths, in the order `listFiles` returned them.
	 */
	List<String> imgPaths;
	/**
	 * Same index as `imgPaths`; an entry stays null until its cell has been decoded.
	 */
	List<Bitmap> bitmaps;	
	int imgWidth, imgHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_head);
		
		// Three columns less a margin, e.g. a 1080 px wide screen gives 1080 / 3 - 15 = 345 px
		// square cells.
		imgWidth = ConstantUtil.getScreenSize(getWindowManager())[0] / 3 - 15;
		imgHeight = imgWidth;
		
		RelativeLayout releative_select_action_bar = (RelativeLayout)findViewById(R.id.relative_select_actionbar);
		int[] relative_actionbar = ConstantUtil.getWH(getWindowManager(), 12, 1);
		int relative_actionbar_x = relative_actionbar[0];
		int relative_actionbar_y = relative_actionbar[1];
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
				relative_actionbar_x, relative_actionbar_y);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		releative_select_action_bar.setLayoutParams(lp);
		
		
		Button btn_actionbar_go_back = (Button)findViewById(R.id.actionbar_go_back);
		btn_actionbar_go_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final FileUtils futils = FileUtils.getInstance();
		imgPaths = new ArrayList<String>();
		bitmaps = new ArrayList<Bitmap>();
		File dir = futils.getFile("", FileUtils.MYHEAD_PATH);
		// Creates the directory on first run, so `listFiles` lists an existing directory.
		if(!dir.exists()) dir.mkdir();
		for (File imgFile : dir.listFiles()) {
			if (imgFile.isFile()) {
				imgPaths.add(imgFile.getAbsolutePath());
				// A null placeholder keeps `bitmaps` index-aligned with `imgPaths` for the later
				// `set` and `remove` calls.
				bitmaps.add(null);
			}
		}		

		gridView = (GridView) findViewById(R.id.myhead_gridView);
		gridView.setColumnWidth(imgWidth);
		gridView.setAdapter(new ImageAdapter(this));
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The file itself, since the cell's cached bitmap is decoded at a reduced size.
				Bitmap img = BitmapFactory.decodeFile(imgPaths.get(position));
				futils.saveBitmap(img, "tmp_merge_image", "jumpD");
				
				Intent intent = new Intent(MyHeadActivity.this, VideoActivity.class);
				startActivity(intent);
			}
			
		});
		
		// Created on the main thread, so the list removal and `notifyDataSetChanged` run there.
		// Removing the same index from both lists keeps them aligned.
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				imgPaths.remove(msg.arg1);
				bitmaps.remove(msg.arg1);
				ImageAdapter adapter = (ImageAdapter)msg.obj;
				adapter.notifyDataSetChanged();
			};
		};
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				new AlertDialog.Builder(MyHeadActivity.this).setTitle("确认")
						.setMessage("是否删除？")
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The file is deleted here. The in-memory lists change only when
								// the handler processes the message.
								File file = new File(imgPaths.get(position));
								file.delete();
								Message msg = handler.obtainMessage();
								msg.what = 1;
								msg.obj = gridView.getAdapter();
								msg.arg1 = position;
								handler.sendMessage(msg);
							}
						}).setNegativeButton("取消", null).show();
				// Returning true consumes the long press, so the item-click listener does not also
				// fire for it.
				return true;
			}
			
		});

		Button btn_actionbar_more = (Button) findViewById(R.id.actionbar_more);
		btn_actionbar_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyHeadActivity.this,
						MoreActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// The count comes from `imgPaths`, so a cell exists even while its bitmap is still
			// null.
			return imgPaths.size();
		}

		public Object getItem(int position) {
			// May return null if that cell has not been decoded yet.
			return bitmaps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				imageView
						.setLayoutParams(new AbsListView.LayoutParams(imgWidth,
								imgHeight));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.grid_selector_background));
			} else {
				imageView = (ImageView) convertView;
			}
			final ImageView view = imageView;
			
			// the bitmap is decoded when the handler processes the message posted by the thread
			final Handler handl = new Handler() {
				public void handleMessage(android.os.Message msg) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgPaths.get(position), options);
					// Decoded at a power-of-two fraction whose longer side still covers the cell.
					options.inSampleSize = Math.max(1, Integer.highestOneBit(Math.max(options.outWidth, options.outHeight) / imgWidth));
					options.inJustDecodeBounds = false;
					Bitmap bit = BitmapFactory.decodeFile(imgPaths.get(position), options);
					// A cell rebound to another position meanwhile keeps that position's image.
					if (view.getTag() == this) view.setImageBitmap(bit);
					// Caches the decoded bitmap so getItem returns it.
					bitmaps.set(position, bit);
				};
			};
			// Each `getView` call replaces the tag, so only the newest handler for a recycled view
			// passes the identity check.
			view.setTag(handl);
			new Thread(){
				public void run() {
					// The message's `what` value is not read by the handler; only its arrival
					// matters.
					handl.sendEmptyMessage(1);
				};
			}.start();
			return imageView;
		}

	}
}
