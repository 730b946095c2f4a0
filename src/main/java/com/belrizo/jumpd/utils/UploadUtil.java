/*
 * Talks to the server over HTTP. post uploads a head image with the video names in headers and
 * parses the JSON reply. down fetches a named file into a local folder chosen by format. Both
 * rebuild the server URLs first, and down streams into a random temp file that replaces the target
 * only if DOWN_SWITCH did not stop it.
 */
package com.belrizo.jumpd.utils;

import com.alibaba.fastjson.JSON;
import com.belrizo.jumpd.model.ConfigModel;
import com.belrizo.jumpd.model.ResponseResult;
import com.belrizo.jumpd.view.ProcessBarView;
import com.belrizo.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadUtil {
	private static String HOST = "";
	private static String UPLOAD_URL = "";
	private static String DOWNLOAD_URL = "";

	public static ResponseResult post(File headImgFile, String videoName,
			String videoCnName) {
		initServer();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(UPLOAD_URL);
		ResponseResult result = new ResponseResult();
		try {
			FileEntity fileEntity = new FileEntity(headImgFile,
					"binary/octet-stream");
			post.setEntity(fileEntity);
			fileEntity.setContentEncoding("binary/octet-stream");
			post.addHeader("videoName", videoName);
			// Encoded as UTF-8 URL form so that non-ASCII names fit in a header value.
			post.addHeader("videoCnName", URLEncoder.encode(videoCnName, "UTF-8"));
			HttpResponse response = httpclient.execute(post);
			// A non-200 status or any exception gives a result holding only the failure message; a
			// 200 with no body returns the empty result.
			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity entitys = response.getEntity();
				if (entitys != null) {
					result = JSON.parseObject(EntityUtils.toString(entitys), ResponseResult.class);
				}
			} else {
				result.setResult("服务器连接失败");
			}
		} catch (Exception e) {
			result.setResult("服务器连接失败");
		}
		httpclient.getConnectionManager().shutdown();
		return result;
	}

	private static void initServer(){
		// Rebuilt on every call, so a config loaded later changes the target; before CONFIG is
		// set, the jumpd.server.host system property or a built-in host is used.
		HOST = new StringBuilder().append("http://").append(ConstantUtil.CONFIG==null?System.getProperty("jumpd.server.host", "203.0.113.10"):ConstantUtil.CONFIG.getServerHost()).append("/JumpDServer/rest/").toString();
		UPLOAD_URL = HOST + "videoprocess/upload";
		DOWNLOAD_URL = HOST + "videoprocess/download";
	}

	public static File down(String filename, String format, boolean forceUpdate, ProcessBarView proc) {
		initServer();
		FileUtils fileUtils = new FileUtils();
		File file = null;
		File temp = fileUtils.getVideoFile(UUID.randomUUID().toString());
		if ("mp4".equals(format)) {
			file = fileUtils.getVideoFile(filename);
		} else if ("csv".equals(format)) {
			file = fileUtils.getCsvFile(filename);
		} else if ("png".equals(format)) {
			file = fileUtils.getHeadFile(filename);
		} else if ("jpg".equals(format)) {
			file = fileUtils.getThumbFile(filename);
		} else if ("json".equals(format)) {
			file = fileUtils.getConfigFile(filename);
			// A cached config is deleted once lastUpdateDate plus updateCycleDay days is before
			// now, which forces a download; a last update on the 1st with a 7-day cycle expires
			// after the 8th.
			if (file.exists()) {
				String json = ConstantUtil.getFileContent(file);
				ConfigModel oldConfig = JSON.parseObject(json,
						ConfigModel.class);
				Date now = new Date();
				Date old = ConstantUtil.addDay(
						oldConfig.getLastUpdateDate(),
						oldConfig.getUpdateCycleDay());
				if (old.before(now)) {
					file.delete();
				}
			}
		}
		// Unknown formats leave file null, so without forceUpdate the method returns null.
		if (forceUpdate || (file != null && !file.exists())) {
			try {
				URL url = new URL(DOWNLOAD_URL + "?format=" + format
						+ "&filename=" + filename);
				URLConnection connection = url.openConnection();
				InputStream input = new BufferedInputStream(
						connection.getInputStream());
				int totalLength = connection.getContentLength();
				byte buffer[] = new byte[4096];
				int len = -1;
				int curLen = 0;
				OutputStream output = new BufferedOutputStream(
						new FileOutputStream(temp));
				// Reading stops early once DOWN_SWITCH maps this file name to false.
				while ((len = input.read(buffer)) != -1 && (!ConstantUtil.DOWN_SWITCH.containsKey(filename) || ConstantUtil.DOWN_SWITCH.get(filename))) {
					if (proc != null) {
						// The percent is taken before the current chunk is counted, so it reports
						// the bytes finished before this read.
						proc.reflushProcess(Math
								.round(((float) curLen / totalLength) * 100));
						curLen += len;
					}
					output.write(buffer, 0, len);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				file.delete();
				temp.delete();
				throw new RuntimeException(e);
			}
			// A stopped download discards both the partial temp file and any cached file.
			if (ConstantUtil.DOWN_SWITCH.containsKey(filename) && !ConstantUtil.DOWN_SWITCH.get(filename)) {
				file.delete();
				temp.delete();
			} else {
				temp.renameTo(file);
			}
		}
		return file;
	}
}
