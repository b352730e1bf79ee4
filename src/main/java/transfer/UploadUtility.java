/*
 * Moves slide files from local disk to a server or to cloud storage. While the bytes go out it
 * keeps two FileUpload views current: one for the file itself and one for the whole slide.
 * Transfers run over plain HttpURLConnection streams (a PUT to a given S3 or Azure URL, or a
 * multipart POST to the Core server), through Core.upload with a callback, or through the AWS SDK.
 * Most paths also start a daemon thread that switches the status message between running and
 * stalling as connectivity changes. The session, credentials, monitor thread and batch counters
 * are public static fields shared across methods, so initializeStaticValues must run before any
 * call that builds a server URL or reconnects. When the count of finished files reaches
 * uploadFilesSize, several paths finish by asking the server to confirm the batch through
 * checkUploadFile, which resets both counters.
 */
package transfer;

import application.Main;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.gson.Gson;
import com.pathomation.Core;
import com.pathomation.PMA;
import com.pathomation.ProgressHttpEntityWrapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import utilities.Utils;

public class UploadUtility {

	/**
	 * Connection state shared by the methods below. sessionId is replaced in place whenever
	 * Core.ping reports it dead, by calling Core.connect with server, userName and password.
	 * server is also the base of every transfer/Upload URL built here, with a slash appended when
	 * it lacks a trailing one.
	 */
	public static String sessionId;
	public static String server;
	public static String userName;
	public static String password;
	public static String folder;

	/**
	 * Framing for the multipart/form-data body of uploadFileDziLocalStorage. The part opens with
	 * two hyphens plus the boundary, and the body closes with two hyphens, the boundary and two
	 * more hyphens. The boundary must match the one declared in the Content-Type header.
	 */
	private static final String boundary = "*****";
	private static final String crlf = "\r\n";
	private static final String twoHyphens = "--";
	
	/**
	 * Chunk length for chunked streaming in uploadFileDziLocalStorage, and the step size of the
	 * simulated progress for .ini files in uploadFile.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Part size for uploadFileCloudMultiPartLowLevel: 5 * 1024 * 1024 = 5,242,880 bytes, the
	 * smallest part size S3 accepts for any part except the last.
	 */
	private static final int BUFFER_SIZE_CLOUD = 5*1024*1024;
	
	/**
	 * Read once from a system property when the class loads, falling back to an empty string when
	 * the property is unset; setting the property after the class is loaded has no effect.
	 */
	public static final String bucketName = System.getProperty("transfer.s3.bucket", ""); 
	
	/**
	 * Region and key pair from which every SDK-based method here builds its S3 client; like
	 * bucketName, they are fixed at class load.
	 */
	private static final String clientRegion = System.getProperty("transfer.s3.region", "");
	private static final String ACCESS_KEY = System.getProperty("transfer.s3.accessKey", "");
	private static final String PRIVATE_KEY= System.getProperty("transfer.s3.secretKey", "");
	/**
	 * One shared slot for the connectivity monitor of the running upload. Each upload method
	 * stores its thread here, then interrupts it and sets the slot to null when the transfer ends,
	 * fails or is interrupted.
	 */
	public static Thread threadCheckInternetConnectivity = null;
	
	/**
	 * Set by uploadFileCloudMultiPartHighLevel when its transfer starts and not cleared
	 * afterwards; it is public, so other code can reach the running transfer.
	 */
	public static Upload uploadMultiPart = null;
	
	
	//total number of files to upload
	public static int uploadFilesSize;
	//number of files already done with the upload
	public static int counterUploadFilesSize = 0;
	
	
	
	/**
	 * Generates the upload id needed for uploading
	 * @param uploadModel
	 * @return the upload id, or null on failure
	 */
	public static String generateUploadID(UploadModel uploadModel) {
		String id = null;

		Gson g = new Gson();
		// Gson writes the model's non-static, non-transient fields into the JSON request body.
		String jsonInputString = g.toJson(uploadModel);

		try {

			// A dead session is replaced before the URL is built, because the URL carries the
			// session id; reconnecting needs the credentials stored by initializeStaticValues.
			if (!Core.ping(sessionId))
				sessionId = Core.connect(server, userName, password);

			URL url = new URL(Core.pmaUrl(sessionId) + "transfer/Upload?sessionID=" + PMA.pmaQ(sessionId));
	        HttpURLConnection con = (HttpURLConnection)url.openConnection();
	        con.setRequestMethod("POST");
	        con.setDoOutput(true);

	        byte[] bytesToSend = jsonInputString.getBytes(StandardCharsets.UTF_8);
	        
	        // Fixed-length mode sends the body without buffering it and declares its length. The
	        // length is the UTF-8 byte count, not the string length, because a non-ASCII character
	        // takes several bytes.
	        con.setFixedLengthStreamingMode(bytesToSend.length);
	        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	        con.connect();
	        try (OutputStream os = con.getOutputStream()) {
	            os.write(bytesToSend);
	        } 
	        
	        int code = con.getResponseCode();
	        // Any status other than exactly 200, including other 2xx codes, becomes an exception,
	        // so the catch below logs it and null is returned.
	        if (code != 200)
	        	throw new Exception("Error uploading file to PMA.core");
	        
	        // The whole response body, as text, is returned as the upload id; the other methods
	        // place an upload id in transfer/Upload/<id> URLs.
	        id = PMA.getJSONAsStringBuffer(con).toString();
	        
		} catch (Exception e) {
			e.printStackTrace();
			
			// Main.logger may be null, so the stack trace is always printed and copied to the log
			// only when a logger exists.
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
		}
		
		return id;
	}
	
	
	/**
	 * Queries the IsLite endpoint under the first vararg, or under Core.getPmaCoreLiteURL() when
	 * no argument is passed; any further arguments are ignored. Returns TRUE only for a body equal
	 * to true, FALSE for any other body, and null when the request throws, so a caller has three
	 * outcomes to handle.
	 */
	private static Boolean pmaIsLite(String... URL)
	{
		String url = (URL.length > 0 ? URL[0] : Core.getPmaCoreLiteURL());
		url = PMA.join(url, "api/json/IsLite");
		
		try
		{
			String result = PMA.httpGet(url, "application/json");
			
			// The raw body is compared, so a reply with quotes or whitespace around true yields
			// FALSE.
			return result.equals("true");
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			
			if (PMA.logger != null) {
				StringWriter writer = new StringWriter();
				exc.printStackTrace(new PrintWriter(writer));
				PMA.logger.severe(writer.toString());
			}
			
			return null;
		}
	}
	
