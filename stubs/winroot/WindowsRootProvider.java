/*
 * Maps the key store type Windows-ROOT to Store. Store's load ignores its stream and password
 * arguments and copies each certificate of the configured PKCS12 file into an in-memory store as a
 * certificate entry. After that, every alias counts as a certificate entry, no entry has a key,
 * chain or creation date, and every write throws.
 */
package winroot;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows root certificate store, which only a Windows JRE offers: a security
 * provider with the key store type "Windows-ROOT". Its load(null, null) reads the certificates of
 * the PKCS12 file named by the system property windows.root.store (password in
 * windows.root.storePassword, "changeit" by default). It is registered from outside the program:
 * -Djava.security.properties=stubs/windows-root.security, or Security.addProvider.
 */
public final class WindowsRootProvider extends Provider {

	public WindowsRootProvider() {
		super("WindowsRootStandIn", "1.0", "Windows-ROOT key store stand-in");
		put("KeyStore.Windows-ROOT", Store.class.getName());
	}

	/** The certificates of the file, as trusted certificate entries */
	public static final class Store extends KeyStoreSpi {

		private KeyStore certificates;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			try {
				char[] secret = System.getProperty("windows.root.storePassword", "changeit").toCharArray();
				KeyStore file = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(System.getProperty("windows.root.store"))) {
					file.load(in, secret);
				}
				certificates = KeyStore.getInstance("PKCS12");
				certificates.load(null, null);
				for (String alias : Collections.list(file.aliases()))
					certificates.setCertificateEntry(alias, file.getCertificate(alias));
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return certificates.aliases();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return Collections.list(engineAliases()).contains(alias);
		}

		@Override
		public int engineSize() {
			return Collections.list(engineAliases()).size();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return false;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			try {
				return certificates.getCertificate(alias);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			try {
				return certificates.getCertificateAlias(cert);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("read-only");
		}
	}
}
