/*
 * Supplies a GridView with video thumbnail cells that fill in as thumbnails become available. The
 * constructor starts a worker thread that waits on ConstantUtil, takes the item list from
 * ConstantUtil.CONFIG or, when that is null, builds it from the thumbnail folder's file names, and
 * makes one VideoAdapterModel per item, either from a cached file or through a per-item download
 * thread. The handler attaches the adapter to the grid only after the models array exists. getView
 * treats a model whose name is still null as still downloading. It polls that model on its own
 * thread and fills the cell through a handler once the name appears.
 */
package com.belrizo.jumpd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrizo.jumpd.model.ItemModel;
import com.belrizo.jumpd.model.VideoAdapterModel;
import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.utils.UploadUtil;
import com.belrizo.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridListAdapter extends BaseAdapter {
	
	public static int PROCESS_BAR_ID = 10000;
	
	/**
	 * Id of the FrameLayout that holds each cell's image; the name text is placed below it.
	 */
	public static int PROBAR_LAYOUT_ID = 10005;
	
	private Context mContext;
	
	/**
	 * Allocated by the worker thread before the adapter is attached; each model may be filled
	 * later by its own download thread.
	 */
	private VideoAdapterModel models[];
	
	/**
	 * Side in pixels of each square image cell. It is also the grid's column width and the width
	 * the label font must fit in.
	 */
	private int imgsize = 100;
	
	private Toast toast;
	
	/**
	 * Number of one-second polls getView makes before it gives up waiting for a thumbnail.
	 */
	private final int TIMEOUT = 30;
	
	private int fontSize = 15;
	
	private void adapterFontSize(){//适配字体大小
		String str = "需要适配十一个字的大小";
		Rect rect = new Rect();
		Paint p = new Paint();
		// Steps down from the current size to the first one whose bounds for the sample string fit
		// in imgsize. For example, if 15 and 14 are too wide and 13 fits, fontSize becomes 13. If
		// nothing down to 1 fits, the loop ends without a break and fontSize keeps its old value.
		for(int i = fontSize; i > 0; i--){
			p.setTextSize(i);
			p.getTextBounds(str, 0, str.length(), rect);
			if (rect.width() <= imgsize) {
				fontSize = i;
				break;
			}
		}
	}
	
	public GridListAdapter(final Context c,int imgsize,final GridView gv){
		// Set before init because adapterFontSize and the grid's column width both read it.
		this.imgsize = imgsize;
		init(c,gv);
	}
	
	private void init(final Context c,final GridView gv){
		this.mContext = c;
		toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		adapterFontSize();
		final GridListAdapter adapter1 = this;
		// Created without a Looper argument, so it runs on the thread that calls the constructor.
		// A what of -1 shows msg.obj as a toast; any other what attaches this adapter and sets the
		// column width.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == -1) {
					toast.setText(msg.obj.toString());
					toast.show();
				}else {
					gv.setAdapter(adapter1);
					gv.setColumnWidth(GridListAdapter.this.imgsize);
				}
			}
		};
		
		new Thread(){
			public void run() {
				// Waits on ConstantUtil, handing it this handler, before CONFIG is read.
				ConstantUtil.waitInit(c, handler);
				final FileUtils futil = FileUtils.getInstance();
				List<ItemModel> items;
				if (ConstantUtil.CONFIG != null) {
					items = ConstantUtil.CONFIG.getVideosByDefault();
				}else {
					// With no config, the failure is reported as a toast and the cached thumbnails
					// are listed instead, with ids numbered from 1 in the order the folder lists
					// them.
					Message msg = handler.obtainMessage();
					msg.obj = "服务器连接失败";
					msg.what = -1;
					handler.sendMessage(msg);
					items = new ArrayList<ItemModel>();
					int id = 1;
					File videoDir = futil.getFile("", FileUtils.THUMBNAIL_PATH);
					for (String videoName : videoDir.list()) {
						// Keeps the text between the first underscore and the last dot, so
						// 3_jump.jpg gives jump. Without an underscore, indexOf is -1 and the name
						// starts at 0.
						String name = videoName.substring(videoName.indexOf("_")+1,videoName.lastIndexOf("."));
						ItemModel item = new ItemModel();
						item.setCategory(1);
						item.setCnName(name);
						item.setName(name);
						item.setId(id++);
						item.setLocked(0);
						item.setReady(1);
						item.setNote("");
						items.add(item);
					}
				}
				models = new VideoAdapterModel[items.size()];
				int i = 0;
				for (final ItemModel item : items) {
					File file = futil.getThumbFile(item.getName());
					final VideoAdapterModel model = new VideoAdapterModel();
					models[i++] = model;
					// A cached thumbnail is used unless the item asks for a forced update. In that
					// case the model is filled right here, name included, so getView can show it
					// at once.
					if (file.exists()&&!item.getIsForceUpdate()) {
						model.setCnName(item.getCnName());
						model.setName(item.getName());
						model.setId(item.getId());
						model.setLocked(item.getLocked());
						model.setNote(item.getNote());
						model.setReady(item.getReady());
						Bitmap img = BitmapFactory.decodeFile(file.getAbsolutePath());
						model.setImage(img);
					}else {
						// One thread per missing thumbnail. The model stays in the array with a
						// null name until this thread finishes.
						new Thread(){
							public void run() {
								File filedown = null;
								try {
									filedown = UploadUtil.down(item.getName(),"jpg",item.getIsForceUpdate(),null);
									model.setCnName(item.getCnName());
									model.setId(item.getId());
									model.setLocked(item.getLocked());
									model.setNote(item.getNote());
									model.setReady(item.getReady());
									Bitmap img = BitmapFactory.decodeFile(filedown.getAbsolutePath());
									model.setImage(img);
									// The name comes last, as getView's wait loop takes it to mean loaded.
									model.setName(item.getName());
								} catch (Exception e) {
									// On failure the name becomes an empty string instead of
									// staying null. getView's wait loop then ends and the cell
									// gets blank text, no image and id -1; any downloaded file is
									// removed.
									model.setCnName("");
									model.setName("");
									model.setId(-1);
									model.setLocked(1);
									model.setNote("");
									model.setReady(0);
									model.setImage(null);
									if (filedown != null) {
										filedown.delete();
									}
								}
							};
						}.start();
					}
				}
				// Sent once every model exists, even while downloads are still running.
				handler.sendEmptyMessage(1);
			};
		}.start();
	}
	
	public String getFileName(int position){
		// Null while the thumbnail is still downloading, and an empty string after a failed
		// download.
		return models[position].getName();
	}
	
	public String getFileCnName(int position){
		return models[position].getCnName();
	}

	@Override
	public int getCount() {
		return models.length;
	}

	@Override
	public Object getItem(int position) {
		return models[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the items: from 1 in the fallback list, and -1 after a failed download.
		return models[position].getId();
	}

	@SuppressWarnings({ "deprecation", "serial" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RelativeLayout layout;
		final ImageView imageView;
		final TextView textView,noteView;
		// A new cell is built in code: the image sits in an imgsize-square frame, the name below
		// it and the note below the name. The reuse branch depends on this child order: the frame
		// at 0 with the image as its only child, the name at 1 and the note at 2.
		if (convertView == null) {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout = new RelativeLayout(mContext);
			layout.setLayoutParams(lp);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(imgsize, imgsize);
			imageView = new ImageView(mContext);
			imageView.setId(10001);
			imageView.setLayoutParams(rlp);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(imgsize, imgsize);
			FrameLayout flayout = new FrameLayout(mContext);
			flayout.setId(PROBAR_LAYOUT_ID);
			flayout.setLayoutParams(rlp1);
			flayout.addView(imageView);

			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp2.addRule(RelativeLayout.BELOW, PROBAR_LAYOUT_ID);
			textView = new TextView(mContext);
			textView.setId(10002);
			textView.setTextSize(fontSize);
			textView.setLayoutParams(rlp2);
			textView.setTextColor(Color.BLACK);
			
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp3.addRule(RelativeLayout.BELOW, 10002);
			noteView = new TextView(mContext);
			noteView.setId(10003);
			noteView.setTextSize(fontSize);
			noteView.setLayoutParams(rlp3);
			noteView.setTextColor(Color.GRAY);

			layout.addView(flayout);
			layout.addView(textView);
			layout.addView(noteView);
		} else {
			layout = (RelativeLayout) convertView;
			imageView = (ImageView) ((FrameLayout)layout.getChildAt(0)).getChildAt(0);
			textView = (TextView) layout.getChildAt(1);
			noteView = (TextView) layout.getChildAt(2);
		}
		final VideoAdapterModel vam = models[position];
		vam.setLayout(layout);
		// The tag records which model the cell now shows, so the handler below can check it before
		// writing.
		layout.setTag(vam);
		if (vam.getName() == null) {
			// Created inside getView, so it runs on the thread that calls getView.
			final Handler handler = new Handler(){
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case -1:
						toast.setText(msg.obj.toString());
						toast.show();
						break;
					case 1:
						// A cell reused for another item meanwhile keeps that item.
						if (layout.getTag() != vam) break;
						layout.setId(vam.getId());
						imageView.setImageBitmap(vam.getImage());
						textView.setText(vam.getCnName());
						noteView.setText(vam.getNote());
						break;
					default:
						break;
					}
				}
			};
			new Thread(){
				public void run() {
					// With TIMEOUT 30, sec-- > 0 holds 30 times. Each pass posts a wait toast and
					// then sleeps one second.
					int sec = TIMEOUT;
					while (vam.getName() == null && sec-- > 0) {
						Message msg = handler.obtainMessage();
						msg.obj = "等待加载缩略图";
						msg.what = -1;
						handler.sendMessage(msg);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
					// The name may appear during the last wait; an interrupted wait without it is
					// a timeout too.
					if (vam.getName() != null) {
						handler.sendEmptyMessage(1);
					}else {
						Message msg = handler.obtainMessage();
						msg.obj = "加载缩略图超时";
						msg.what = -1;
						handler.sendMessage(msg);
					}
				};
			}.start();
		}else {
			// The model is already complete, so the cell is filled immediately.
			layout.setId(vam.getId());
			imageView.setImageBitmap(vam.getImage());
			textView.setText(vam.getCnName());
			noteView.setText(vam.getNote());
		}
		return layout;
	}
}
