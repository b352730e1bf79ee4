/*
 * Keeps one progress row's local path, remote path and byte total, together with the progress,
 * speed text and message that the upload code works out on its own thread. Each set method stores
 * a value, and the matching execute method copies the stored value and posts it with
 * Platform.runLater, so the bound JavaFX properties change only on the JavaFX thread. A caller
 * therefore sets a value before executing it; executeUpdateMessage does both in one call.
 */
package transfer;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the upload window: a file, or the whole slide when totalFilesSize covers all its
 * files. The setters keep a value; the execute* methods hand it to the window on the JavaFX
 * thread.
 */
public class FileUpload {

	private final String fileNameLocal;
	private final String remotePath;
	private final long totalFilesSize;
	/**
	 * A plain field that the uploading code writes and reads back; no property shows it.
	 */
	private long totalBytesReadForWholeUpload = 0;
	private double calculatedProgress = 0;
	private String uploadSpeedAndRemainingTime = "";
	/**
	 * Volatile, so a message written on the upload thread is seen by getMessage() on any other
	 * thread, as in failed() and the tests.
	 */
	private volatile String message = "";

	private final DoubleProperty progress = new SimpleDoubleProperty(0);
	private final StringProperty speedAndRemainingTime = new SimpleStringProperty("");
	private final StringProperty messageProperty = new SimpleStringProperty("");

	public FileUpload(String fileNameLocal, String remotePath, long totalFilesSize) {
		this.fileNameLocal = fileNameLocal;
		this.remotePath = remotePath;
		this.totalFilesSize = totalFilesSize;
	}

	public String getFileNameLocal() {
		return fileNameLocal;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public long getTotalFilesSize() {
		return totalFilesSize;
	}

	public long getTotalBytesReadForWholeUpload() {
		return totalBytesReadForWholeUpload;
	}

	public void setTotalBytesReadForWholeUpload(long totalBytesReadForWholeUpload) {
		this.totalBytesReadForWholeUpload = totalBytesReadForWholeUpload;
	}

	public void setCalculatedProgress(double calculatedProgress) {
		this.calculatedProgress = calculatedProgress;
	}

	public void executeUpdateProgress() {
		// Copies the field first, so the posted task shows the value from this call even if a
		// later set happens before the task runs.
		double value = calculatedProgress;
		Platform.runLater(() -> progress.set(value));
	}

	public void setUploadSpeedAndRemainingTime(String uploadSpeedAndRemainingTime) {
		this.uploadSpeedAndRemainingTime = uploadSpeedAndRemainingTime;
	}

	public void executeUpdateUploadSpeedAndRemainingTime() {
		String value = uploadSpeedAndRemainingTime;
		Platform.runLater(() -> speedAndRemainingTime.set(value));
	}

	public String getMessage() {
		return message;
	}

	public void executeUpdateMessage(String message) {
		this.message = message;
		// The field changes at once and the property only when the JavaFX thread runs the task, so
		// getMessage() can be ahead of what the label shows.
		Platform.runLater(() -> messageProperty.set(message));
	}

	public DoubleProperty progressProperty() {
		return progress;
	}

	public StringProperty speedAndRemainingTimeProperty() {
		return speedAndRemainingTime;
	}

	public StringProperty messageProperty() {
		return messageProperty;
	}
}
