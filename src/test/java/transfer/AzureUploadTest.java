/*
 * Starts the azurite blob emulator from stubs/node_modules on a free port, signs an account shared
 * access signature for it and creates a container, with a slide server supplying the upload id.
 * The test sends two files through UploadUtility.uploadFileAzure as block blobs, reads each back
 * with the same signature to compare bytes and blob type, and then expects a request with a broken
 * signature to be refused.
 */
package transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import application.Fx;
import slideserver.SlideServer;

/** uploadFileAzure against azurite (stubs/node_modules), started here */
class AzureUploadTest {

	@TempDir
	static Path local;
	static Process azurite;
	static SlideServer server;
	static String container, sas;

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binding port 0 picks a free port; the socket closes at once so azurite can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		azurite = new ProcessBuilder("stubs/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
				"--location", local.resolve("azurite").toString(), "--silent").inheritIO().start();
		// Polls up to 100 times, 100 ms apart, until the emulator accepts a connection; a refused
		// connect just means another try.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try (Socket up = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception notYet) {
			}
		// an account SAS signed with the emulator's published development account key
		String account = "devstoreaccount1", key = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
		String expiry = "2099-01-01T00:00:00Z", version = "2019-12-12";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
		// Joins account, permissions racwdl, service b, resource types sco, an empty start, the
		// expiry, empty IP and protocol, the version and a trailing empty field, one per line; the
		// base64 HMAC-SHA256 of that under the decoded key is the signature.
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(String.join("\n", account, "racwdl", "b", "sco", "", expiry, "", "", version, "").getBytes(StandardCharsets.UTF_8)));
		// The signature is URL-encoded because base64 can contain +, / and =.
		sas = "sv=" + version + "&ss=b&srt=sco&sp=racwdl&se=" + expiry + "&sig=" + URLEncoder.encode(signature, StandardCharsets.UTF_8);
		container = "http://127.0.0.1:" + port + "/" + account + "/slides";
		HttpURLConnection create = (HttpURLConnection) new URL(container + "?restype=container&" + sas).openConnection();
		create.setRequestMethod("PUT");
		// 201 Created confirms the container slides exists before any upload.
		assertEquals(201, create.getResponseCode());

		server = new SlideServer(0, local, "admin", "secret", false, "3.0.0.1", true);
		// Sets UploadUtility's static values with a null session and the folder azure before
		// generateUploadID is called.
		UploadUtility.initializeStaticValues("http://localhost:" + server.port() + "/", null, "admin", "secret", "azure");
		// A no-op on the JavaFX thread makes Fx's static block start the toolkit before any row
		// posts updates.
		Fx.call(() -> null);
	}

	@AfterAll
	static void stop() throws Exception {
		azurite.destroy();
		azurite.waitFor();
		server.stop();
	}

	@Test
	void theSlideFilesBecomeBlockBlobsTheLastReturnsTheCheckAndAWrongSignatureIsRefused() throws Exception {
		Path slide = Fx.file(local, "slide.svs", 40_000), companion = Fx.file(local, "slide.txt", 700);
		// Two files in this upload; the counter starts at 0 and must be back at 0 after both.
		UploadUtility.uploadFilesSize = 2;
		UploadUtility.counterUploadFilesSize = 0;
		String uploadId = UploadUtility.generateUploadID(new UploadModel("azure", List.of("azure/slide.svs", "azure/slide.txt")));
		// The slide row's total, 40,700, is the sum of both file sizes.
		FileUpload slideRow = new FileUpload(slide.toString(), "azure/slide.svs", 40_700);

		for (Path file : List.of(slide, companion)) {
			File f = file.toFile();
			// The blob URL carries the signature as its query string, and the blob type BlockBlob
			// is passed along.
			assertTrue(UploadUtility.uploadFileAzure(uploadId, f, "azure/" + f.getName(), container + "/" + f.getName() + "?" + sas,
					new FileUpload(f.getPath(), "azure/" + f.getName(), f.length()), slideRow, "BlockBlob"));

			HttpURLConnection blob = (HttpURLConnection) new URL(container + "/" + f.getName() + "?" + sas).openConnection();
			assertArrayEquals(Files.readAllBytes(file), blob.getInputStream().readAllBytes());
			assertEquals("BlockBlob", blob.getHeaderField("x-ms-blob-type"));
		}
		assertEquals(0, UploadUtility.counterUploadFilesSize);

		// uploadFilesSize is set to 2 again before the refused call.
		UploadUtility.uploadFilesSize = 2;
		// sig=.* replaces the signature and all after it, so the request carries sig=wrong and the
		// emulator refuses it.
		assertFalse(UploadUtility.uploadFileAzure(uploadId, companion.toFile(), "azure/refused.txt", container + "/refused.txt?" + sas.replaceAll("sig=.*", "sig=wrong"),
				new FileUpload(companion.toString(), "azure/refused.txt", 700), slideRow, "BlockBlob"));
	}
}
