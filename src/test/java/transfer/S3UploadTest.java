/*
 * Runs the S3 upload paths of UploadUtility against s3proxy in this process, configured from
 * stubs/s3proxy.conf and backed by an in-memory jclouds blob store that the tests read directly. A
 * slide server supplies the upload id. The tests cover a multipart upload of a 6 MiB file, a wrong
 * secret key, a PUT to a presigned URL and to a server that refuses it, a failed low-level
 * multipart upload of an empty file, and the single, high-level and low-level uploads to
 * UploadUtility's bucket.
 */
package transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import application.Fx;
import slideserver.SlideServer;

/** The S3 uploads against s3proxy, started here with stubs/s3proxy.conf */
class S3UploadTest {

	@TempDir
	static Path local;
	static S3Proxy s3;
	static BlobStore store;
	static SlideServer server;
	/**
	 * These values sign every request the tests make; aWrongSecretKeyFails swaps only the secret.
	 */
	static final String region = "local-1", accessKey = "local-access-key", secretKey = "local-secret-key";

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/s3proxy.conf")) {
			settings.load(in);
		}
		// The transient provider keeps blobs in memory and uses the same credentials.
		store = ContextBuilder.newBuilder("transient").credentials(accessKey, secretKey).build(BlobStoreContext.class).getBlobStore();
		// The store starts empty, so the bucket is created before any upload.
		store.createContainerInLocation(null, UploadUtility.bucketName);
		s3 = S3Proxy.Builder.fromProperties(settings).blobStore(store).build();
		s3.start();
		// Waits for the STARTED state before any request goes to the proxy.
		while (!s3.getState().equals("STARTED"))
			Thread.sleep(50);
		server = new SlideServer(0, local, "admin", "secret", false, "3.0.0.1", true);
		UploadUtility.initializeStaticValues("http://localhost:" + server.port() + "/", null, "admin", "secret", "s3");
		Fx.call(() -> null);
	}

	@AfterAll
	static void stop() throws Exception {
		s3.stop();
		server.stop();
	}

	static void assertStored(Path file, String key) throws Exception {
		// Reads the blob straight from the backing store, not through the proxy, and compares all
		// its bytes with the local file.
		try (InputStream in = store.getBlob(UploadUtility.bucketName, key).getPayload().openStream()) {
			assertArrayEquals(Files.readAllBytes(file), in.readAllBytes());
		}
	}

	static FileUpload row(Path file) {
		// Each row's total is the file's own length, e.g. 1000 for refused.bin.
		return new FileUpload(file.toString(), "s3/" + file.getFileName(), file.toFile().length());
	}

	@Test
	void aLargeFileGoesUpAndAsTheLastFileReturnsTheCheck() throws Exception {
		// 6 * 1024 * 1024 = 6,291,456 bytes.
		Path file = Fx.file(local, "large.bin", 6 * 1024 * 1024);
		FileUpload fileRow = row(file);
		UploadUtility.uploadFilesSize = 1;
		UploadUtility.counterUploadFilesSize = 0;
		String uploadId = UploadUtility.generateUploadID(new UploadModel("s3", List.of("s3/large.bin")));

		// A second row for the same file is passed as the slide row, so only fileRow is polled
		// below.
		assertTrue(UploadUtility.uploadLargeFileToS3Multipart(UploadUtility.bucketName, "large.bin", accessKey, secretKey, region, file, fileRow, row(file), "", uploadId, false));

		assertStored(file, "large.bin");
		assertEquals(0, UploadUtility.counterUploadFilesSize);
		// Progress reaches 1.0 through Platform.runLater, so the test polls.
		Fx.waitFor(() -> fileRow.progressProperty().get() == 1.0);
	}

	@Test
	void aWrongSecretKeyFails() throws Exception {
		Path file = Fx.file(local, "refused.bin", 1000);
		UploadUtility.uploadFilesSize = 2;
		UploadUtility.counterUploadFilesSize = 0;

		// Only the secret differs, so the request signature does not match and the upload returns
		// false.
		assertFalse(UploadUtility.uploadLargeFileToS3Multipart(UploadUtility.bucketName, "refused.bin", accessKey, "wrong", region, file, row(file), row(file), "", "id", false));
	}

	@Test
	void aPresignedUrlTakesTheFileAndARefusedPutFails() throws Exception {
		Path file = Fx.file(local, "presigned.bin", 30_000);
		// A PUT URL signed with the right credentials, valid for 600,000 ms, i.e. ten minutes,
		// from now.
		String url = AmazonS3ClientBuilder.standard().withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey))).build()
				.generatePresignedUrl(UploadUtility.bucketName, "presigned.bin", new Date(System.currentTimeMillis() + 600_000), HttpMethod.PUT).toString();
		UploadUtility.uploadFilesSize = 2;
		UploadUtility.counterUploadFilesSize = 0;

		assertTrue(UploadUtility.uploadFileDziS3("id", file.toFile(), "s3/presigned.bin", url, row(file), row(file)));

		assertStored(file, "presigned.bin");

		// a server that takes the whole body and then refuses it
		UploadUtility.counterUploadFilesSize = 0;
		assertFalse(UploadUtility.uploadFileDziS3("id", file.toFile(), "s3/refused.bin", "http://localhost:" + server.port() + "/refused.bin", row(file), row(file)));
	}

	@Test
	void aFailedLowLevelUploadIsReportedAndAborted() throws Exception {
		// A 0-byte file.
		Path empty = Fx.file(local, "empty.bin", 0);

		assertFalse(UploadUtility.uploadFileCloudMultiPartLowLevel("s3/empty.bin", empty.toFile(), row(empty), row(empty)));
		// After the failure no multipart upload is left open in the bucket.
		assertTrue(store.listMultipartUploads(UploadUtility.bucketName).isEmpty());
	}

	@Test
	void theConfiguredBucketTakesTheFileInEachWay() throws Exception {
		// 12 * 1024 * 1024 = 12,582,912 bytes.
		Path file = Fx.file(local, "twelve.bin", 12 * 1024 * 1024);

		assertTrue(UploadUtility.uploadFileCloudSingle("s3/single/twelve.bin", file.toFile(), row(file), row(file)));
		assertTrue(UploadUtility.uploadFileCloudMultiPartHighLevel("s3/high/twelve.bin", file.toFile(), row(file), row(file)));
		assertTrue(UploadUtility.uploadFileCloudMultiPartLowLevel("s3/low/twelve.bin", file.toFile(), row(file), row(file)));

		// Each key is the remote path with its slashes removed, e.g. s3/single/twelve.bin is
		// stored as s3singletwelve.bin.
		assertStored(file, "s3singletwelve.bin");
		assertStored(file, "s3hightwelve.bin");
		assertStored(file, "s3lowtwelve.bin");
	}
}
