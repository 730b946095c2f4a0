/*
 * Supplies a HorizontialListView with head images, one Object array per row. The constructor, or
 * the static init that only creates one, starts a worker that waits on ConstantUtil and takes
 * items from CONFIG or, when that is null, from the head folder's _small files. Each item needs
 * three files: its base name plus _small, _up and _bg. Missing or forced files are fetched on a
 * per-item thread, which then decodes the _small file into slot 0. Once every row is listed, a
 * message attaches the adapter, and getView polls any row whose bitmap is still null for up to
 * TIMEOUT seconds.
 */
package com.belrizo.jumpd.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrizo.jumpd.R;
import com.belrizo.jumpd.model.ItemModel;
import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.utils.UploadUtil;
import com.belrizo.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {
	/**
	 * Rows of {bitmap or null, display name, base name}. Slot 0 is written later by download
	 * threads, and getView watches it.
	 */
	private List<Object[]> list;
	private Activity context;
	/**
	 * Base size in pixels from which getView derives the card and image sizes.
	 */
	private int width;
	private final int TIMEOUT = 30;
	final Toast toast;
	
	/**
	 * The adapter attaches itself to the list once loading is done, so the new instance does not
	 * need to be kept.
	 */
	public static void init(Activity context,final HorizontialListView listView,int width) {
		new ImageListAdapter(context,listView,width);
	}
	
	public ImageListAdapter(final Activity context,final HorizontialListView listView,int width) {
		this.context = context;
		this.list = new ArrayList<Object[]>();
		this.width = width;
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		final ImageListAdapter adapter1 = this;
		// Runs on the constructing thread's Looper. A what of -1 shows msg.obj as a toast;
		// anything else sets this adapter on the list.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what == -1) {
					toast.setText(msg.obj.toString());
					toast.show();
				}else {
					listView.setAdapter(adapter1);
				}
			}
		};
		
		new Thread(){
			public void run() {
				ConstantUtil.waitInit(context, handler);
				final FileUtils futil = FileUtils.getInstance();
				List<ItemModel> items;
				if (ConstantUtil.CONFIG != null) {
					items = ConstantUtil.CONFIG.getHeadsByDefault();
				}else {
					Message msg = handler.obtainMessage();
					msg.obj = "服务器连接失败";
					msg.what = -1;
					handler.sendMessage(msg);
					items = new ArrayList<ItemModel>();
					int id = 0;
					File dir = futil.getFile("", FileUtils.HEAD_PATH);
					for (String fname : dir.list()) {
						// Only file names containing _small count, one per head. The name is cut
						// before the last underscore, so cat_small.png gives cat; ids start at 0.
						if (fname.lastIndexOf("_small")!=-1) {
							String name = fname.substring(0, fname.lastIndexOf("_"));
							ItemModel item = new ItemModel();
							item.setCnName(name);
							item.setName(name);
							item.setId(id++);
							item.setLocked(0);
							item.setReady(1);
							item.setNote("");
							items.add(item);
						}
					}
				}
				for (final ItemModel item : items) {
					String preName = item.getName();
					final String sname = preName+"_small",uname = preName+"_up",bname = preName+"_bg";
					final File sfile = futil.getHeadFile(sname);
					final File ufile = futil.getHeadFile(uname);
					final File bfile = futil.getHeadFile(bname);
					// Slot 0 starts null and stays null until a bitmap is decoded into it.
					final Object[] obj = new Object[]{null,item.getCnName(),preName};
					list.add(obj);
					// Goes to the network when the update is forced or when any one of the three
					// files is missing. Otherwise the cached small image is decoded right away.
					if (item.getIsForceUpdate()||!(sfile.exists()&&ufile.exists()&&bfile.exists())) {
						new Thread() {
							public void run() {
								File sf = futil.getHeadFile(sname);
								try {
									// Each file is checked again on its own, so only the missing
									// ones are fetched unless the update is forced. sf takes the
									// file that down returns.
									if (!sf.exists() || item.getIsForceUpdate()) {
										sf = UploadUtil.down(sname,"png",true,null);
									}
									if (!ufile.exists() || item.getIsForceUpdate()) {
										UploadUtil.down(uname,"png",true,null);
									}
									if (!bfile.exists() || item.getIsForceUpdate()) {
										UploadUtil.down(bname,"png",true,null);
									}
									obj[0] = BitmapFactory.decodeFile(sf.getAbsolutePath());
								} catch (Exception e) {
									// On any failure all three files are deleted and slot 0 stays
									// null, so getView keeps waiting until it times out.
									obj[0] = null;
									sf.delete();
									ufile.delete();
									bfile.delete();
								}
							};
						}.start();
					}else {
						obj[0] = BitmapFactory.decodeFile(sfile.getAbsolutePath());
					}
				}
				handler.sendEmptyMessage(1);
			};
		}.start();
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Bitmap info = (Bitmap) list.get(position)[0];
		final String name = (String) list.get(position)[1];
		final View itemView;
		final ImageView imageView;
		final TextView txt;
		if (convertView == null) {
			itemView = context.getLayoutInflater().inflate(R.layout.list_item, null);
			// The card is two thirds of width wide and width tall. The image is width/2 square,
			// centred, and width/6 from the top: width 300 gives a 200 by 300 card with a 150 by
			// 150 image 50 down.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width * 2 / 3, width);
			RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.list_layout);
			layout.setLayoutParams(lp);
			imageView = (ImageView) itemView.findViewById(R.id.list_image);
			lp = new RelativeLayout.LayoutParams(width / 2, width / 2);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.topMargin = width / 6;
			imageView.setLayoutParams(lp);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			txt = (TextView) itemView.findViewById(R.id.txt_name);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.addRule(RelativeLayout.BELOW, R.id.list_image);
			txt.setLayoutParams(lp);
		} else {
			itemView = convertView;
			imageView = (ImageView) itemView.findViewById(R.id.list_image);
			txt = (TextView) itemView.findViewById(R.id.txt_name);
		}
		// Tags the view with this row's array so the handler can tell whether the view was reused
		// for another row.
		itemView.setTag(list.get(position));
		if (info == null) {
			final Handler handler = new Handler(){
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case -1:
						toast.setText(msg.obj.toString());
						toast.show();
						break;
					case 1:
						// A row reused for another position meanwhile keeps that position.
						if (itemView.getTag() != list.get(position)) break;
						imageView.setImageBitmap((Bitmap) list.get(position)[0]);
						txt.setText((String) list.get(position)[1]);
						break;
					default:
						break;
					}
				}
			};
			new Thread(){
				public void run() {
					int sec = TIMEOUT;
					// Polls slot 0 once a second, at most TIMEOUT times, posting a wait toast on
					// each pass.
					while (list.get(position)[0] == null && sec-- > 0) {
						Message msg = handler.obtainMessage();
						msg.obj = "等待加载头套";
						msg.what = -1;
						handler.sendMessage(msg);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
					if (list.get(position)[0] != null) {
						handler.sendEmptyMessage(1);
					}else {
						Message msg = handler.obtainMessage();
						msg.obj = "加载头套超时";
						msg.what = -1;
						handler.sendMessage(msg);
					}
				};
			}.start();
		}else {
			imageView.setImageBitmap(info);
			txt.setText(name);
		}
		return itemView;
	}

	// 必须重写以下方法
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows carry no id of their own, so the position serves as the id.
		return position;
	}
}
