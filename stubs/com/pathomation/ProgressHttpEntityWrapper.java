package com.pathomation;

/**
 * Stand-in for the slide server client library's upload progress type: only the callback that
 * Core.upload reports to is here.
 */
public class ProgressHttpEntityWrapper {

	public interface ProgressCallback {
		/**
		 * Called after each chunk of a file is sent
		 * @param chunkBytes bytes of this chunk
		 * @param bytesSoFar bytes of the file sent so far
		 * @param fileLength length of the file
		 * @param path remote path of the file
		 */
		void progress(long chunkBytes, long bytesSoFar, long fileLength, String path);
	}
}
