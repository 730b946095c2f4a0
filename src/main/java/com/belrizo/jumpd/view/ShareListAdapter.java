/*
 * Adapter for the share dialog's list that pairs each target's icon and label by position, plus
 * one method per target: five post the link with the head picture through the given Umeng service,
 * and shareOther hands the link to Android's chooser. The share methods use the context they are
 * given, not the one held for inflating rows.
 */
package com.belrizo.jumpd.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrizo.jumpd.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.io.File;

/**
 * The share targets, in the order the share dialog reads them: 0 WeChat friends, 1 WeChat
 * moments, 2 QZone, 3 Sina Weibo, 4 SMS, 5 Other.
 */
public class ShareListAdapter extends BaseAdapter {
	/**
	 * Parallel to NAMES by index; getCount uses this array's length, so both must change together
	 * or getItem and getView read past NAMES.
	 */
	private static final int[] ICONS = { R.drawable.wx_hy_ico, R.drawable.wx_pyq_ico, R.drawable.qq_zone_ico,
			R.drawable.sina_wb_ico, R.drawable.umeng_socialize_sms, R.drawable.share_other_ico };
	private static final String[] NAMES = { "微信好友", "微信朋友圈", "QQ空间", "新浪微博", "短信", "其他" };
	private Context mContext;

	public ShareListAdapter(Context context) {
		mContext = context;
	}

	public void shareWX(Context context, UMSocialService umService, String link, File headFile) {
		share(context, umService, link, headFile, SHARE_MEDIA.WEIXIN);
	}

	public void shareWXC(Context context, UMSocialService umService, String link, File headFile) {
		share(context, umService, link, headFile, SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	public void shareQQZONE(Context context, UMSocialService umService, String link, File headFile) {
		share(context, umService, link, headFile, SHARE_MEDIA.QZONE);
	}

	public void shareSWB(Context context, UMSocialService umService, String link, File headFile) {
		share(context, umService, link, headFile, SHARE_MEDIA.SINA);
	}

	public void shareSMS(Context context, UMSocialService umService, String link, File headFile) {
		share(context, umService, link, headFile, SHARE_MEDIA.SMS);
	}

	/**
	 * Android's own chooser, with the link as text.
	 */
	public void shareOther(Context context, String videoName, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, videoName);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		context.startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * The text and image are set on the service first, then postShare sends them to the chosen
	 * platform.
	 */
	private void share(Context context, UMSocialService umService, String link, File headFile, SHARE_MEDIA platform) {
		umService.setShareContent(link);
		umService.setShareMedia(new UMImage(context, headFile));
		umService.postShare(context, platform);
	}

	public int getCount() {
		return ICONS.length;
	}

	/**
	 * The item is the label, not the icon.
	 */
	public Object getItem(int position) {
		return NAMES[position];
	}

	/**
	 * The fixed position serves as the id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and both icon and text are reset below, so it never
		// keeps the previous target.
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.share_list_view, parent, false);
		}
		((ImageView) view.findViewById(R.id.icon)).setImageResource(ICONS[position]);
		((TextView) view.findViewById(R.id.text)).setText(NAMES[position]);
		return view;
	}
}
