package utilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	public static final String sep = File.separator;

	/**
	 * Formats a speed given in bytes per millisecond, which is shown as KB/s
	 */
	public static String getSpeedFormat(double speed) {
		return String.format("%.2f KB/s", speed);
	}

	/**
	 * Formats a number of seconds as hh:mm:ss
	 */
	public static String timeConversion(int seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	/**
	 * Returns true when the address in the system property transfer.connectivityUrl answers at all
	 */
	public static boolean isConnectedToInternet() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("transfer.connectivityUrl", "https://www.example.com/")).openConnection();
			conn.setConnectTimeout(1500);
			conn.setReadTimeout(1500);
			conn.getResponseCode();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
