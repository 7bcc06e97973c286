package network.net;

import java.security.Security;

/**
 * The sockets enable only the cipher suites of NetworkConstants.sslCipherSuite, an anonymous
 * suite that newer Java runtimes list in jdk.tls.disabledAlgorithms. This takes the names those
 * suites need ("anon") out of that property, so the sockets of this program can use them. It
 * must run before the first SSL socket is made, since the runtime reads the property once.
 */
public final class CipherSuiteSetup {

    private static final String DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms";
    private static boolean done = false;

    private CipherSuiteSetup() {
    }

    public static synchronized void enableSocketCipherSuites() {
        if (done) {
            return;
        }
        done = true;
        String disabled = Security.getProperty(DISABLED_ALGORITHMS);
        if (disabled == null) {
            return;
        }
        boolean anonymous = false;
        for (String suite : NetworkConstants.sslCipherSuite) {
            if (suite.contains("_anon_")) {
                anonymous = true;
            }
        }
        if (!anonymous) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String entry : disabled.split(",")) {
            String e = entry.trim();
            if (e.length() == 0 || e.equalsIgnoreCase("anon")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e);
        }
        Security.setProperty(DISABLED_ALGORITHMS, sb.toString());
    }
}
