package security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * The one CertificateManager of the process. Its key is made when the process starts, so the
 * certificates it issues are good until the server stops.
 */
public class CertificateManagerFactory {

    private static CertificateManager certificateManager;

    public static synchronized CertificateManager getCertificateManager() {
        if (certificateManager == null) {
            try {
                KeyGenerator kg = KeyGenerator.getInstance("AES");
                kg.init(128);
                certificateManager = new CertificateManager(kg.generateKey());
            } catch (NoSuchAlgorithmException ex) {
                throw new IllegalStateException("AES is not available", ex);
            }
        }
        return certificateManager;
    }
}
