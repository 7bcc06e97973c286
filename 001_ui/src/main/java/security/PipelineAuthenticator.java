package security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.Crypt;

import pipeline.Constants;

/**
 * Checks the user name and password a client logs in with against the server's password file.
 * The file has the layout of /etc/shadow: one account a line, "user:hash[:...]", where hash is a
 * crypt(3) hash of the MD5 ($1$), SHA-256 ($5$) or SHA-512 ($6$) kind, as `openssl passwd -6`
 * makes. Its location is the system property pipeline.passwordFile, by default the file passwd
 * in the pipeline home directory; a server that may read /etc/shadow can be pointed at it.
 */
public class PipelineAuthenticator {

    public static final String PASSWORD_FILE_PROPERTY = "pipeline.passwordFile";

    private static final Logger logger = Logger.getLogger(PipelineAuthenticator.class.getName());

    private static File getPasswordFile() {
        String location = System.getProperty(PASSWORD_FILE_PROPERTY);
        if (location == null || location.trim().length() == 0) {
            location = Constants.pipelineHome() + "passwd";
        }
        return new File(location.trim());
    }

    /**
     * @return true only if the file holds the user and the password matches its hash
     */
    public static boolean authenticate(String username, String password) {
        if (username == null || password == null || username.length() == 0) {
            return false;
        }
        File file = getPasswordFile();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split(":", -1);
                if (fields.length < 2 || !fields[0].equals(username)) {
                    continue;
                }
                return matches(password, fields[1]);
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to read the password file " + file, ex);
        }
        return false;
    }

    private static boolean matches(String password, String hash) {
        if (!(hash.startsWith("$1$") || hash.startsWith("$5$") || hash.startsWith("$6$"))) {
            // locked accounts ("!", "*") and hash kinds that can not be checked here
            return false;
        }
        try {
            String computed = Crypt.crypt(password.getBytes(StandardCharsets.UTF_8), hash);
            return MessageDigest.isEqual(computed.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
