/*
 * Holds a one-element public array of cipher suite names.
 */
package network.net;

public class NetworkConstants {

    public static final String[] sslCipherSuite = {
        "TLS_DH_anon_WITH_AES_128_CBC_SHA"
    };
}
