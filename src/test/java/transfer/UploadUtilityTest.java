package transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import application.Fx;
import slideserver.SlideServer;

class UploadUtilityTest {

	@TempDir
	static Path storage;
	static SlideServer server;
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = new SlideServer(0, storage, "admin", "secret", false, "3.0.0.1", true);
		url = "http://localhost:" + server.port() + "/";
		Fx.call(() -> null);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void localStorageUploadChecksAfterTheLastFileAndResetsTheCounters(@TempDir Path local) throws Exception {
		Path slide = Fx.file(local, "a b.svs", 20_000), companion = Fx.file(local, "a.txt", 3_000);
		UploadUtility.initializeStaticValues(url, null, "admin", "secret", "f");
		// The counters are static, so they are set here rather than taken over from another test:
		// two files are expected and none is counted yet.
		UploadUtility.uploadFilesSize = 2;
		UploadUtility.counterUploadFilesSize = 0;
		String uploadId = UploadUtility.generateUploadID(new UploadModel("f", List.of("f/a b.svs", "f/a.txt")));
		// Its size, 23,000, is the sum of both files, 20,000 plus 3,000; both calls pass this row
		// along with the row of the file being sent.
		FileUpload slideRow = new FileUpload(slide.toString(), "f/a b.svs", 23_000);

		assertTrue(UploadUtility.uploadFileDziLocalStorage(uploadId, slide.toFile(), "f/a b.svs", "f/a b.svs", new FileUpload(slide.toString(), "f/a b.svs", 20_000), slideRow));
		assertEquals(1, UploadUtility.counterUploadFilesSize);
		assertTrue(UploadUtility.uploadFileDziLocalStorage(uploadId, companion.toFile(), "f/a.txt", "f/a.txt", new FileUpload(companion.toString(), "f/a.txt", 3_000), slideRow));

		assertEquals(0, UploadUtility.counterUploadFilesSize);
		assertEquals(0, UploadUtility.uploadFilesSize);
		assertArrayEquals(Files.readAllBytes(slide), Files.readAllBytes(storage.resolve("f/a b.svs")));
		assertArrayEquals(Files.readAllBytes(companion), Files.readAllBytes(storage.resolve("f/a.txt")));
	}

	@Test
	void aRefusedOrInterruptedLocalStorageUploadFailsAndStopsItsMonitor(@TempDir Path local) throws Exception {
		Path file = Fx.file(local, "a.svs", 1_000);
		UploadUtility.initializeStaticValues(url, null, "admin", "secret", "f");
		UploadUtility.uploadFilesSize = 2;
		UploadUtility.counterUploadFilesSize = 0;
		assertFalse(UploadUtility.uploadFileDziLocalStorage("unknown", file.toFile(), "f/a.svs", "f/a.svs", new FileUpload(file.toString(), "f/a.svs", 1_000), new FileUpload(file.toString(), "f/a.svs", 1_000)));
		assertEquals(0, UploadUtility.counterUploadFilesSize);

		String uploadId = UploadUtility.generateUploadID(new UploadModel("f", List.of("f/a.svs")));
		// With the interrupt flag already set, the upload must fail and leave no monitor thread
		// behind.
		Thread.currentThread().interrupt();
		assertFalse(UploadUtility.uploadFileDziLocalStorage(uploadId, file.toFile(), "f/a.svs", "f/a.svs", new FileUpload(file.toString(), "f/a.svs", 1_000), new FileUpload(file.toString(), "f/a.svs", 1_000)));
		// Thread.interrupted() also clears the flag, so the interrupt does not carry into later
		// tests on this thread.
		assertTrue(Thread.interrupted());
		assertNull(UploadUtility.threadCheckInternetConnectivity);
	}

	@Test
	void anUnknownUploadFailsTheCheckAndARefusingServerGivesNoId() throws Exception {
		UploadUtility.initializeStaticValues(url, null, "admin", "secret", "f");
		assertFalse(UploadUtility.checkUploadFile("unknown", "f/a.svs"));

		HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		refusing.createContext("/", exchange -> {
			// Login can succeed, because the answer is the JSON string "s", while every other
			// request gets status 500, so the call that would issue an upload id fails.
			boolean login = exchange.getRequestURI().getPath().endsWith("GetSession");
			exchange.sendResponseHeaders(login ? 200 : 500, 0);
			exchange.getResponseBody().write(login ? "\"s\"".getBytes() : new byte[0]);
			exchange.close();
		});
		refusing.start();
		UploadUtility.initializeStaticValues("http://localhost:" + refusing.getAddress().getPort() + "/", null, "admin", "secret", "f");
		assertNull(UploadUtility.generateUploadID(new UploadModel("f", List.of("f/a.svs"))));
		refusing.stop(0);
	}

	@Test
	void theMonitorShowsStallingWhileTheConnectivityAddressIsDown() throws Exception {
		// With no contexts, the server still accepts connections and answers 404; after stop(0),
		// the port refuses them.
		HttpServer up = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		up.start();
		int port = up.getAddress().getPort();
		System.setProperty("transfer.connectivityUrl", "http://127.0.0.1:" + port + "/");
		FileUpload file = new FileUpload("a", "a", 1), slide = new FileUpload("a", "a", 1);
		file.executeUpdateMessage("Running...");
		slide.executeUpdateMessage("Running...");
		Thread monitor = UploadUtility.createThreadCheckInternetConnection(file, slide);

		up.stop(0);
		Fx.waitFor(() -> "Stalling...".equals(slide.getMessage()) && "Stalling...".equals(file.getMessage()));
		HttpServer again = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		again.start();
		Fx.waitFor(() -> "Running...".equals(slide.getMessage()) && "Running...".equals(file.getMessage()));

		monitor.interrupt();
		again.stop(0);
	}
}
