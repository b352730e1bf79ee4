/*
 * A plain mutable holder with a getter and setter for each of its six fields, all starting at
 * zero. It has no logic of its own, so what each value means and when it is reset is decided
 * entirely by the code that sets it.
 */
package transfer;

/**
 * The state that updateProgress carries from one progress event of an upload to the next.
 */
public class ProgressObject {

	private int cursor = 0;
	private long totalBytesRead = 0;
	private long bytesReadForSpeedCalculationCycle = 0;
	private long current = 0;
	private long currentUpdated = 0;
	/**
	 * A double, so a fractional rate survives from one event to the next.
	 */
	private double speed = 0;

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public long getTotalBytesRead() {
		return totalBytesRead;
	}

	public void setTotalBytesRead(long totalBytesRead) {
		this.totalBytesRead = totalBytesRead;
	}

	public long getBytesReadForSpeedCalculationCycle() {
		return bytesReadForSpeedCalculationCycle;
	}

	public void setBytesReadForSpeedCalculationCycle(long bytesReadForSpeedCalculationCycle) {
		this.bytesReadForSpeedCalculationCycle = bytesReadForSpeedCalculationCycle;
	}

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public long getCurrentUpdated() {
		return currentUpdated;
	}

	public void setCurrentUpdated(long currentUpdated) {
		this.currentUpdated = currentUpdated;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
