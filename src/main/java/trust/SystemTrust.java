/*
 * Makes every later TLS connection in the process accept a server or client certificate chain that
 * either the JVM's default trust store or the Windows root certificate store accepts. enable()
 * builds one X509 trust manager from each source and wraps both in a combined manager. It then
 * installs an SSLContext holding that manager as the default for both SSLContext and
 * HttpsURLConnection. It should be called before connections are opened, since HttpsURLConnection
 * objects that already exist keep their earlier socket factory.
 */
package trust;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SystemTrust {

    public static void enable() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("Windows-ROOT");
        // Null stream and password make the Windows-ROOT keystore read the operating system's
        // store rather than a file; where that keystore type is absent, getInstance above already
        // throws.
        keyStore.load(null, null);
        TrustManagerFactory winFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        winFactory.init(keyStore);
        // get() throws NoSuchElementException if the factory yields no X509TrustManager, so
        // enable() then fails before changing any default.
        X509TrustManager winTm = (X509TrustManager) Arrays.stream(winFactory.getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .findFirst()
                .get();

        TrustManagerFactory defFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory fall back to the JVM's default trust material.
        defFactory.init((KeyStore) null);
        X509TrustManager defTm = (X509TrustManager) Arrays.stream(defFactory.getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .findFirst()
                .get();

        X509TrustManager combinedTm = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                try {
                    defTm.checkClientTrusted(certificates, authType);
                } catch (CertificateException e) {
                    // Runs only after the JVM default rejects the chain; if the Windows store
                    // rejects it too, its exception reaches the caller and the first one is
                    // dropped.
                    winTm.checkClientTrusted(certificates, authType);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                try {
                    defTm.checkServerTrusted(certificates, authType);
                } catch (CertificateException e) {
                    winTm.checkServerTrusted(certificates, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] defIssuers = defTm.getAcceptedIssuers();
                X509Certificate[] winIssuers = winTm.getAcceptedIssuers();

                // Both issuer lists are concatenated without removing duplicates, so a CA present
                // in both stores appears twice.
                X509Certificate[] certificates = new X509Certificate[defIssuers.length + winIssuers.length];
                System.arraycopy(defIssuers, 0, certificates, 0, defIssuers.length);
                System.arraycopy(winIssuers, 0, certificates, defIssuers.length, winIssuers.length);

                return certificates;
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{combinedTm}, null);

        // Both defaults are replaced, covering code that asks SSLContext for its default and code
        // that opens HttpsURLConnection.
        SSLContext.setDefault(sslContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

}
