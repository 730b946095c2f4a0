/*
 * Stand-in for the app's server, which cannot be had here. It serves one folder on 127.0.0.1:
 *   config.json               the config (format json)
 *   video/<name>.mp4, .csv    the videos and their per-frame data (formats mp4, csv)
 *   thumbnail/<name>.jpg      the videos' thumbnails (format jpg)
 *   head/<name>.png           the head templates: <name>_small, _up and _bg (format png)
 *   temp/                     the merged videos that uploads make, served under /JumpDServer/temp/
 * Usage: JumpDServer <folder> [port, default 8080]
 */
package server;

import com.alibaba.fastjson.JSON;
import com.belrizo.jumpd.model.ResponseResult;
import com.belrizo.utils.VideoCaptureServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class JumpDServer {

	private static final Map<String, String> FOLDERS = new HashMap<String, String>();

	static {
		FOLDERS.put("mp4", "video/");
		FOLDERS.put("csv", "video/");
		FOLDERS.put("jpg", "thumbnail/");
		FOLDERS.put("png", "head/");
		FOLDERS.put("json", "");
	}

	private final File root;

	private final HttpServer server;

	public JumpDServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/JumpDServer/rest/videoprocess/download", this::download);
		server.createContext("/JumpDServer/rest/videoprocess/upload", this::upload);
		server.createContext("/JumpDServer/temp/", this::temp);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		JumpDServer server = new JumpDServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		server.start();
		System.out.println("serving " + args[0] + " on 127.0.0.1:" + server.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String folder = FOLDERS.get(query.get("format"));
		sendFile(exchange, folder == null ? null : new File(root, folder + query.get("filename") + "." + query.get("format")));
	}

	private void temp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		sendFile(exchange, new File(new File(root, "temp"), path.substring(path.lastIndexOf('/') + 1)));
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}

	/**
	 * The body is the head picture; the answer is the link of the merged video, or the reason it
	 * failed.
	 */
	private void upload(HttpExchange exchange) throws IOException {
		ResponseResult result = new ResponseResult();
		File temp = new File(root, "temp");
		temp.mkdirs();
		File head = new File(temp, UUID.randomUUID() + ".png");
		try {
			Files.copy(exchange.getRequestBody(), head.toPath(), StandardCopyOption.REPLACE_EXISTING);
			String videoName = exchange.getRequestHeaders().getFirst("videoName");
			String videoCnName = exchange.getRequestHeaders().getFirst("videoCnName");
			System.out.println("upload for " + videoName + " (" + URLDecoder.decode(String.valueOf(videoCnName), "UTF-8") + ")");
			String time = new VideoCaptureServer().cvToVideo_server(videoName, head, root.getAbsolutePath() + File.separator);
			result.setSuccess(true);
			result.setResult("http://" + exchange.getRequestHeaders().getFirst("Host") + "/JumpDServer/temp/" + time + ".mp4");
		} catch (Exception e) {
			result.setSuccess(false);
			result.setResult("合成失败: " + e);
		} finally {
			head.delete();
		}
		byte[] body = JSON.toJSONString(result).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}
