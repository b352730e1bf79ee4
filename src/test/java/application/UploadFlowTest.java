/*
 * Runs Main.load and Main.upload end to end against a slide server in this process whose storage
 * is a temp folder, without opening the window. One test compares the stored bytes with the local
 * files and waits for the slide row to reach full progress; the other uses a wrong password and
 * expects every row Failed and nothing stored.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import slideserver.SlideServer;
import transfer.FileUpload;

class UploadFlowTest {

	@TempDir
	static Path storage;
	static SlideServer server;
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = new SlideServer(0, storage, "admin", "secret", false, "3.0.0.1", true);
		url = "http://localhost:" + server.port() + "/";
		// Points the connectivity probe in Utils at the local server.
		System.setProperty("transfer.connectivityUrl", url);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * Passes exactly two files, so files[0] is the slide and files[1] its companion.
	 */
	static Main load(String password, Path... files) {
		Main main = new Main();
		main.load(List.of(url, "admin", password, "slides", files[0].toString(), files[1].toString()));
		return main;
	}

	@Test
	void uploadsTheSlideFilesAndVerifiesTheUpload(@TempDir Path local) throws Exception {
		// The slide row's total is 300,000 + 5,000 = 305,000 bytes, covering both files.
		Path slide = Fx.file(local, "slide.svs", 300_000), companion = Fx.file(local, "slide.txt", 5_000);
		Main main = load("secret", slide, companion);

		assertTrue(main.upload());

		assertArrayEquals(Files.readAllBytes(slide), Files.readAllBytes(storage.resolve("slides/slide.svs")));
		assertArrayEquals(Files.readAllBytes(companion), Files.readAllBytes(storage.resolve("slides/slide.txt")));
		// Progress is posted with Platform.runLater, so the test polls until the JavaFX thread has
		// applied it.
		Fx.waitFor(() -> main.rows.get(0).progressProperty().get() == 1.0);
		for (FileUpload row : main.rows)
			assertEquals("Done", row.getMessage());
	}

	@Test
	void aWrongPasswordFailsAndStoresNothing(@TempDir Path local) throws Exception {
		Main main = load("wrong", Fx.file(local, "other.svs", 1_000), Fx.file(local, "other.txt", 10));

		assertFalse(main.upload());

		// The login fails before any file is sent, so the slide row and both file rows read
		// Failed.
		for (FileUpload row : main.rows)
			assertEquals("Failed", row.getMessage());
		assertFalse(Files.exists(storage.resolve("slides/other.svs")));
	}
}
