package security;

import java.io.Serializable;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PipelineCertificate as the CertificateManager encrypted it; only the server that made it can
 * read it. It travels as &lt;encryptedCertificate&gt;BASE64&lt;/encryptedCertificate&gt;.
 */
public class EncryptedCertificate implements Serializable {

    static final long serialVersionUID = 1L;

    private static final String TAG = "encryptedCertificate";
    private static final Pattern XML = Pattern.compile("<" + TAG + ">\\s*([A-Za-z0-9+/=]*)\\s*</" + TAG + ">");

    private final byte[] data;

    public EncryptedCertificate(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public String toXML() {
        return "<" + TAG + ">" + Base64.getEncoder().encodeToString(data) + "</" + TAG + ">";
    }

    /**
     * @throws IllegalArgumentException when the text is not an encrypted certificate
     */
    public static EncryptedCertificate fromXML(String xml) {
        Matcher m = XML.matcher(xml == null ? "" : xml.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an encrypted certificate");
        }
        return new EncryptedCertificate(Base64.getDecoder().decode(m.group(1)));
    }
}
