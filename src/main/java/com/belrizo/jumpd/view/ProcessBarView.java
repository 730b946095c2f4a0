/*
 * Draws a percentage inside a circle on a translucent SurfaceView kept above other views. Drawing
 * waits until surfaceCreated has set isCreated and measured the text. reflushProcess draws one
 * given value. startAutoReflushProcess runs this view as a thread that counts from 0 to
 * AUTO_MAX_PROC over about TIMECYCLE seconds and then calls the completion listener. isRun is
 * shared with the drawing thread: stopping clears it, which ends the loop and also makes
 * drawProcess leave the surface blank.
 */
package com.belrizo.jumpd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrizo.utils.DebugUtil;
import com.belrizo.utils.listener.OnCompletionListener;

public class ProcessBarView extends SurfaceView implements SurfaceHolder.Callback , Runnable {
	
	private SurfaceHolder holder;
	
	private volatile boolean isCreated;
	
	/**
	 * Set on surface creation and by setDisplay; while it is false, drawProcess only clears the
	 * surface.
	 */
	private boolean isDisplay;
	
	private volatile boolean isRun;
	
	/**
	 * The thread of the latest start. Older threads compare themselves against it and quit.
	 */
	private volatile Thread runThread;
	
	/**
	 * Text position, circle radius and the width and height of the sample text, all set in
	 * surfaceCreated.
	 */
	private int x,y,radius,WH[];
	
	private final int AUTO_MAX_PROC = 98;
	
	private int fontSize = 25;
	
	/**
	 * Seconds for one automatic run of 100 steps; with 0 the steps have no sleep between them.
	 */
	private double TIMECYCLE = 0;//秒
	
	private OnCompletionListener completionListener;
	
	public ProcessBarView(Context context) {
		super(context);
		init(context);
	}
	
	public ProcessBarView(Context context,double timecycle) {
		super(context);
		init(context);
		this.TIMECYCLE = timecycle;
	}
	
	private void init(Context context){
		holder = getHolder();
		holder.addCallback(this);
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSLUCENT);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		isCreated = false;
		isRun = false;
		isDisplay = false;
	}
	
	public void setOnCompletion(OnCompletionListener completionListener){
		this.completionListener = completionListener;
	}
	
	public void reflushProcess(int v){
		try {
			// Blocks until the surface exists, then draws v once. isRun is set first because
			// drawProcess draws nothing while it is false; any error is dropped.
			waitInit();
			isRun = true;
			Canvas canvas = holder.lockCanvas();
			String str = String.valueOf(v) + "%";
			drawProcess(canvas, str);
			holder.unlockCanvasAndPost(canvas);
		} catch (Exception e) {
		}
	}
	
	public void startAutoReflushProcess(){
		start();
	}
	
	public void stopAutoReflushProcess(){
		stop();
	}
	
	public void resume(){
		// Stops any automatic run, then wipes the surface.
		stop();
		try {
			Canvas canvas = holder.lockCanvas();
			clearScreen(canvas);
			holder.unlockCanvasAndPost(canvas);
		} catch (Exception e) {
		}
	}
	
	public boolean isRuning(){
		return isRun;
	}
	
	public boolean isDisplay() {
		return isDisplay;
	}
	
	public void setDisplay(boolean v) {
		this.isDisplay = v;
	}

	public double getTIMECYCLE() {
		return TIMECYCLE;
	}

	public void setTIMECYCLE(double timecycle) {
		this.TIMECYCLE = timecycle;
	}

	@Override
	public void run() {
		// Each step sleeps one hundredth of the cycle, so TIMECYCLE 5 gives 50 ms. Steps run from
		// 0 to 98, so the bar stops short of 100.
		long delay = Math.round((TIMECYCLE*1000)/100);
		int procss = 0;
		// A thread replaced by a restart leaves the loop at its next step.
		while (isRun && runThread == Thread.currentThread() && procss <= AUTO_MAX_PROC){
			try {
				Thread.sleep(delay);
				Canvas canvas = holder.lockCanvas();
				if (canvas == null) {
					// No surface to draw on: the step still counts, so the cycle ends in time.
					procss++;
					continue;
				}
				String str = String.valueOf(procss++) + "%";
				drawProcess(canvas, str);
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				DebugUtil.error("run", e.getMessage());
			}
		}
		// Only the current thread clears isRun, so an older thread does not stop a newer run.
		if (runThread == Thread.currentThread()) isRun = false;
		// Also called when stop() or a restart ended the loop early.
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		isCreated = true;
		isDisplay = true;
		Paint p = new Paint();
		p.setTextSize(fontSize);
		// The geometry is measured once from a sample string and reused for every percentage. x
		// and y are offset from the centre by half that size, and the radius is its larger side.
		WH = getStringWH(p, "10%");
		x = getWidth()/2 - WH[0]/2;
		y = getHeight()/2 - WH[1]/2;
		radius = Math.max(WH[0], WH[1]) ;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}
	
	private void drawProcess(Canvas canvas,String str){
		if (canvas == null) {
			return;
		}
		clearScreen(canvas);
		// The surface is cleared first, so a stopped or hidden bar leaves it blank.
		if (!isDisplay || !isRun)return;
		
		Paint p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0x8f888888);
		canvas.drawCircle(x, y, radius, p);
		
		p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(fontSize);
		canvas.drawText(str, x-WH[0]/2, y+WH[1]/2, p);
	}
	
	private void clearScreen(Canvas c){
		if (c==null)return;
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		c.drawPaint(p);
	}
	
	private int[] getStringWH(Paint p,String str){
		Rect rect = new Rect();
		p.getTextBounds(str, 0, str.length(), rect);
		return new int[]{rect.width(),rect.height()};
	}
	
	private void waitInit(){
		// Polls every 10 ms with no time limit until surfaceCreated runs, blocking the caller's
		// thread meanwhile.
		while (!isCreated){
			sleepDelay();
		}
	}
	
	private void start(){
		// Any running thread is told to stop before a new one becomes runThread.
		stop();
		waitInit();
		runThread = new Thread(this);
		isRun = true;
		runThread.start();
	}
	
	private void stop(){
		isRun = false;
		// A short pause after isRun is cleared; the loop itself checks the flag only between
		// steps.
		sleepDelay();
	}
	
	private void sleepDelay(){
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