	/**
	 * Returns a Boolean that represents if the file was uploaded to S3 using multipart
	 * @param bucketName
	 * @param keyName
	 * @param accessKey
	 * @param accessSecKey
	 * @param regions
	 * @param file
	 * @param fileUpload
	 * @param mainSlideFile
	 * @param uploadHttpUrl
	 * @param uploadId
	 * @param hasMorethanOneSlide
	 * @return
	 * @throws Exception 
	 */
	public static boolean uploadLargeFileToS3Multipart (String bucketName, String keyName, String accessKey, String accessSecKey, 
			String regions, Path file, FileUpload fileUpload, FileUpload mainSlideFile, String uploadHttpUrl, String uploadId, boolean hasMorethanOneSlide) throws Exception {
		
		try {
		// The monitor starts before the transfer and is interrupted right after it returns; the
		// catch interrupts it as well, so both outcomes stop it.
		threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
		
		// The transfer's own result is returned only while files remain in the batch; for the last
		// file the server check decides instead.
		boolean uploadResult = UploadMultiPart.uploadUpTo5GbFile(bucketName, keyName, accessKey, accessSecKey, regions, file, fileUpload, mainSlideFile, uploadHttpUrl, hasMorethanOneSlide);
		
		threadCheckInternetConnectivity.interrupt();
		threadCheckInternetConnectivity = null;
		
		//used to check total number of files to upload
		counterUploadFilesSize++;
		// Counts finished files across calls, and it grows even when uploadResult is false. For
		// example, with uploadFilesSize 3, the third call returns the result of checkUploadFile,
		// which zeroes both counters on success.
		if (counterUploadFilesSize >= uploadFilesSize)
			return checkUploadFile(uploadId, uploadHttpUrl);
			
		
		return uploadResult;
		
		} catch (Exception e) {
			e.printStackTrace();
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			
		}
		// Reached only after the catch: any exception from the monitor setup or the transfer
		// yields false rather than propagating.
		return false;
	}

	 /**
	  * Static progress state for showBytesForUpTo5GbFile, kept between calls because each call
	  * reports one chunk. It holds the file's running byte total, the start time and byte mark of
	  * the current speed cycle, the last speed, the position i within the cycle, and the adaptive
	  * cycle length.
	  */
	 private static int calculationIterations = 32;

         private static byte[] buffer = new byte[5];
   		 private static long bytesRead = -1;
   		 private static long totalBytesRead = 0;
                 private static long bytesReadForSpeedCalculationCycle = 0;
   		 private static long current = 0;
                 private static long currentUpdated = 0;
                 private static double speed = 0;
   		 private static int i = 0;
                 private static boolean firstCalculationDone = false;
	/**
	 * With update true, reports one chunk: bytesRead is added to this file's total and to
	 * mainSlide's whole-upload total, and both progress fractions are set and applied. With update
	 * false, it only resets the static state, so a reset call must come before the next file, or
	 * that file's totals start from the previous file's count. Files.size runs on every call,
	 * including resets, so a missing file throws IOException either way.
	 */
	public static void showBytesForUpTo5GbFile (long bytesRead, Path file, boolean update, FileUpload fileUpload, FileUpload mainSlide) throws IOException {
		 
		 //load the size of the file to read
		 long fileSize = Files.size(file);
		 
		 if (update) {
			 
	   		 // The first chunk of a cycle records the start time and the bytes already counted;
	   		 // this is the baseline the speed is measured from.
	   		 if (i == 0) {
	   			current=System.currentTimeMillis();
                                bytesReadForSpeedCalculationCycle = totalBytesRead;
	   			}
	   		 
	   		 UploadUtility.bytesRead = bytesRead;
	   		 totalBytesRead = totalBytesRead + UploadUtility.bytesRead;
	   		mainSlide.setTotalBytesReadForWholeUpload(mainSlide.getTotalBytesReadForWholeUpload() + UploadUtility.bytesRead);
	   		 								
  		   	 //update progress
	   		double fileProgress = (double)totalBytesRead/(double)fileSize;
	   		System.out.println(String.valueOf((double)totalBytesRead));
			System.out.println(String.valueOf((double)fileSize));
	   		 System.out.println("file --->   " + fileProgress);
	   		 // The fraction is stored and then applied with executeUpdateProgress; for example,
	   		 // 2,621,440 of 10,485,760 bytes gives 0.25.
	   		 fileUpload.setCalculatedProgress(fileProgress);
	   		 fileUpload.executeUpdateProgress();
	   		 
	   		 
			// The whole-slide fraction uses the slide's running total across all of its files, so
			// it keeps rising from file to file, while the file fraction restarts at zero after
			// each reset.
			double mainProgress = (double)mainSlide.getTotalBytesReadForWholeUpload()/(double)mainSlide.getTotalFilesSize();
			System.out.println("MAIN --->   " + mainProgress);
			mainSlide.setCalculatedProgress(mainProgress);
			mainSlide.executeUpdateProgress();
	   		 
	   		 i++;
                // Every calculationIterations chunks, speed is recomputed as the bytes sent in the
                // cycle divided by the elapsed milliseconds; for example, 1,048,576 bytes in 400
                // ms gives 2621.44 bytes per millisecond.
                if (i == calculationIterations) {
                currentUpdated=System.currentTimeMillis();
                bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
	                speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
	                //change the speed and timer
	                fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(fileSize-totalBytesRead)/(speed*1000))));
	                // Remaining time is remaining bytes divided by speed*1000 (bytes per second),
	                // truncated to whole seconds: 5,242,880 bytes left at 2621.44 gives 2. The
	                // label is applied only after a cycle longer than 500 ms or after the first
	                // cycle, so short cycles do not update the view each time.
	                if ((currentUpdated-current) > 500 || !firstCalculationDone)
	                	fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
	               
