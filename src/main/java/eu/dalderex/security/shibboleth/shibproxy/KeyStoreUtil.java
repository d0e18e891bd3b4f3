package eu.dalderex.security.shibboleth.shibproxy;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Key store utility methods.
 */
public class KeyStoreUtil {

	/** Logger */
	private static final Log logger = LogFactory.getLog(KeyStoreUtil.class);

	/**
	 * Create key keystore from file, optional with password.
	 *
	 * @param file the Keystore file
	 * @param password the Keystore password, none if null
	 * @param type the Keystore type, default type if null
	 * @return the Keystore, null on errors
	 */
	public static KeyStore createKeyStore(String file, String password, String type) {
		KeyStore keyStore = null;
		// Any failure, such as an unknown type, a missing file or a wrong password, is logged as a
		// warning and returns null, so callers must check for null.
		try {
			// get key store instance
			if (type == null) {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			} else {
				keyStore = KeyStore.getInstance(type);
			}

			// load the keys from file (default to no password)
			try (FileInputStream in = new FileInputStream(file)) {
				if (password == null) {
					// A null password loads the keystore without checking its integrity.
					keyStore.load(in, null);
				} else {
					keyStore.load(in, password.toCharArray());
				}
			}
		} catch (Exception e) {
			String message = new StringBuilder("Error creating Keystore ").append(file)
					.append("(").append(type).append("): ").append(e.getMessage())
					.append("(").append(e.getClass().getName()).append(")").toString();
			LogUtils.warn(logger, message);
			keyStore = null;
		}
		return keyStore;
	}
}
