/*
 * Sends one local file to an S3 bucket with the AWS SDK transfer manager and forwards the byte
 * counts of its progress events to UploadUtility.showBytesForUpTo5GbFile along with the file's row
 * and the slide row. A call with zero bytes and false comes first, before any event; each later
 * byte-transfer event passes its bytes and true. The transfer manager is built for each call and
 * shut down whichever way the call ends, and any failure is printed, logged and returned as false.
 */
package transfer;

import application.Main;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

public class UploadMultiPart {

	/**
	 * Uploads a file of up to 5 GB to S3 through the transfer manager, which splits it into parts,
	 * and reports each event's request bytes through UploadUtility.showBytesForUpTo5GbFile
	 * @return true when the upload completes, false when it fails
	 */
	public static boolean uploadUpTo5GbFile(String bucketName, String keyName, String accessKey, String accessSecKey, String regions,
			Path file, FileUpload fileUpload, FileUpload mainSlideFile, String uploadHttpUrl, boolean hasMorethanOneSlide) {
		// Declared outside the try so the finally block can shut down whatever was built, and
		// null-checked there because building can throw first.
		TransferManager tm = null;
		try {
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, accessSecKey);
			tm = TransferManagerBuilder.standard().withS3Client(AmazonS3ClientBuilder.standard()
					.withRegion(regions)
					.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
					.build()).build();

			UploadUtility.showBytesForUpTo5GbFile(0, file, false, fileUpload, mainSlideFile);

			PutObjectRequest por = new PutObjectRequest(bucketName, keyName, file.toFile());
			por.setGeneralProgressListener(progressEvent -> {
				// Only byte-transfer events carry a count of sent bytes; start, completion and
				// other event types are ignored.
				if (progressEvent.getEventType() == ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT) {
					// An exception from the progress update is printed and swallowed, so it does
					// not stop the transfer.
					try {
						UploadUtility.showBytesForUpTo5GbFile(progressEvent.getBytes(), file, true, fileUpload, mainSlideFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Blocks until all parts are sent; a failed transfer throws here and ends in the
			// catch.
			tm.upload(por).waitForCompletion();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			return false;
		} finally {
			// shutdownNow() also shuts down the S3 client the manager was built with.
			if (tm != null)
				tm.shutdownNow();
		}
	}
}
