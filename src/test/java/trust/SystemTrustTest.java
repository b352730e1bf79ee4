package trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.nio.file.Path;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import slideserver.SlideServer;
import winroot.WindowsRootProvider;

class SystemTrustTest {

	/** The answer of an HTTPS slide stand-in server that shows the certificate of the keystore */
	static int isLite(String keystore) throws Exception {
		System.setProperty("slideserver.keystore", "src/test/resources/" + keystore);
		SlideServer server = new SlideServer(0, Path.of("."), "admin", "secret", false, "1", true);
		System.clearProperty("slideserver.keystore");
		try {
			return ((HttpsURLConnection) new URL("https://localhost:" + server.port() + "/api/json/IsLite").openConnection()).getResponseCode();
		} finally {
			server.stop();
		}
	}

	@Test
	void certificatesOfTheWindowsRootStoreAreTrustedOnceEnabled() throws Exception {
		Security.addProvider(new WindowsRootProvider());
		System.setProperty("windows.root.store", "src/test/resources/trusted.p12");
		assertThrows(SSLHandshakeException.class, () -> isLite("trusted.p12"));

		SystemTrust.enable();

		assertEquals(200, isLite("trusted.p12"));
		// A certificate missing from the store still fails after enabling.
		assertThrows(SSLHandshakeException.class, () -> isLite("stranger.p12"));
	}
}
