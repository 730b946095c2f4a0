/*
 * Plays a video in a VideoView with an overlay view built from per-frame CSV rows. Users pick
 * other videos from a grid, which downloads the missing video and CSV files, and they can save a
 * rendered copy or share it after uploading an image. Startup, download and upload work runs on
 * background threads that report back through the handl Handler, whose message codes drive toasts,
 * progress bars and the start of playback. The current selection lives in filename, which the save
 * button, the share button and the prepared listener all read. DOWN_SWITCH and
 * downloadingVideoList are shared between click handlers and worker threads to stop downloads and
 * to avoid starting the same one twice.
 */
package com.belrizo.jumpd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.belrizo.jumpd.model.ItemModel;
import com.belrizo.jumpd.model.ResponseResult;
import com.belrizo.jumpd.model.VideoAdapterModel;
import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.utils.UploadUtil;
import com.belrizo.jumpd.view.GridListAdapter;
import com.belrizo.jumpd.view.ProcessBarView;
import com.belrizo.jumpd.view.ShareListAdapter;
import com.belrizo.utils.CsvModel;
import com.belrizo.utils.FileUtils;
import com.belrizo.utils.VideoCapture;
import com.belrizo.utils.listener.OnCompletionListener;
import com.belrizo.utils.view.PreVideoSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.belrizo.jumpd.utils.ConstantUtil.CONFIG;
import static com.belrizo.jumpd.utils.ConstantUtil.DOWN_SWITCH;

