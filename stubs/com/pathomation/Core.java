package com.pathomation;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * Stand-in for the slide server client library's Core: each call is an HTTP request to a slide
 * server (here the slide stand-in server, stubs/slideserver). Sessions are remembered with the
 * server they belong to.
 */
public class Core {

	private static final Map<String, String> sessions = new ConcurrentHashMap<>();
	private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/**
	 * Logs in and returns the session id, or null when the login fails
	 */
	public static String connect(String pmaCoreServerUrl, String pmaCoreUsername, String pmaCorePassword) {
		try {
			String url = pmaCoreServerUrl.endsWith("/") ? pmaCoreServerUrl : pmaCoreServerUrl + "/";
			String sessionID = gson.fromJson(PMA.httpGet(url + "api/json/GetSession?username=" + PMA.pmaQ(pmaCoreUsername)
					+ "&password=" + PMA.pmaQ(pmaCorePassword), "application/json"), String.class);
			sessions.put(sessionID, url);
			return sessionID;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean ping(String sessionID) {
		try {
			return sessionID != null && sessions.containsKey(sessionID)
					&& PMA.httpGet(sessions.get(sessionID) + "api/json/Ping?sessionID=" + PMA.pmaQ(sessionID), "application/json").equals("true");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The URL, ending in "/", of the server that a session belongs to
	 */
	public static String pmaUrl(String sessionID) {
		return sessionID == null ? null : sessions.get(sessionID);
	}

	/**
	 * The URL of the slide service on this computer: system property pma.lite.url
	 */
	public static String getPmaCoreLiteURL() {
		return System.getProperty("pma.lite.url", "http://localhost:54001/");
	}

	/**
	 * The local slide service's IsLite answer, or null when it can't be reached
	 */
	public static Boolean isLite() {
		try {
			return PMA.httpGet(PMA.join(getPmaCoreLiteURL(), "api/json/IsLite"), "application/json").equals("true");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The version of the server at the URL; "" means the local slide service
	 */
	public static String getVersionInfo(String pmaCoreServerUrl) throws IOException {
		String url = pmaCoreServerUrl.isEmpty() ? getPmaCoreLiteURL() : pmaCoreServerUrl;
		return gson.fromJson(PMA.httpGet(PMA.join(url, "api/json/GetVersionInfo"), "application/json"), String.class);
	}

	public static List<Integer> getZoomLevelsList(String slideRef, String sessionID) throws IOException {
		return gson.fromJson(slideCall("api/json/GetZoomLevelsList", slideRef, sessionID), new TypeToken<List<Integer>>() { }.getType());
	}

	/**
	 * The slide's fingerprint, or null where the server does not fingerprint
	 */
	public static String getFingerPrint(String slideRef, String sessionID) throws IOException {
		return gson.fromJson(slideCall("api/json/GetFingerprint", slideRef, sessionID), String.class);
	}

	public static Map<String, Object> getSlideInfo(String slideRef, String sessionID) throws IOException {
		return gson.fromJson(slideCall("api/json/GetSlideInfo", slideRef, sessionID), new TypeToken<Map<String, Object>>() { }.getType());
	}

	public static Image getThumbnailImage(String slideRef, String sessionID) throws IOException {
		return ImageIO.read(new URL(pmaUrl(sessionID) + "thumbnail?sessionID=" + PMA.pmaQ(sessionID) + "&pathOrUid=" + PMA.pmaQ(slideRef)));
	}

	private static String slideCall(String call, String slideRef, String sessionID) throws IOException {
		return PMA.httpGet(pmaUrl(sessionID) + call + "?sessionID=" + PMA.pmaQ(sessionID) + "&pathOrUid=" + PMA.pmaQ(slideRef), "application/json");
	}

	/**
	 * Sends a file to uploadUrl as multipart/form-data with one part named "file", reporting
	 * progress after each chunk; an error status throws
	 */
	public static void upload(String localSourceSlide, String targetFolder, String sessionID, ProgressHttpEntityWrapper.ProgressCallback progressCallback,
			String path, String uploadUrl, String uploadId, String badge, File file) throws IOException {
		String boundary = "----upload" + System.nanoTime();
		HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setChunkedStreamingMode(65536);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + PMA.pmaQ(file.getName())
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			byte[] buffer = new byte[65536];
			long bytesSoFar = 0;
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				bytesSoFar += bytesRead;
				if (progressCallback != null)
					progressCallback.progress(bytesRead, bytesSoFar, file.length(), path);
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		if (code >= 400)
			throw new IOException("Upload of " + path + " failed with HTTP status " + code);
	}
}