	                mainSlide.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(mainSlide.getTotalFilesSize()-mainSlide.getTotalBytesReadForWholeUpload())/(speed*1000))));
	                if ((currentUpdated-current) > 500 || !firstCalculationDone)
	                	mainSlide.executeUpdateUploadSpeedAndRemainingTime(); 
	                
	                // The cycle length adapts to elapsed time: under 500 ms it doubles, and over
	                // 1500 ms it halves, stopping once it reaches 2. For example, 32 chunks in 200
	                // ms makes the next cycle 64, and 64 chunks in 2000 ms brings it back to 32.
	                i = 0;
	                firstCalculationDone = true;
	                if ((currentUpdated-current) < 500)
                        calculationIterations = calculationIterations * 2;
                    if ((currentUpdated-current) > 1500 && calculationIterations>2)
                    	calculationIterations = calculationIterations / 2;
	            }
	   		 
        } else {
        	//reinitialize everything
   		 	buffer = new byte[5];
   		 	// Every counter and the cycle length return to their starting values, so the next file
   		 	// begins a fresh speed cycle from a zero byte total.
   		 	UploadUtility.bytesRead = -1;
   		 	totalBytesRead = 0;
                bytesReadForSpeedCalculationCycle = 0;
   		 	current = 0;
                currentUpdated = 0;
                speed = 0.0;
   		 	i = 0;
                firstCalculationDone = false;
                calculationIterations = 32;
        }
	}
	
	/**
	 * Returns a Boolean that represents if the upload was completed or not
	 * @param uploadId
	 * @param file
	 * @param path
	 * @param uploadUrl
	 * @param fileUpload
	 * @param mainSlideFile
	 * @param badge
	 * @return
	 * @throws Exception 
	 */
	public static boolean uploadFile(String uploadId, File file, String path, String uploadUrl,
			FileUpload fileUpload, FileUpload mainSlideFile, String badge) throws Exception {
		
		// Without a given URL, the request goes to the Core server's transfer/Upload/<uploadId>
		// endpoint, with the session id and the PMA.pmaQ form of path in the query, and badge is
		// forced to "0". With a given URL, both URL and badge pass through unchanged.
		if (uploadUrl == null) {
			badge = "0";
			uploadUrl = (server.endsWith("/") ? server : server + "/") + "transfer/Upload/" +
					uploadId + "?sessionId=" + sessionId + "&path=" + PMA.pmaQ(path);
		
		}
		
		try {
			// An interrupt raised before the upload starts returns false at once, before any
			// monitor thread exists.
			if (Thread.currentThread().isInterrupted())  {
	        	return false;
	        }
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
			
			
			//.ini files: simulated progress in steps of BUFFER_SIZE before the actual upload
			if (path.contains(".ini")) {
				byte[] buffer = new byte[BUFFER_SIZE];
				
				long bytesSent = 0;  
				long current=0;
		        double speed = 0;
		        long currentUpdated=0;
		        int i = 0;
		        long bytesReadForSpeedCalculationCycle = 0;
		        boolean firstCalculationDone = false;
		        int calculationIterations = 32;

		        long fileLength = file.length();
				// No bytes are sent in this loop; it steps by BUFFER_SIZE with a 5 ms sleep while
				// the count is at most the file length. For example, a 10,000-byte file takes
				// three steps, to 4096, 8192 and 12288, and an empty file still takes one. The
				// real transfer follows in Core.upload.
				while (bytesSent<=fileLength) {
					
					Thread.sleep(5);
					
			   	    if (i == 0) {
		   	    		current=System.currentTimeMillis();
		                bytesReadForSpeedCalculationCycle = bytesSent;
		   			}
			   	    
					bytesSent = bytesSent + BUFFER_SIZE;
				      
				      // Each step also adds BUFFER_SIZE to the slide-wide total that the
				      // whole-slide fraction below divides.
				      mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + BUFFER_SIZE);
		   		 	
					//update progress
					fileUpload.setCalculatedProgress((double)bytesSent/(double)fileLength);
					fileUpload.executeUpdateProgress();
			   		 	
						mainSlideFile.setCalculatedProgress((double)mainSlideFile.getTotalBytesReadForWholeUpload()/(double)mainSlideFile.getTotalFilesSize());
			   		 	mainSlideFile.executeUpdateProgress();
			   		 	
			   		 	
					i++;
               	    // The same adaptive speed cycle as in showBytesForUpTo5GbFile, but here the
               	    // rate comes from the simulated steps and their 5 ms sleeps.
               	    if (i == calculationIterations) {
                        currentUpdated=System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = bytesSent - bytesReadForSpeedCalculationCycle;
                        speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
                        //change the speed and timer
                        fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(fileLength-bytesSent)/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
                       
                        mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(mainSlideFile.getTotalFilesSize()-mainSlideFile.getTotalBytesReadForWholeUpload())/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	mainSlideFile.executeUpdateUploadSpeedAndRemainingTime(); 
                        
                        i = 0;
                        firstCalculationDone = true;
                        if ((currentUpdated-current) < 500)
                            calculationIterations = calculationIterations * 2;
                        if ((currentUpdated-current) > 1500 && calculationIterations>2)
                            calculationIterations = calculationIterations / 2;
                    }
			   		 	
					System.out.println(path + " " + bytesSent);			
				}
			}
			
			// The callback's state lives in this anonymous instance, so each uploadFile call
			// starts from zero. totalBytesRead sums the reported chunk sizes independently of
			// bytesSoFar, and fileSize is the local file's length captured when the callback is
			// created.
			ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
				byte[] buffer = new byte[BUFFER_SIZE];
   		 		int bytesRead = -1;
   		 		long totalBytesRead = 0;
                        	long bytesReadForSpeedCalculationCycle = 0;
   		 		long fileSize = file.length();
   		 		long current=0;
                        	long currentUpdated=0;
   		 		double speed = 0;
   		 		int i = 0;
                        	boolean firstCalculationDone = false;
                        	int calculationIterations = 32;
			     
			@Override
			public void progress(long chunkBytes, long bytesSoFar, long finalFileSize, String remotePath) {
				System.out.println("totalBytes: " + finalFileSize);

				System.out.println(remotePath + ": " + bytesSoFar + " (" + (((float)bytesSoFar)  / finalFileSize) * 100.0f + " %)");
				
				
				if (i == 0) {
				current=System.currentTimeMillis();
                bytesReadForSpeedCalculationCycle = totalBytesRead;
				}
				
				
				// Chunk bytes go both to this file's total and to the slide-wide total, so the
				// whole-slide fraction advances during every file of the slide.
				totalBytesRead = totalBytesRead + chunkBytes;
				mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + chunkBytes);
				
				
				//update the progress of this file and of the whole upload
				double fileProgress = (double)totalBytesRead/(double)fileSize;
				System.out.println("file --->   " + fileProgress);
				fileUpload.setCalculatedProgress(fileProgress);
				fileUpload.executeUpdateProgress();
				double mainProgress = (double)mainSlideFile.getTotalBytesReadForWholeUpload()/(double)mainSlideFile.getTotalFilesSize();
				System.out.println("MAIN --->   " + mainProgress);
				mainSlideFile.setCalculatedProgress(mainProgress);
				mainSlideFile.executeUpdateProgress();
				
				i++;
               	 // The cycle logic matches showBytesForUpTo5GbFile: speed in bytes per
               	 // millisecond, labels applied only after cycles over 500 ms or after the first
               	 // cycle, and a cycle length doubled or halved according to elapsed time.
               	 if (i == calculationIterations) {
                            currentUpdated=System.currentTimeMillis();
                            bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                            speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
                            //change the speed and timer
                            fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(fileSize-totalBytesRead)/(speed*1000))));
                            if ((currentUpdated-current) > 500 || !firstCalculationDone)
                            	fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
                           
                            mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(mainSlideFile.getTotalFilesSize()-mainSlideFile.getTotalBytesReadForWholeUpload())/(speed*1000))));
                            if ((currentUpdated-current) > 500 || !firstCalculationDone)
                            	mainSlideFile.executeUpdateUploadSpeedAndRemainingTime(); 

                           i = 0;
                           firstCalculationDone = true;
                           if ((currentUpdated-current) < 500)
                                calculationIterations = calculationIterations * 2;
                            if ((currentUpdated-current) > 1500 && calculationIterations>2)
                                calculationIterations = calculationIterations / 2;
               	 		}
			
			}};
			
			
			// Core.upload receives the slide's local file name, this file's remote path, the
			// session, the callback, and the URL and badge chosen above; true is returned only if
			// it completes without throwing.
			Core.upload(mainSlideFile.getFileNameLocal(), fileUpload.getRemotePath(), sessionId, progressCallback, path, uploadUrl, uploadId, badge, file);
			
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			
		}
		// An InterruptedException from the .ini sleeps also lands in the catch, so false is
		// returned and the thread's interrupt flag stays cleared.
		return false;
	}


	
	/**
	 * Returns a Boolean that represents if the file was uploaded with a PUT request to the given S3 upload url
	 * @param uploadId
	 * @param file
	 * @param path
	 * @param uploadHttpUrl
	 * @param fileUpload
	 * @param mainSlideFile
	 * @return
	 * @throws Exception 
	 */
	public static boolean uploadFileDziS3(String uploadId, File file, String path, String uploadHttpUrl, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {

		// Streams the file unchanged as the body of a PUT to uploadHttpUrl. The request adds no
		// session or credentials of its own, so the URL alone has to be accepted by the receiving
		// server.
		DataOutputStream out = null;
		FileInputStream in = null;
		HttpURLConnection conn = null;
		try {
			
			URL url = new URL(uploadHttpUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("PUT");
			// Zero timeouts wait indefinitely for both connecting and reading, so a large body on
			// a slow link is not cut off; a stalled link shows only through the monitor's message.
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			conn.setRequestProperty("Connection",  "Keep-Alive");
			conn.setRequestProperty("Cache-Control",  "no-cache");
			conn.setRequestProperty("Content-Length", String.valueOf(file.length()));
								
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming sends the body without buffering it in memory and requires
			// that exactly file.length() bytes be written. That count is taken here, so a file
			// that changes size during the upload makes the write or the request fail.
			conn.setFixedLengthStreamingMode(file.length());
			conn.connect();
			
			
			// The monitor starts only after connecting, so a connect failure reaches the catch
			// with no thread to stop.
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
			
			out = new DataOutputStream(conn.getOutputStream());
			
			in = new FileInputStream(file);
			// Each pass reads at most five bytes, so a 1,000-byte file takes 200 passes, and each
			// pass writes, updates both progress views and prints to the console.
			byte[] buffer = new byte[5];
			int bytesRead = -1;
			long bytesSent = 0;
			
			int i = 0;
			long current=0;
	        double speed = 0;
	        long currentUpdated=0;
	        long bytesReadForSpeedCalculationCycle = 0;
	        boolean firstCalculationDone = false;
	        int calculationIterations = 32;
	        
			while ((bytesRead = in.read(buffer)) != -1) {
				
				// An interrupt is noticed at the next read and returns false without finishing the
				// request, after the monitor, the file and the connection are released.
				if (Thread.currentThread().isInterrupted())  {
					threadCheckInternetConnectivity.interrupt();
					threadCheckInternetConnectivity = null;
					in.close();
					conn.disconnect();
		        	return false;
		        }
				
				   if (i == 0) {
		   	    		current=System.currentTimeMillis();
		                bytesReadForSpeedCalculationCycle = bytesSent;
		   			}
			   	 
			   	 //write to the DataOutputStream the buffer containing a certain number of bytes
			      out.write(buffer, 0, bytesRead);
				  bytesSent = bytesSent + bytesRead;
				  
				  // The slide-wide total grows by the same bytes and already holds the bytes of
				  // this slide's earlier files.
				  mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesRead);
			   
			  	 // The length is read again on every pass and used as the divisor; for example,
			  	 // after 200 of 1,000 bytes fileProgress is 0.2.
			  	 long fileLength = file.length();  
			   	 
			   		 	
					//update progress
					double fileProgress = (double)bytesSent/(double)fileLength;
					System.out.println(String.valueOf((double)bytesSent));
					System.out.println(String.valueOf((double)fileLength));
					System.out.println("file --->   " + fileProgress);
			   		 fileUpload.setCalculatedProgress(fileProgress);
			   		 fileUpload.executeUpdateProgress();
			   		 	
						double mainProgress = (double)mainSlideFile.getTotalBytesReadForWholeUpload()/(double)mainSlideFile.getTotalFilesSize();
			   		 	System.out.println("MAIN --->   " + mainProgress);
			   		 	mainSlideFile.setCalculatedProgress(mainProgress);
			   		 	mainSlideFile.executeUpdateProgress();
			   		 	
			   		i++;
	                // The adaptive speed cycle from showBytesForUpTo5GbFile; both labels reuse the
	                // one speed value.
	                if (i == calculationIterations) {	
                        currentUpdated=System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = bytesSent - bytesReadForSpeedCalculationCycle;
                        speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
                        //change the speed and timer
                        fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(fileLength-bytesSent)/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
                       
                        mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(mainSlideFile.getTotalFilesSize()-mainSlideFile.getTotalBytesReadForWholeUpload())/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();

                       i = 0;
                       firstCalculationDone = true;
                       if ((currentUpdated-current) < 500)
                            calculationIterations = calculationIterations * 2;
                        if ((currentUpdated-current) > 1500 && calculationIterations>2)
                            calculationIterations = calculationIterations / 2;
                        }	
			   	 
			    
			     System.out.println(path + " " + bytesSent);
			     
			     System.out.println("mainSlideFile.getTotalFilesSize(): " + mainSlideFile.getTotalFilesSize());
				 System.out.println("getTotalBytesReadForWholeUpload: " + mainSlideFile.getTotalBytesReadForWholeUpload());
				 

				 // This estimate is only printed, not shown in a view; until the first cycle
				 // completes, speed is still 0.
				 String timeRemaining = Utils.timeConversion((int) ((double)(mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload())/ (speed * 1000)));
				 System.out.println("time: " + timeRemaining);
			}
			
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
			
			// Closing the stream completes the fixed-length body, which must happen before the
			// status can be read.
			out.flush();
			out.close();
			in.close();
			
			// Reading the response waits until the server has taken the body. Any status but 2xx
			// means the file was not stored.
			boolean stored = conn.getResponseCode() / 100 == 2;
			conn.disconnect();
			if (!stored)
				return false;

			// Only a stored file counts toward the batch; for example, with uploadFilesSize 4, the
			// fourth stored file returns the check result instead of true.
			counterUploadFilesSize++;
			System.out.println("counterUploadFilesSize: " + counterUploadFilesSize + " - uploadFilesSize :" + uploadFilesSize);

			//all files are uploaded, verify the upload
			if (counterUploadFilesSize >= uploadFilesSize) {
				// checkUploadFile builds its URL from uploadId and the session only; path is
				// passed along unchanged.
				return checkUploadFile(uploadId, path);
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			// On failure, the body and the file are closed and the status is then read before
			// false is returned; an IOException raised by this cleanup propagates to the caller
			// through the throws clause.
			if (out != null) {
				out.flush();
				out.close();
			}
			
			if (in != null)
			in.close();
			
			conn.getResponseCode();
		}
		return false;
	}
	
	
	/**
	 * Returns a Boolean that represents if the file was uploaded as a block blob with a PUT request to the given Azure url
	 * @param uploadId
	 * @param file
	 * @param path
	 * @param uploadHttpUrl
	 * @param fileUpload
	 * @param mainSlideFile
	 * @param blobType
	 * @return
	 * @throws Exception 
	 */
	public static boolean uploadFileAzure(String uploadId, File file, String path, String uploadHttpUrl, FileUpload fileUpload, FileUpload mainSlideFile, String blobType) throws Exception {

		// The same streaming PUT as uploadFileDziS3, plus an x-ms-blob-type header of BlockBlob,
		// so Azure Blob Storage stores the body as a block blob in a single request.
		DataOutputStream out = null;
		FileInputStream in = null;
		HttpURLConnection conn = null;
		try {
			
			URL url = new URL(uploadHttpUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("PUT");
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			conn.setRequestProperty("Connection",  "Keep-Alive");
			conn.setRequestProperty("Cache-Control",  "no-cache");
			conn.setRequestProperty("x-ms-blob-type", "BlockBlob");
			conn.setRequestProperty("Content-Length", String.valueOf(file.length()));
								
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(file.length());
			conn.connect();
			
			
			out = new DataOutputStream(conn.getOutputStream());
			
			// Here the output stream opens before the monitor starts, so a failure to open it
			// reaches the catch with no monitor to stop.
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
			
			in = new FileInputStream(file);
			byte[] buffer = new byte[5];
			int bytesRead = -1;
			long bytesSent = 0;
			
			int i = 0;
			long current=0;
	        double speed = 0;
	        long currentUpdated=0;
	        long bytesReadForSpeedCalculationCycle = 0;
	        boolean firstCalculationDone = false;
	        int calculationIterations = 32;
			
			
			// Interrupt handling, progress updates and the speed cycle match uploadFileDziS3 step
			// for step.
			while ((bytesRead = in.read(buffer)) != -1) {
				
				if (Thread.currentThread().isInterrupted())  {
					threadCheckInternetConnectivity.interrupt();
					threadCheckInternetConnectivity = null;
					in.close();
					conn.disconnect();
		        	return false;
		        }
				
				if (i == 0) {
		   	    		current=System.currentTimeMillis();
		                bytesReadForSpeedCalculationCycle = bytesSent;
		   			}
			   	 
			   	 //write to the DataOutputStream the buffer containing a certain number of bytes
			      out.write(buffer, 0, bytesRead);
				  bytesSent = bytesSent + bytesRead;
				  
				  mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesRead);
			   
			  	 long fileLength = file.length();  
			   	 
			   		 	
					//update progress
					double fileProgress = (double)bytesSent/(double)fileLength;
					System.out.println(String.valueOf((double)bytesSent));
					System.out.println(String.valueOf((double)fileLength));
					System.out.println("file --->   " + fileProgress);
			   		 fileUpload.setCalculatedProgress(fileProgress);
			   		 fileUpload.executeUpdateProgress();
			   		 	
						double mainProgress = (double)mainSlideFile.getTotalBytesReadForWholeUpload()/(double)mainSlideFile.getTotalFilesSize();
			   		 	System.out.println("MAIN --->   " + mainProgress);
			   		 	mainSlideFile.setCalculatedProgress(mainProgress);
			   		 	mainSlideFile.executeUpdateProgress();
			   		 	
			   		i++;
	                if (i == calculationIterations) {	
                        currentUpdated=System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = bytesSent - bytesReadForSpeedCalculationCycle;
                        speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
                        //change the speed and timer
                        fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(fileLength-bytesSent)/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
                       
                        mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(mainSlideFile.getTotalFilesSize()-mainSlideFile.getTotalBytesReadForWholeUpload())/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();

                       i = 0;
                       firstCalculationDone = true;
                       if ((currentUpdated-current) < 500)
                            calculationIterations = calculationIterations * 2;
                        if ((currentUpdated-current) > 1500 && calculationIterations>2)
                            calculationIterations = calculationIterations / 2;
                        }	
			   	 
			    
			     System.out.println(path + " " + bytesSent);
			     
			     System.out.println("mainSlideFile.getTotalFilesSize(): " + mainSlideFile.getTotalFilesSize());
				 System.out.println("getTotalBytesReadForWholeUpload: " + mainSlideFile.getTotalBytesReadForWholeUpload());
				 

				 String timeRemaining = Utils.timeConversion((int) ((double)(mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload())/ (speed * 1000)));
				 System.out.println("time: " + timeRemaining);
			}
			
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
			
			out.flush();
			out.close();
			in.close();
			
			// A non-2xx status returns false without counting the file, so a rejected blob never
			// triggers the batch check.
			boolean stored = conn.getResponseCode() / 100 == 2;
			conn.disconnect();
			if (!stored)
				return false;

			counterUploadFilesSize++;
			System.out.println("counterUploadFilesSize: " + counterUploadFilesSize + " - uploadFilesSize :" + uploadFilesSize);

			//all files are uploaded, verify the upload
			if (counterUploadFilesSize >= uploadFilesSize) {
				return checkUploadFile(uploadId, path);
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			
			if (out != null) {
				out.flush();
				out.close();
			}
			
			if (in != null)
			in.close();
			
			// As in uploadFileDziS3, an IOException from this status read propagates to the
			// caller.
			conn.getResponseCode();
		}
		return false;
	}
	
	
	
	/**
	 * Returns a Boolean that represents if the file was uploaded to PMA.core local storage
	 * @param uploadId
	 * @param file
	 * @param actualFileNamePath
	 * @param path
	 * @param fileUpload
	 * @param mainSlideFile
	 * @return
	 * @throws Exception 
	 */
	public static boolean uploadFileDziLocalStorage(String uploadId, File file, String actualFileNamePath, String path, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {

		// Sends the file to the Core server's own storage as a multipart/form-data POST with a
		// single part named file, after making sure the session is alive.
		DataOutputStream out = null;
		FileInputStream in = null;
		HttpURLConnection conn = null;
		try {
			
			if (!Core.ping(sessionId))
				sessionId = Core.connect(server, userName, password);

			// The target path in the query comes from actualFileNamePath; path is used only for
			// console output and the final batch check.
			String uploadHttpUrl = (server.endsWith("/") ? server : server + "/") + "transfer/Upload/" +
					uploadId + "?sessionId=" + sessionId + "&path=" + PMA.pmaQ(actualFileNamePath);
			
			System.out.println(uploadHttpUrl);
			
			
			URL url = new URL(uploadHttpUrl);
			conn = (HttpURLConnection)url.openConnection();
					
					
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection",  "Keep-Alive");
			conn.setRequestProperty("Cache-Control",  "no-cache");
			conn.setRequestProperty("Content-Type",  "multipart/form-data;boundary=" + boundary);
			conn.setUseCaches(false);		
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The request never states a total length, since the body is the file plus the part
			// header and the closing delimiter, so it is sent in chunks of BUFFER_SIZE bytes.
			conn.setChunkedStreamingMode(BUFFER_SIZE);
			conn.connect();										  
			
			
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);

			out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(twoHyphens + boundary + crlf);
			// The file name is URL-encoded as UTF-8, and the plus signs that URLEncoder writes for
			// spaces become %20; for example, my slide.svs is sent as my%20slide.svs. The blank
			// line that follows separates the part headers from the file bytes.
			out.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20") + "\"" + crlf);
			//format
			out.writeBytes(crlf);
			
			
			in = new FileInputStream(file);
			byte[] buffer = new byte[5];
			int bytesRead = -1;
			long bytesSent = 0;
			
			int i = 0;
			long current=0;
	        double speed = 0;
	        long currentUpdated=0;
	        long bytesReadForSpeedCalculationCycle = 0;
	        boolean firstCalculationDone = false;
	        int calculationIterations = 32;
			
			
			// Interrupt, progress and speed handling match uploadFileDziS3; only file bytes count
			// toward progress, not the multipart framing.
			while ((bytesRead = in.read(buffer)) != -1) {
				
				if (Thread.currentThread().isInterrupted())  {
					threadCheckInternetConnectivity.interrupt();
					threadCheckInternetConnectivity = null;
					in.close();
					conn.disconnect();
		        	return false;
		        }
					 
				 if (i == 0) {
			   	    		current=System.currentTimeMillis();
		                bytesReadForSpeedCalculationCycle = bytesSent;
		   			}
				 
				 //write to the DataOutputStream the buffer containing a certain number of bytes
				 out.write(buffer, 0, bytesRead);
				 
				 bytesSent = bytesSent + bytesRead;
				  
				  mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesRead);
			   
			  	 long fileLength = file.length();  
			   	 
			   		 	
					//update progress
					double fileProgress = (double)bytesSent/(double)fileLength;
					System.out.println(String.valueOf((double)bytesSent));
					System.out.println(String.valueOf((double)fileLength));
					System.out.println("file --->   " + fileProgress);
			   		 fileUpload.setCalculatedProgress(fileProgress);
			   		 fileUpload.executeUpdateProgress();
			   		 	
						double mainProgress = (double)mainSlideFile.getTotalBytesReadForWholeUpload()/(double)mainSlideFile.getTotalFilesSize();
			   		 	mainSlideFile.setCalculatedProgress(mainProgress);
			   		 	mainSlideFile.executeUpdateProgress();
			   		 	
			   		i++;
	                if (i == calculationIterations) {	
                        currentUpdated=System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = bytesSent - bytesReadForSpeedCalculationCycle;
                        speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
                        //change the speed and timer
                        fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(fileLength-bytesSent)/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
                       
                        mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int)((double)(mainSlideFile.getTotalFilesSize()-mainSlideFile.getTotalBytesReadForWholeUpload())/(speed*1000))));
                        if ((currentUpdated-current) > 500 || !firstCalculationDone)
                        	mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();

                       i = 0;
                       firstCalculationDone = true;
                       if ((currentUpdated-current) < 500)
                            calculationIterations = calculationIterations * 2;
                        if ((currentUpdated-current) > 1500 && calculationIterations>2)
                            calculationIterations = calculationIterations / 2;
                        }	
			   	 
			    
			     System.out.println(path + " " + bytesSent);
			}
			
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
			
			out.flush();
			// The CRLF ends the file part, and the boundary wrapped in hyphens closes the body;
			// both must follow the last file byte and precede close(), or the server sees an
			// unterminated form.
			out.writeBytes(crlf);
			
			out.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
			out.flush();
			
			
			out.close();
			in.close();

			
			// Reading the status waits for the server to finish handling the request. Any status
			// but 2xx means the file was not stored.
			if (conn.getResponseCode() / 100 != 2)
				return false;
			
			// Only a file the server accepted with a 2xx status counts toward uploadFilesSize.
			counterUploadFilesSize++;
			System.out.println("counterUploadFilesSize: " + counterUploadFilesSize + " - uploadFilesSize :" + uploadFilesSize);

			//all files are uploaded, verify the upload
			if (counterUploadFilesSize >= uploadFilesSize) {
				return checkUploadFile(uploadId, path);
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			
			if (out != null) {
				out.flush();
				// The closing delimiter is left out on failure, so the server does not take a
				// truncated file as complete.
				out.close();
			}
			
			if (in != null)
			in.close();
			
			conn.getResponseCode();
		}
		return false;
	}
	
	
	/**
	 * Checks if the upload was successful
	 * @param uploadId
	 * @param path
	 * @return
	 */
	public static boolean checkUploadFile(String uploadId, String path) {
		// Success means the server answered transfer/Upload/<uploadId> with a JSON object. Any
		// other body, or an exception, gives false and leaves both counters untouched, so the
		// batch stays open.
		try {
			
			// The session is renewed if needed before it goes into the query string.
			if (!Core.ping(sessionId))
				sessionId = Core.connect(server, userName, password);


			String uploadHttpUrl = (server.endsWith("/") ? server : server + "/") + "transfer/Upload/" +
					uploadId + "?sessionID=" + sessionId;
			URL url = new URL(uploadHttpUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			// A reply that parses as a JSON object ends the batch by zeroing both counters, so the
			// next batch must set uploadFilesSize again before its uploads start.
			if (PMA.isJSONObject(PMA.getJSONAsStringBuffer(conn).toString())) {
				counterUploadFilesSize = 0;
				uploadFilesSize = 0;
				
				return true;
			}
				
	
		} catch (Exception e) {
			e.printStackTrace();
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
		}
		return false;
	}
	
	/**
	 * Uploads file to bucket
	 * @param remotePath
	 * @param file
	 * @param fileUpload
	 * @param mainSlideFile
	 * @return
	 * @throws Exception
	 */
	public static boolean uploadFileCloudSingle(String remotePath, File file, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
		
		// Every slash is removed to form the object key, so a/b/c.svs becomes key abc.svs in
		// bucketName; paths that differ only by slashes map to the same key.
		String fileNameLocal = remotePath.replace("/", "");

		// Captured once as the denominator of this file's progress fraction.
		final long fileSize = file.length();

	    try {	    	
				    	
			// A new client is built on every call from the properties read at class load.
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
			final AmazonS3 s3 = AmazonS3ClientBuilder.standard()
						.withRegion(clientRegion)
						.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
						.build();

			PutObjectRequest por = new  PutObjectRequest(bucketName, fileNameLocal, file);

			// A fresh ProgressObject per upload carries updateProgress's counters between listener
			// events, so each file starts from zero.
			final ProgressObject p = new ProgressObject();
	
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
			
			ProgressListener progressListener = new ProgressListener() {
				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					// Each event's transferred byte count is added as one chunk; updateProgress
					// runs a fixed ten-event speed cycle.
					updateProgress(p, progressEvent.getBytesTransferred(), fileSize, fileUpload, mainSlideFile);
				}
			};

			// register a progress listener and start the upload
			por.setGeneralProgressListener(progressListener);
			// putObject blocks until the object is stored or an SDK exception is thrown, so the
			// monitor is interrupted only afterwards.
			s3.putObject(por);

			//interrupt the thread that checks the internet connection
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;

			return true;

		} catch (AmazonServiceException e) {
			// AmazonServiceException is caught before SdkClientException, its supertype in this
			// SDK. Both handlers interrupt the monitor, log the error and fall through to false.
			e.printStackTrace();
			
			 if (threadCheckInternetConnectivity != null) {
				 threadCheckInternetConnectivity.interrupt();
				 threadCheckInternetConnectivity = null;
			 }
			 if (Main.logger != null) {
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					Main.logger.severe(writer.toString());
				}
			 
			e.printStackTrace();
		    // Call was transmitted successfully, but Amazon S3 couldn't process 
		    // it, so it returned an error response.
		} catch (SdkClientException e) {
			e.printStackTrace();
			
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
			if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
			
		    // Amazon S3 couldn't be contacted for a response, or the client
		    // couldn't parse the response from Amazon S3
		}
		return false;

	}
	
	/**
	 * Uploads file to bucket
	 * @param remotePath
	 * @param file
	 * @param fileUpload
	 * @param mainSlideFile
	 * @return
	 * @throws Exception
	 */
	public static boolean uploadFileCloudMultiPartHighLevel(String remotePath, File file, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {

		String fileNameLocal = remotePath.replace("/", "");

		final long fileSize = file.length();

		TransferManager tm = null;

	    try
	    {
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
			AmazonS3 s3 = AmazonS3ClientBuilder.standard()
						.withRegion(clientRegion)
						.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
						.build();
	    	
            // TransferManager splits large files into parts and sends them on its own threads; the
            // builder defaults decide the part size and the size at which it switches to
            // multipart.
            tm = TransferManagerBuilder.standard().withS3Client(s3).build();

            final ProgressObject p = new ProgressObject();
    		
            PutObjectRequest por = new  PutObjectRequest(bucketName, fileNameLocal, file);
            
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
            
            ProgressListener progressListener = new ProgressListener() {
    			
    			@Override
    			public void progressChanged(ProgressEvent progressEvent) {
    				
    				updateProgress(p, progressEvent.getBytesTransferred(), fileSize, fileUpload, mainSlideFile);
    				
    			}
    		};

    		
    		// register a progress listener and start the upload
    		por.setGeneralProgressListener(progressListener);
    		
            // TransferManager processes all transfers asynchronously,
            // so this call returns immediately.
            uploadMultiPart = tm.upload(por);
	    	
            // block and wait for the upload to finish
            uploadMultiPart.waitForCompletion();
            
            //interrupt the thread that checks the internet connection
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
            
            return true;
	    } catch (AmazonServiceException e) {
	    	e.printStackTrace();
	    	
	    	if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
	    	if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
	    	
	        // Call was transmitted successfully, but Amazon S3 couldn't process 
	        // it, so it returned an error response.
	    } catch (SdkClientException e) {
	    	e.printStackTrace();
	    	
	    	if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
	    	if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
	    	
	        // Amazon S3 couldn't be contacted for a response, or the client
	        // couldn't parse the response from Amazon S3
	    } catch (AmazonClientException ame) {
	    	ame.printStackTrace();

	    	if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
	    	if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				ame.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
	    } catch (InterruptedException ie) {
	    	// The interrupt flag is not set again here, so a caller that checks isInterrupted
	    	// afterwards sees it cleared.
	    	ie.printStackTrace();

	    	if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
	    	if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				ie.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
	    } finally {
	    	// Each call builds its own transfer manager, so its threads are released here.
	    	if (tm != null)
	    		tm.shutdownNow(false);
	    }

	    return false;

	}
	
	
	/**
	 * Uploads file to bucket
	 * @param remotePath
	 * @param file
	 * @param fileUpload
	 * @param mainSlideFile
	 * @return
	 */
	public static boolean uploadFileCloudMultiPartLowLevel(String remotePath, File file, FileUpload fileUpload, FileUpload mainSlideFile) {
		
		// The key is formed as in uploadFileCloudSingle, by removing every slash from remotePath.
		String fileNameLocal = remotePath.replace("/", "");

		long fileLength = file.length();
		long partSize = BUFFER_SIZE_CLOUD; // Set part size to 5 MB.
		AmazonS3 s3 = null;
		InitiateMultipartUploadResult initResponse = null;

        // Unlike the other cloud methods, this one starts no connectivity monitor and reports no
        // progress to the views.
        try {
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
			s3 = AmazonS3ClientBuilder.standard()
						.withRegion(clientRegion)
						.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
						.build();
			
            // ETags are collected in part order; on completion S3 needs each part's number and
            // ETag to assemble the object.
            List<PartETag> partETags = new ArrayList<PartETag>();

            // Initiate the multipart upload.
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, fileNameLocal);
            initResponse = s3.initiateMultipartUpload(initRequest);

            // Upload the file parts.
            long filePosition = 0;
            // Part numbers start at 1, as S3 requires. For example, a 12 MiB file is sent as parts
            // 1 and 2 of 5 MiB and part 3 of 2 MiB, at offsets 0, 5,242,880 and 10,485,760. An
            // empty file sends no part.
            for (int i = 1; filePosition < fileLength; i++) {
                // Because the last part could be less than 5 MB, adjust the part size as needed.
                partSize = Math.min(partSize, (fileLength - filePosition));

                // Create the request to upload a part.
                UploadPartRequest uploadRequest = new UploadPartRequest()
                    .withBucketName(bucketName)
                    .withKey(fileNameLocal)
                    .withUploadId(initResponse.getUploadId())
                    .withPartNumber(i)
                    .withFileOffset(filePosition)
                    .withFile(file)
                    .withPartSize(partSize);

                // Upload the part and add the response's ETag to our list.
                UploadPartResult uploadResult = s3.uploadPart(uploadRequest);
                // uploadPart returns only after its part is stored, so the parts go out one at a
                // time on this thread.
                partETags.add(uploadResult.getPartETag());

                filePosition += partSize;
            }

            // Complete the multipart upload.
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, fileNameLocal,
                    initResponse.getUploadId(), partETags);
            s3.completeMultipartUpload(compRequest);
            return true;
        } catch (AmazonServiceException e) {
        	e.printStackTrace();
        	
	    	if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
	    	
            // The call was transmitted successfully, but Amazon S3 couldn't process 
            // it, so it returned an error response.
        } catch (SdkClientException e) {
        	e.printStackTrace();
        	
	    	if (Main.logger != null) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Main.logger.severe(writer.toString());
			}
	    	
            // Amazon S3 couldn't be contacted for a response, or the client
            // couldn't parse the response from Amazon S3.
        }
        // A started multipart upload that did not complete is aborted, so S3 drops its parts.
        if (initResponse != null)
        	try {
        		// s3 is always set when initResponse is, because the client is built before the
        		// initiate call. A failed abort is only printed, and false is still returned.
        		s3.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, fileNameLocal, initResponse.getUploadId()));
        	} catch (SdkClientException e) {
        		e.printStackTrace();
        	}
        return false;
	}
	
	
	
	/**
	 * The progress step for the SDK listeners. State lives in the caller's ProgressObject and is
	 * copied into locals, updated for one event of sizeOfThePart bytes, and written back, so one
	 * ProgressObject must not be shared between files.
	 */
	public static void updateProgress(ProgressObject p, long sizeOfThePart, long finalFileSize, FileUpload fileUpload, FileUpload mainSlideFile) {
		
		int cursor = p.getCursor();
		long totalBytesRead = p.getTotalBytesRead();
		long bytesReadForSpeedCalculationCycle = p.getBytesReadForSpeedCalculationCycle();
		long current = p.getCurrent();
		long currentUpdated = p.getCurrentUpdated();
		double speed = p.getSpeed();
		
		System.out.println(totalBytesRead);
		
		
		// The first event of a cycle records the start time and the bytes counted so far as the
		// speed baseline.
		if (cursor == 0) {
			current=System.currentTimeMillis();
            bytesReadForSpeedCalculationCycle = totalBytesRead;
			}
		
		
		totalBytesRead = totalBytesRead + sizeOfThePart;
		mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + sizeOfThePart);
		
		
		
		// This file's fraction; for example, 3,000,000 of 12,000,000 bytes gives 0.25.
		fileUpload.setCalculatedProgress((double)totalBytesRead/(double)finalFileSize);
		fileUpload.executeUpdateProgress();
		
		mainSlideFile.setCalculatedProgress((double)mainSlideFile.getTotalBytesReadForWholeUpload()/(double)mainSlideFile.getTotalFilesSize());
		mainSlideFile.executeUpdateProgress();
		
		
		cursor++;
   	 // Speed is recomputed every ten events, a fixed cycle unlike the adaptive one elsewhere, and
   	 // both labels are always applied. Every call counts toward the ten, whatever its byte count.
   	 if (cursor == 10) {
         currentUpdated=System.currentTimeMillis();
         bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
         speed = (double)(bytesReadForSpeedCalculationCycle)/(double)(currentUpdated-current);
         //change the speed and timer
         fileUpload.setUploadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ? Double.toString(speed).substring(0, 6) : Double.toString(speed)) + " KB/s <-> " + Utils.timeConversion((int)((double)(finalFileSize-totalBytesRead)/(speed*1000))));
         fileUpload.executeUpdateUploadSpeedAndRemainingTime();       
        
         mainSlideFile.setUploadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ? Double.toString(speed).substring(0, 6) : Double.toString(speed)) + " KB/s <-> " + Utils.timeConversion((int)((double)(mainSlideFile.getTotalFilesSize()-mainSlideFile.getTotalBytesReadForWholeUpload())/(speed*1000))));
         mainSlideFile.executeUpdateUploadSpeedAndRemainingTime(); 
         

         cursor = 0;
	        }
	        

	      // Every value is written back, including unchanged ones, so the next event reads a
	      // complete state from the ProgressObject.
	      p.setCursor(cursor);
	      p.setTotalBytesRead(totalBytesRead);
         p.setBytesReadForSpeedCalculationCycle(bytesReadForSpeedCalculationCycle);
	      p.setCurrent(current);
         p.setCurrentUpdated(currentUpdated);
	      p.setSpeed(speed);
	}
	
	
	/**
	 * Starts and returns a daemon thread that checks Utils.isConnectedToInternet every 2 seconds
	 * until it is interrupted; being a daemon, it does not by itself keep the JVM running.
	 */
	public static Thread createThreadCheckInternetConnection(FileUpload fileUpload, FileUpload mainSlideFile) {
		Runnable r = () -> {
			
			boolean wasOnline = true;
			boolean firstCycle = true;
			
			while (!Thread.currentThread().isInterrupted()) {
				try {
			            Thread.sleep(2000);
			            boolean isOnline;
			            try {
			            	// Any Throwable from the check counts as offline.
			            	isOnline = Utils.isConnectedToInternet();
			        	} catch (Throwable t) {
			        		isOnline = false;
			        	}
			            
			            // Only the two status texts are swapped: Stalling... becomes Running...
			            // when back online, and Running... becomes Stalling... when offline. Any
			            // other message on mainSlideFile is left alone, and fileUpload changes
			            // only when mainSlideFile does.
			            if (isOnline) {
			            	if ("Stalling...".equals(mainSlideFile.getMessage())) {
			            		fileUpload.executeUpdateMessage("Running...");
			            		mainSlideFile.executeUpdateMessage("Running...");
			            	}
			            } else {
			            	if ("Running...".equals(mainSlideFile.getMessage()))
			            	{
			            		fileUpload.executeUpdateMessage("Stalling...");
			            		mainSlideFile.executeUpdateMessage("Stalling...");
			            	}
			            }
		            
			            //report only the first state and later changes
			            if (firstCycle || isOnline != wasOnline) {
			            	System.out.println(isOnline ? "Connected to internet" : "No internet connection");
			            	wasOnline = isOnline;
			            	firstCycle = false;
			            }
			    } catch (InterruptedException e) {
					// Sleep throws when the owning upload interrupts this thread, and that clears
					// the flag, so the flag is set again before leaving the loop; the loop
					// condition alone would miss an interrupt that arrives during the sleep.
					Thread.currentThread().interrupt();
					break;
				} catch (Throwable t) {
					//keep checking
	    		}
			}
			};
			
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			thread.start();
			
			return thread;
	}
	
	
	/**
	 * Instantiates all static values of the current class
	 * @param server
	 * @param sessionId
	 * @param userName
	 * @param password
	 * @param folder
	 */
	public static void initializeStaticValues(String server, String sessionId, String userName, String password, String folder) {
		// Must run before any upload that builds a transfer/Upload URL or reconnects, since those
		// read server, userName and password from these fields; folder is not read by the upload
		// methods of this class.
		UploadUtility.server = server;
		UploadUtility.sessionId = sessionId;
		UploadUtility.userName = userName;
		UploadUtility.password = password;
		UploadUtility.folder = folder;
	}
	
	
	/**
	 * Returns the current session, which the upload methods replace after a failed ping, so it may
	 * differ from the value given to initializeStaticValues.
	 */
	public static String getSessionId() {
		return sessionId;
	}


	/**
	 * A new value takes effect for the next URL built; an upload already running keeps the URL it
	 * started with.
	 */
	public static void setSessionId(String sessionId) {
		UploadUtility.sessionId = sessionId;
	}


	public static String getServer() {
		return server;
	}


	public static void setServer(String server) {
		UploadUtility.server = server;
	}


	public static String getUserName() {
		return userName;
	}


	public static void setUserName(String userName) {
		UploadUtility.userName = userName;
	}


	public static String getPassword() {
		return password;
	}


	public static void setPassword(String password) {
		UploadUtility.password = password;
	}


	public static String getFolder() {
		return folder;
	}


	public static void setFolder(String folder) {
		UploadUtility.folder = folder;
	}
	
}