public class VideoActivity extends Activity {
	/**
	 * Renders the saved copy and supplies frame rates; its completion listener stores the result.
	 */
	private VideoCapture vc;
	private VideoView video;
	/**
	 * Non-null only while the overlay is attached; its completion listener nulls it so the next
	 * prepared event rebuilds it.
	 */
	private PreVideoSurfaceView dv;
	private Context context;
	private FileUtils futils;
	private List<CsvModel> csvs;
	private RelativeLayout layout_btn;
	private RelativeLayout video_layout;
	/**
	 * Upload result per video name; the share thread skips uploading when a name is already
	 * present.
	 */
	private Map<String, String> fxMap;
	/**
	 * Synchronized because download threads add and remove names while the main thread checks
	 * contains.
	 */
	private List<String> downloadingVideoList;
	/**
	 * Set by getVideoSize and read for layout sizes and grid column width.
	 */
	private int vwidth, vheight;
	public RelativeLayout releative_share_btn;
	public RelativeLayout releative_save_btn;
	private ProcessBarView saveProc;
    private ProcessBarView shareProc;
    /**
     * Defaults to 40 and is replaced by the config value in the startup thread.
     */
    private int SHARE_TOTAL_SEC = 40;
    private String filename;
    private String filecname;
    private UMSocialService umService;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vedio);
		// Also used by onActivityResult to route SSO callbacks.
		umService = UMServiceFactory.getUMSocialService(VideoActivity.class.getName(),RequestType.SOCIAL);
		context = this;
		// Must run before vwidth and vheight are used below for the video area and the grid
		// columns.
		getVideoSize();
		futils=FileUtils.getInstance();
		fxMap = new HashMap<String,String>();
		downloadingVideoList = Collections.synchronizedList(new ArrayList<String>());
		// One reused toast, so a new message replaces the shown text instead of queuing another
		// toast.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		//action bar
		RelativeLayout releative_action_bar = (RelativeLayout) findViewById(R.id.relative_actionbar);
		int[] relative = ConstantUtil.getWH(getWindowManager(), 12, 1);
		int relative_x = relative[0];
		int relative_y = relative[1];
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(relative_x, relative_y);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		releative_action_bar.setLayoutParams(lp);
		
		//绘图区域
		video_layout = (RelativeLayout)findViewById(R.id.video_layout);
		LayoutParams lp1 = new LayoutParams(vwidth,vheight);
		lp1.addRule(RelativeLayout.BELOW, R.id.relative_actionbar);
		video_layout.setLayoutParams(lp1);
		//视频区域
		video = (VideoView) this.findViewById(R.id.videoView1);
		MediaController mController = new MediaController(this);
		video.setMediaController(mController);
		mController.setMediaPlayer(video);
		video.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer arg0) {
				// Playback started by player only sets the path, so the overlay is built here once
				// the video is prepared, but only if none exists.
				if(dv == null){
					gridItemClick(filename,vc,null);
				}
			}
		});
		releative_save_btn = (RelativeLayout) findViewById(R.id.releative_save);
		saveProc = new ProcessBarView(context);
		releative_save_btn.addView(saveProc);
		releative_save_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(filename != null){
					final String fname = filename;
					// A tap during a running save asks to abort; aborting stops vc, deletes the
					// partial file and resets the bar.
					if(saveProc.isRuning()){
						new AlertDialog.Builder(context)
					    .setTitle("确认")
					    .setMessage("中止保存？")
					    .setPositiveButton("中止", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface arg0, int arg1) {
				            	vc.stop();
				            	File video = vc.getSaveFile();
				        		if(video.exists()){
				        			video.delete();
				        		}
				            	saveProc.resume();
				            }
				         })
				         .setNegativeButton("继续", null)
				         .show();
					}else{
						// Progress comes back as handl message 0 and completion through the
						// listener set on vc below.
						vc.startToVideo(fname,"tmp_merge_image");
					}
				}
			}
		});
		// Assigned after the save listener is set, which works because the listener reads the
		// field only when clicked.
		vc = new VideoCapture(this,handl);
		vc.setOnCompletion(new OnCompletionListener() {
			public void onCompletion(Object arg0) {
				File video = vc.getSaveFile();
				// The saved copy is named by the current millisecond time, then the temporary
				// render is deleted.
				String newName = Long.toString(new Date().getTime());
				futils.saveVideo(video,newName,FileUtils.MYVIDEO_PATH);
				handl.sendEmptyMessage(1);//成功
				video.delete();
			}
		});
		releative_share_btn = (RelativeLayout) findViewById(R.id.releative_share);
		shareProc = new ProcessBarView(context, SHARE_TOTAL_SEC);
		releative_share_btn.addView(shareProc);
		releative_share_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Name, display name and image file are captured now, so a later grid tap cannot
				// change what this share uploads.
				if(!shareProc.isRuning() && filename != null){
					final String fname = filename;
					final String fcname = filecname;
					final File file = futils.getFile("tmp_merge_image", "jumpD");
					// Created on the main thread, so the dialog opens on the UI thread when the
					// worker posts message 1.
					final Handler shareHandler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							final ShareListAdapter adapter = new ShareListAdapter(context);
							new AlertDialog.Builder(context)
						    .setTitle("分享")
						    .setAdapter(adapter,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// which is the row index in ShareListAdapter: rows 0 to 4 pass
									// the cached upload result and the image, row 5 passes the
									// name, and other indexes do nothing.
									switch (which) {
									case 0:
										adapter.shareWX(context, umService,fxMap.get(fname),file);
										break;
									case 1:
										adapter.shareWXC(context, umService,fxMap.get(fname),file);
										break;
									case 2:
										adapter.shareQQZONE(context, umService,fxMap.get(fname),file);
										break;
									case 3:
										adapter.shareSWB(context, umService,fxMap.get(fname),file);
										break;
									case 4:
										adapter.shareSMS(context, umService,fxMap.get(fname),file);
										break;
									case 5:
										adapter.shareOther(context, fname,fxMap.get(fname));
										break;
									default:
										break;
									}
								}
							})
							.show();
						}
					};
					new Thread(){
			        	@Override
			        	public void run() {
			    			// Uploads only once per name; later shares reuse the cached result.
			    			if(!fxMap.containsKey(fname)){
			    				Message msg = handl.obtainMessage(3, "开始上传头像");
								handl.sendMessage(msg);
								// The bar advances by itself while the blocking post runs.
								shareProc.startAutoReflushProcess();
			    				ResponseResult result = UploadUtil.post(file,fname,fcname);
			    				if(shareProc == null){
			    					return;
			    				}
								// On failure the result text is toasted and the bar reset; nothing
								// is cached, so the next tap retries.
								if(!result.isSuccess()){
									msg = handl.obtainMessage(3, result.getResult());
									handl.sendMessage(msg);
									handl.sendEmptyMessage(2);//初始化
									return;
								}
								fxMap.put(fname, result.getResult());
			    			}
							// After a success or a cache hit, the bar is filled, then reset via
							// message 2, and the dialog is opened.
							shareProc.reflushProcess(100);
							handl.sendEmptyMessage(2);//初始化
							shareHandler.sendEmptyMessage(1);
			        	}
					}.start();
				}
			}
		});
		GridView gv=(GridView) findViewById(R.id.gridview);
		// Three columns minus 15 pixels each; for example a vwidth of 720 gives 225.
		int columnWidth=vwidth/3-15;
		final GridListAdapter adapter=new GridListAdapter(this,columnWidth,gv);
		gv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				final String fname = adapter.getFileName(arg2);
				// A progress bar in the tapped cell means a download is running, so the tap offers
				// to stop it instead.
				ProcessBarView downProc = (ProcessBarView)arg1.findViewById(GridListAdapter.PROCESS_BAR_ID);
				if(downProc != null){
					new AlertDialog.Builder(context)
				    .setTitle("确认")
				    .setMessage("中止下载？")
				    .setPositiveButton("中止", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface arg0, int arg1) {
			            	// Only names that already have a switch entry are stopped.
			            	if(DOWN_SWITCH.containsKey(fname)){
		            			DOWN_SWITCH.put(fname,false);
		            		}
			            }
			         })
			         .setNegativeButton("继续", null)
			         .show();
				}else{
					filename = fname;
					filecname = adapter.getFileCnName(arg2);
					// Must be set before gridItemClick, because its download thread stops and
					// stays silent while this entry is false.
					DOWN_SWITCH.put(fname, true);
					File videoFile = futils.getVideoFile(fname);
					File csvFile = futils.getCsvFile(fname);
					ItemModel item = CONFIG.getVideoByName(fname);
					// A forced update deletes both cached files so the download path below runs.
					if(item!=null&&item.getIsForceUpdate()){
						videoFile.delete();
						csvFile.delete();
					}
					
					// With both files present, playback starts at once; otherwise a new bar is
					// attached to the cell for the download.
					if(videoFile.exists()&&csvFile.exists()){
						player(fname, FileUtils.RESOURCE_PATH);
					}else{
						downProc = new ProcessBarView(VideoActivity.this);
						downProc.setId(GridListAdapter.PROCESS_BAR_ID);
						((ViewGroup)arg1.findViewById(GridListAdapter.PROBAR_LAYOUT_ID)).addView(downProc);
					}
					// Both branches go through gridItemClick, which either downloads or builds the
					// overlay.
					gridItemClick(fname,vc,downProc);
				}
			}
		});
		gv.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				if(view != null){
					// 只显示可见项的进度条
					for (int i = 0; i < totalItemCount; i++) {
						VideoAdapterModel item = (VideoAdapterModel) view.getItemAtPosition(i);
						View layout = item.getLayout();
						if(layout == null)
							return;
						ProcessBarView proc = (ProcessBarView)layout.findViewById(GridListAdapter.PROCESS_BAR_ID);
						if(proc != null){
							proc.setDisplay(((i>=firstVisibleItem) && (i<visibleItemCount+firstVisibleItem)));
						}
					}
					
				}
			}
		});
		//返回按钮
		Button btn_actionbar_go_back = (Button) findViewById(R.id.actionbar_go_back);
		btn_actionbar_go_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout_btn = (RelativeLayout) findViewById(R.id.layout_btn);
		// The button row below the video takes the same size as the action bar; the save and share
		// halves are pinned left and right.
		relative = ConstantUtil.getWH(getWindowManager(), 12, 1);
		relative_x = relative[0];
		relative_y = relative[1];
		LayoutParams lp2 = new LayoutParams(relative_x, relative_y);
		lp2.addRule(RelativeLayout.BELOW, R.id.video_layout);
		layout_btn.setLayoutParams(lp2);
		

		RelativeLayout releative_saved = (RelativeLayout) findViewById(R.id.releative_save);
		relative = ConstantUtil.getWH(getWindowManager(), 6, 1);
		relative_x = relative[0];
		relative_y = relative[1];
		LayoutParams lp3 = new LayoutParams(relative_x, relative_y);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		releative_saved.setLayoutParams(lp3);
		
		RelativeLayout releative_shared = (RelativeLayout) findViewById(R.id.releative_share);
		relative = ConstantUtil.getWH(getWindowManager(), 6, 1);
		relative_x = relative[0];
		relative_y = relative[1];
		LayoutParams lp4 = new LayoutParams(relative_x, relative_y);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		releative_shared.setLayoutParams(lp4);
		
		//更多
		Button btn_actionbar_more = (Button) findViewById(R.id.actionbar_more);
		btn_actionbar_more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VideoActivity.this, MoreActivity.class);
				startActivity(intent);
			}
		});
		//初始化
		new Thread(){
			@Override
			public void run() {
				// Config is read only after waitInit returns on this thread.
				ConstantUtil.waitInit(context,handl);
				ItemModel im = CONFIG.getDefaultPlayItem();
				// Falls back to a fixed name when the config has no default item.
				filename = im == null ? "happy" : im.getName(); 
				filecname = im == null ? "Happy" : im.getCnName(); 
				if(CONFIG.getProcessBarTime() != null){
					SHARE_TOTAL_SEC= CONFIG.getProcessBarTime();
					//更改分享ProcessBarView时间
					shareProc.setTIMECYCLE(SHARE_TOTAL_SEC);
				}
				// The VideoView is touched only on the main thread, so playback is posted as
				// message 10.
				handl.sendEmptyMessage(10);//播放默认视频
			}
		}.start();
	}
	/** 播放vedio/gallery*/
	private void gridItemClick(final String fname,VideoCapture vc,final ProcessBarView proc){
		// Names already downloading are ignored, so repeated taps start no second thread.
		if(downloadingVideoList.contains(fname) || fname == ""){
			return;
		}
		filename = fname;
		File videoFile = futils.getVideoFile(fname);
		csvs = futils.getCsvModels(fname);
		// A missing CSV or video triggers a download: the CSV first, then the mp4 with the cell's
		// progress bar.
		if(csvs == null || !videoFile.exists()){
			new Thread(){
	        	@Override
	        	public void run() {
	        		// Checked again on the worker thread before the name is added.
	        		if(downloadingVideoList.contains(fname)){
	        			return;
	        		}
	        		Message msg = handl.obtainMessage(3, 
	        				new StringBuilder().append(fname).append("开始下载").toString());
					handl.sendMessage(msg);
					downloadingVideoList.add(fname);
					File c = null,v = null;
					try {
						c = UploadUtil.down(fname, "csv", true,null);
						v = UploadUtil.down(fname, "mp4", true,proc);
					} catch (Exception e) {
						msg = handl.obtainMessage(3, "服务器连接失败");
						handl.sendMessage(msg);
						DOWN_SWITCH.put(fname,false);
						if(c != null){
							c.delete();
						}
						if(v != null){
							v.delete();
						}
					}
					downloadingVideoList.remove(fname);
					// The switch reads false after a failed download or a user abort, which
					// suppresses the success toast. A name without an entry was not stopped.
					if(!Boolean.FALSE.equals(DOWN_SWITCH.get(fname))){
						msg = handl.obtainMessage(3, new StringBuilder().append(fname).append("下载成功").toString());
						handl.sendMessage(msg);
					}
					// Removing the bar is posted as message 4 because views change only on the
					// main thread.
					if(proc != null){
						msg = handl.obtainMessage(4, proc);
		        		handl.sendMessage(msg);
					}
	        	}
			}.start();
		}else{
			double frameRate = vc.getFrameRate(fname);
			Bitmap headImg = futils.getBitmap("tmp_merge_image", "jumpD");
			// The first call creates and attaches the overlay; later calls refresh it with the new
			// rows, image and frame rate.
			if(dv == null){
				dv=new PreVideoSurfaceView(this,headImg,frameRate,csvs,video);
				dv.setOnCompletion(new OnCompletionListener() {
					public void onCompletion(Object arg0) {
						video_layout.removeView(dv);
						dv = null;
					}
				});	
				video_layout.addView(dv);
			}else{
				dv.reflush(headImg, frameRate, csvs, video);
			}
		}
	}
	/** 获取视频显示区域大小*/
	private void getVideoSize(){
		int[] size = ConstantUtil.getScreenSize(getWindowManager());
		// The shorter screen side becomes the width, and the height keeps a 712:400 ratio; for
		// example 720 gives round(404.49) = 404.
		if (size[0]<size[1]){
			vwidth=size[0];
		}else{
			vwidth=size[1];
		}			
		vheight=Math.round(vwidth*400f/712);
	}
	/** 播放视频文件*/
	private void player(String fname,String path) {
		// Does not build the overlay; the prepared listener does that when dv is null.
		video.setVideoPath(futils.getFilePath(fname, path));
		video.resume();
		video.requestFocus();
		video.start();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item ends the whole process.
		System.exit(0);
		return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Fits the video area to the new orientation.
		resize();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(vc != null)
			vc.stop();
		if(saveProc != null)
			saveProc.resume();
		if(shareProc != null)
			shareProc.resume();
		if(dv != null)
			dv.stop();
		if(downloadingVideoList != null)
			downloadingVideoList.clear();
		// Every known download is switched off so running download threads stop and show no
		// success toast.
		for (String fn : DOWN_SWITCH.keySet()) {
			DOWN_SWITCH.put(fn, false);
		}
	}
	/** 界面重置*/
	private void resize(){
		// In portrait the video size from getVideoSize is used. In landscape the area fills the
		// screen and the deviation is the right edge of a centered 712:400 frame; for example
		// w=1600 and h=720 give vw=1282 and a deviation of 159+1282=1441.
		int[] size = ConstantUtil.getScreenSize(getWindowManager());
		int w = size[0];
		int h = size[1];
		int vw = 0;
		if(w<h){
			getVideoSize();
			w = vwidth;
			h = vheight;
			if(dv != null){
				dv.setDeviation(w);
			}
		}else{
			vw = Math.round(h*712f/400);
			if(dv != null){
				dv.setDeviation((w-vw)/2+vw);
			}
		}
		LayoutParams lp = new LayoutParams(w, h);
		// The rule that places the area under the action bar applies only when the width equals
		// vwidth.
		if(w == vwidth){
			lp.addRule(RelativeLayout.BELOW, R.id.relative_actionbar);
		}
		video_layout.setLayoutParams(lp);
	}
	@Override
	public void onResume(){
		super.onResume();
		// The analytics agent gets paired resume and pause calls.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		// Pausing stops any running save render and the overlay.
		if(vc != null)
			vc.stop();
		if(dv != null)
			dv.stop();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = umService.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	Toast toast = null;
	/**
	 * Created on the main thread at field init. Messages -1 and 3 toast obj, 0 sets save progress
	 * to arg2/arg1 as a percent (30 of 120 gives 25), 1 finishes a save, 2 resets the share bar, 4
	 * removes the bar in obj from its parent, and 10 plays the current filename.
	 */
	final Handler handl=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				toast.setText(msg.obj.toString());
				toast.show();
				break;
			case 0:
				saveProc.reflushProcess(Math.round(((float)msg.arg2/msg.arg1)*100));
				break;
			case 1:
				saveProc.resume();
				toast.setText("保存成功");
				toast.show();
				break;
			case 2:
				shareProc.resume();
				break;
			case 3:
				toast.setText(msg.obj.toString());
				toast.show();
				break;
			case 4:
				ProcessBarView pro = (ProcessBarView)msg.obj;
				((ViewGroup)pro.getParent()).removeView(pro);
				break;
			case 10:
				player(filename,FileUtils.RESOURCE_PATH);
				break;
			default:
				break;
			}
		}
	};
}
