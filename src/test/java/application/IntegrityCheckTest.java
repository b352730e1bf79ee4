/*
 * Runs the integrity check window against two slide servers in this process: one with storage and
 * a login that receives the uploads, and one without storage that pma.lite.url points to as the
 * local service. Each test uploads a small PNG slide and a text file through Main, opens the
 * check, and reads the left and right tables of the window back as label=value rows. Windows other
 * than the shared owner stage are hidden after each test, and tests that change pma.lite.url set
 * it back to localService.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pathomation.Core;

import data.HorizontalTableViewData;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import slideserver.SlideServer;
import ui.ThumbnailIntegrityCheck;

class IntegrityCheckTest {

	@TempDir
	static Path storage;
	@TempDir
	static Path local;
	static SlideServer server, localService;
	static String serverSession, localSession;
	static Stage owner;

	@BeforeAll
	static void startServers() throws Exception {
		// Both servers are asked for port 0, and their actual ports are read back through port()
		// for every URL below.
		server = new SlideServer(0, storage, "admin", "secret", false, "3.0.0.1", true);
		localService = new SlideServer(0, null, null, null, true, "3.0.0.1", true);
		// Points the local service URL at localService; tests that change it set it back.
		System.setProperty("pma.lite.url", "http://localhost:" + localService.port() + "/");
		// Utils.isConnectedToInternet probes this address, so the check needs no outside network.
		System.setProperty("transfer.connectivityUrl", "http://localhost:" + server.port() + "/");
		serverSession = Core.connect("http://localhost:" + server.port() + "/", "admin", "secret");
		localSession = Core.connect(Core.getPmaCoreLiteURL(), null, null);
		// A Stage must be created on the JavaFX thread, hence Fx.call; it owns each check window
		// and is spared by closeWindows.
		owner = Fx.call(Stage::new);
	}

	@AfterAll
	static void stopServers() {
		server.stop();
		localService.stop();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Fx.call(() -> {
			// Copies the window list first, because hiding a window removes it from
			// Window.getWindows() while the stream walks it.
			new ArrayList<>(Window.getWindows()).stream().filter(w -> w != owner).forEach(Window::hide);
			return null;
		});
	}

	/** Uploads an image slide and its companion file into the folder through the program */
	static Main uploaded(String folder) throws Exception {
		// A black 300 by 200 PNG is the slide, and a random 100-byte .txt beside it becomes its
		// companion file.
		Path slide = local.resolve(folder + ".png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", slide.toFile());
		Main main = new Main();
		main.load(List.of("http://localhost:" + server.port() + "/", "admin", "secret", folder, slide.toString(), Fx.file(local, folder + ".txt", 100).toString()));
		// Calls upload() directly instead of start(), so no upload window opens and the test gets
		// the boolean result.
		assertTrue(main.upload());
		return main;
	}

	/**
	 * Finds the check window by its title prefix; null when none is open, which the alert test
	 * relies on.
	 */
	static Stage window() {
		for (Window window : Window.getWindows())
			if (window instanceof Stage && ((Stage) window).getTitle().startsWith("Thumbnail integrity check"))
				return (Stage) window;
		return null;
	}

	/** label=value of each row of the left and of the right table */
	@SuppressWarnings("unchecked")
	static List<String> rows(int side) throws Exception {
		return Fx.call(() -> {
			// Child side of the root is the left (0) or right (1) panel, and child 2 of a panel is
			// its table; any change to that layout breaks these lookups.
			Node panel = window().getScene().getRoot().getChildrenUnmodifiable().get(side);
			List<String> rows = new ArrayList<>();
			for (HorizontalTableViewData row : ((TableView<HorizontalTableViewData>) ((VBox) panel).getChildren().get(2)).getItems())
				rows.add(row.getLabel() + "=" + row.getValue());
			return rows;
		});
	}

	@Test
	void aForcedCheckShowsBothSlidesRowByRow() throws Exception {
		Main main = uploaded("forced");
		Path slide = local.resolve("forced.png");
		Fx.call(() -> {
			main.integrityCheck(owner, true);
			return null;
		});

		List<String> origin = rows(0), target = rows(1);
		// The local file size formatted with Main.df, e.g. 1234 bytes gives Slide size=1,234
		// bytes; both sides must show the same value.
		String size = "Slide size=" + Main.df.format(Files.size(slide)) + " bytes";
		// The fingerprint row is taken from the left table itself and checked by pattern below, so
		// the equalities pin every other row exactly and require the right fingerprint to equal
		// the left.
		assertEquals(List.of("# of ZoomLevels=9", origin.get(1), size, "Source folder=" + local), origin);
		assertEquals(List.of("# of ZoomLevels=9", origin.get(1), size, "Target folder=forced", target.get(4)), target);
		// A 64-digit lowercase hex string.
		assertTrue(origin.get(1).matches("Fingerprint=[0-9a-f]{64}"));
		// Only the right side has a duration row, and its value is Main's duration in hh:mm:ss.
		assertTrue(target.get(4).matches("Transfer duration=\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void differingFingerprintsShowTheWindowUnforcedInRed() throws Exception {
		Main main = uploaded("changed");
		// Overwriting the stored slide with an image of another pixel type makes the server's
		// fingerprint differ from the local one.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", storage.resolve("changed/changed.png").toFile());
		assertRedFingerprints(() -> main.integrityCheck(owner, false));
		closeWindows();

		// a local service that does not fingerprint, with a long fourth version part
		SlideServer noFingerprint = new SlideServer(0, null, null, null, true, "3.0.0.12345", false);
		// Set before connecting, since this session and the check below reach the local service
		// through Core.getPmaCoreLiteURL().
		System.setProperty("pma.lite.url", "http://localhost:" + noFingerprint.port() + "/");
		String session = Core.connect(Core.getPmaCoreLiteURL(), null, null);
		assertRedFingerprints(() -> new ThumbnailIntegrityCheck(local.resolve("changed.png").toString(), "changed/changed.png", session, serverSession, "Upload", "", false).start(owner));
		// The left fingerprint reads <not supported> when the local service gives none, and both
		// cells are still red.
		assertEquals("Fingerprint=<not supported>", rows(0).get(1));
		System.setProperty("pma.lite.url", "http://localhost:" + localService.port() + "/");
		noFingerprint.stop();
	}

	static void assertRedFingerprints(Runnable check) throws Exception {
		Fx.call(() -> {
			check.run();
			return null;
		});
		// substring(12) strips the 12-character prefix Fingerprint= from each row.
		List<String> fingerprints = List.of(rows(0).get(1).substring(12), rows(1).get(1).substring(12));
		assertNotEquals(fingerprints.get(0), fingerprints.get(1));
		// Polls because the red fill may be applied after the window first shows; exactly two
		// cells, one per table, must hold a fingerprint in red.
		Fx.waitFor(() -> window().getScene().getRoot().lookupAll(".table-cell").stream().map(cell -> (TableCell<?, ?>) cell)
				.filter(cell -> cell.getText() != null && fingerprints.contains(cell.getText()) && Color.RED.equals(cell.getTextFill())).count() == 2);
	}

	@Test
	void aDownloadComparesTheServerSlideWithTheLocalOne() throws Exception {
		uploaded("download");
		Path slide = local.resolve("download.png");
		Fx.call(() -> {
			// For a download the sides swap: the server path and session come first and the local
			// file and session second, so the left table shows the server folder.
			new ThumbnailIntegrityCheck("download/download.png", slide.toString(), serverSession, localSession, "Download", "00:00:01", true).start(owner);
			return null;
		});

		assertEquals("Source folder=download", rows(0).get(3));
		assertEquals("Target folder=" + local, rows(1).get(3));
		// The same slide is on both sides, so the fingerprints match.
		assertEquals(rows(0).get(1), rows(1).get(1));
	}

	@Test
	void alertsStopTheCheck() throws Exception {
		String slide = local.resolve("alerts.txt").toString();
		Fx.file(local, "alerts.txt", 10);

		// Nothing listens on port 1, so the local service seems stopped and the check alerts that
		// it is no longer running.
		System.setProperty("pma.lite.url", "http://localhost:1/");
		Platform.runLater(() -> new ThumbnailIntegrityCheck(slide, "x/alerts.txt", localSession, serverSession, "Upload", "", true).start(owner));
		assertTrue(Fx.closeAlert().endsWith("is no longer running. Integrity check failed!"));
		System.setProperty("pma.lite.url", "http://localhost:" + localService.port() + "/");

		// A session id the server does not know gives the disconnected alert.
		Platform.runLater(() -> new ThumbnailIntegrityCheck(slide, "x/alerts.txt", localSession, "gone", "Upload", "", true).start(owner));
		assertTrue(Fx.closeAlert().startsWith("Action forbidden: You disconnected from the remote server you uploaded the slide to"));

		// x/alerts.txt was never uploaded and the file is plain text, so the check itself fails.
		Platform.runLater(() -> new ThumbnailIntegrityCheck(slide, "x/alerts.txt", localSession, serverSession, "Upload", "", true).start(owner));
		assertTrue(Fx.closeAlert().startsWith("Integrity check failure: Something went wrong during the integrity check for uploaded slide alerts.txt"));
		// None of the three alerts leaves a check window open.
		assertNull(Fx.call(IntegrityCheckTest::window));
	}
}
