package com.pathomation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import com.google.gson.JsonParser;

/**
 * Stand-in for the slide server client library's helpers: URL building and plain HTTP and JSON
 * reading, as the program calls them.
 */
public class PMA {

	public static Logger logger = Logger.getLogger(PMA.class.getName());

	/**
	 * URL-encodes a query value; null gives ""
	 */
	public static String pmaQ(String arg) {
		return arg == null ? "" : URLEncoder.encode(arg, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Joins URL parts with exactly one "/" between them
	 */
	public static String join(String... parts) {
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			if (joined.length() > 0 && joined.charAt(joined.length() - 1) != '/')
				joined.append('/');
			joined.append(joined.length() > 0 && part.startsWith("/") ? part.substring(1) : part);
		}
		return joined.toString();
	}

	/**
	 * Returns the body of a GET request; an error status throws
	 */
	public static String httpGet(String url, String accept) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("Accept", accept);
		return getJSONAsStringBuffer(con).toString();
	}

	/**
	 * Returns the reply body of a connection; an error status throws
	 */
	public static StringBuffer getJSONAsStringBuffer(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static boolean isJSONObject(String value) {
		try {
			return JsonParser.parseString(value).isJsonObject();
		} catch (Exception e) {
			return false;
		}
	}
}
