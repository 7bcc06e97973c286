/*
 * Serializes a certificate and seals it with AES-GCM under this instance's key, putting a fresh
 * random nonce in front; decrypt splits that layout, has the cipher verify the tag, and only then
 * deserializes the object.
 */
package security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts the certificates the server issues and reads back those that connections present.
 * AES-GCM with the key of this manager: a certificate that was altered, or made with another
 * key, fails to decrypt.
 */
public class CertificateManager {

    /**
     * Nonce size in bytes; 12 is the length GCM uses directly, and the tag is 128 bits, or 16
     * bytes.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public CertificateManager(SecretKey key) {
        this.key = key;
    }

    public EncryptedCertificate encrypt(PipelineCertificate certificate) throws InvalidKeyException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(certificate);
            // Closing flushes the object stream, so toByteArray then holds the whole serialized
            // form.
            out.close();

            byte[] iv = new byte[IV_LENGTH];
            // A new random nonce for each call, because GCM must never reuse a nonce with the same
            // key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(bytes.toByteArray());

            // The layout is nonce then ciphertext with the tag at its end, so n serialized bytes
            // become 12 + n + 16 bytes.
            return new EncryptedCertificate(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (InvalidKeyException ex) {
            // InvalidKeyException is itself a GeneralSecurityException, so it is rethrown here as
            // it is before the next catch would wrap it.
            throw ex;
        } catch (GeneralSecurityException | IOException ex) {
            InvalidKeyException ike = new InvalidKeyException("Unable to encrypt the certificate");
            ike.initCause(ex);
            throw ike;
        }
    }

    /**
     * @throws GeneralSecurityException when the certificate was not made with this manager's key
     */
    public PipelineCertificate decrypt(EncryptedCertificate encrypted) throws GeneralSecurityException, IOException {
        byte[] data = encrypted.getData();
        // Data no longer than the nonce holds no ciphertext at all.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Certificate too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal throws AEADBadTagException, a GeneralSecurityException, when the bytes were
        // altered or sealed with another key, so readObject below only sees data that passed the
        // tag check.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain));
        try {
            return (PipelineCertificate) in.readObject();
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new GeneralSecurityException("Not a certificate", ex);
        }
    }
}
