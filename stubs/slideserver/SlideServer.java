/*
 * Serves every request from one handler that routes on the path. IsLite, GetVersionInfo,
 * GetSession and Ping need no session; every other call needs an id that GetSession added to the
 * in-memory session set, or it gets 401. An upload is kept in memory as the posted JSON plus an Id
 * and a Received map from each path to its stored byte count. Each POST to transfer/Upload/{id}
 * writes the multipart part under the slide path, and a GET returns that JSON. Slide answers come
 * from the file itself: PhysicalSize is its byte length and the fingerprint is the SHA-256 hex of
 * its bytes. The zoom levels run from 0 to the bit length of the larger side minus one, so a
 * 1000-pixel side gives ten levels. The thumbnail is a PNG scaled to at most 200 pixels. A missing
 * file answers 404, and any other error answers 500.
 */
package slideserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the slide server that the program uploads to, and, in local mode, for the slide
 * service on this computer that the integrity check asks. Everything it answers is computed from
 * the request and the stored files; images are read with ImageIO.
 *
 * Usage: SlideServer PORT FOLDER USER PASSWORD          (remote mode: slide paths lie under FOLDER)
 *        SlideServer PORT local [VERSION] [nofingerprint] (local mode: no login, absolute paths)
 * With the system property slideserver.keystore (a PKCS12 file, password in
 * slideserver.keystorePassword) it serves HTTPS.
 */
public class SlideServer {

	private final Path root;
	private final String user;
	private final String password;
	private final boolean local;
	private final String version;
	private final boolean fingerprint;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();
	private final HttpServer http;

	public SlideServer(int port, Path root, String user, String password, boolean local, String version, boolean fingerprint) throws Exception {
		this.root = root;
		this.user = user;
		this.password = password;
		this.local = local;
		this.version = version;
		this.fingerprint = fingerprint;
		String keystore = System.getProperty("slideserver.keystore");
		if (keystore == null) {
			http = HttpServer.create(new InetSocketAddress(port), 0);
		} else {
			char[] secret = System.getProperty("slideserver.keystorePassword", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keystore)) {
				ks.load(in, secret);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, secret);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http = https;
		}
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		boolean local = args.length > 1 && args[1].equals("local");
		if (!local && args.length < 4) {
			System.out.println("Usage: SlideServer PORT FOLDER USER PASSWORD | SlideServer PORT local [VERSION] [nofingerprint]");
			System.exit(1);
		}
		SlideServer server = local
				? new SlideServer(Integer.parseInt(args[0]), null, null, null, true, args.length > 2 ? args[2] : "3.0.0.123",
						!(args.length > 3 && args[3].equals("nofingerprint")))
				: new SlideServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], false, "3.0.0.123", true);
		System.out.println("Slide stand-in server " + (local ? "(local mode) " : "") + "on port " + server.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String call = ex.getRequestURI().getPath().substring(1);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String session = q.getOrDefault("sessionID", q.get("sessionId"));
			if (call.equals("api/json/IsLite")) {
				reply(ex, 200, String.valueOf(local));
			} else if (call.equals("api/json/GetVersionInfo")) {
				reply(ex, 200, new Gson().toJson(version));
			} else if (call.equals("api/json/GetSession")) {
				if (!local && !(user.equals(q.get("username")) && password.equals(q.get("password")))) {
					reply(ex, 403, "Wrong user name or password");
					return;
				}
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				reply(ex, 200, new Gson().toJson(id));
			} else if (call.equals("api/json/Ping")) {
				reply(ex, 200, String.valueOf(sessions.contains(session)));
			} else if (!sessions.contains(session)) {
				reply(ex, 401, "Unknown session");
			} else if (call.equals("transfer/Upload") && ex.getRequestMethod().equals("POST")) {
				JsonObject upload = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				String id = UUID.randomUUID().toString();
				upload.addProperty("Id", id);
				upload.add("Received", new JsonObject());
				uploads.put(id, upload);
				reply(ex, 200, id);
			} else if (call.startsWith("transfer/Upload/")) {
				JsonObject upload = uploads.get(call.substring("transfer/Upload/".length()));
				if (upload == null) {
					reply(ex, 404, "Unknown upload");
				} else if (ex.getRequestMethod().equals("POST")) {
					long size = storePart(ex, q.get("path"));
					synchronized (upload) {
						upload.getAsJsonObject("Received").addProperty(q.get("path"), size);
					}
					reply(ex, 200, "");
				} else {
					synchronized (upload) {
						reply(ex, 200, upload.toString());
					}
				}
			} else {
				answerSlide(ex, call, slide(q.get("pathOrUid")));
			}
		} catch (Exception e) {
			reply(ex, e instanceof java.nio.file.NoSuchFileException ? 404 : 500, String.valueOf(e));
		}
	}

	private void answerSlide(HttpExchange ex, String call, Path slide) throws Exception {
		if (call.equals("api/json/GetSlideInfo")) {
			Map<String, Object> info = new HashMap<>();
			info.put("PhysicalSize", Files.size(slide));
			reply(ex, 200, new Gson().toJson(info));
		} else if (call.equals("api/json/GetFingerprint")) {
			reply(ex, 200, fingerprint ? new Gson().toJson(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(slide)))) : "null");
		} else if (call.equals("api/json/GetZoomLevelsList")) {
			BufferedImage image = image(slide);
			int levels = 32 - Integer.numberOfLeadingZeros(Math.max(image.getWidth(), image.getHeight()));
			reply(ex, 200, new Gson().toJson(IntStream.range(0, levels).toArray()));
		} else if (call.equals("thumbnail")) {
			BufferedImage image = image(slide);
			double scale = Math.min(1, 200.0 / Math.max(image.getWidth(), image.getHeight()));
			BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			thumbnail.createGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, "png", png);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		} else {
			reply(ex, 404, "Unknown call " + call);
		}
	}

	private static BufferedImage image(Path slide) throws IOException {
		BufferedImage image = ImageIO.read(slide.toFile());
		if (image == null)
			throw new IOException(slide + " is not an image");
		return image;
	}

	private Path slide(String path) {
		return local ? Paths.get(path) : root.resolve(path);
	}

	/**
	 * Stores the part named "file" of a multipart/form-data body at path, and returns its size
	 */
	private long storePart(HttpExchange ex, String path) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		int headerEnd = text.indexOf("\r\n\r\n", text.indexOf(boundary));
		if (!text.substring(0, headerEnd).contains("name=\"file\""))
			throw new IOException("No part named file");
		int start = headerEnd + 4;
		int end = text.lastIndexOf("\r\n" + boundary);
		Path target = slide(path);
		Files.createDirectories(target.getParent());
		Files.write(target, java.util.Arrays.copyOfRange(body, start, end));
		return end - start;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
