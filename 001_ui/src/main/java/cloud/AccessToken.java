/*
 * Holds one linked cloud account's credentials, which are a key and secret pair, a single token,
 * or both, tagged with the vendor they belong to. Constructors that are not given a credential set
 * it to an empty string, and the class is Serializable so the whole object can be stored or sent.
 */
package cloud;

import cloud.com.dropbox.client2.session.AccessTokenPair;

import java.io.Serializable;

public class AccessToken implements Serializable
{
    static final long serialVersionUID = 1;

    public CloudStorage.Vendor vendor;
    public String accessKey;
    public String accessSecret;
    public String accessToken;

    public AccessToken(String accessKey, String accessSecret, String token, String vendorString)
    {
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.accessToken = token;
        // The vendor string is matched case-insensitively, and anything other than AMAZON or BOX
        // becomes DROPBOX.
        this.vendor = CloudStorage.Vendor.fromSimipleString(vendorString);
    }

    public AccessToken(String accessKey, String accessSecret, String token, CloudStorage.Vendor vendor)
    {
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.accessToken = token;
        this.vendor = vendor;
    }

    /**
     * A Dropbox key/secret pair has no single token, so accessToken is left empty.
     */
    public AccessToken(AccessTokenPair token)
    {
        this.accessKey = token.key;
        this.accessSecret = token.secret;
        this.accessToken = "";
        this.vendor = CloudStorage.Vendor.DROPBOX;
    }

    public AccessToken(String accessKey, String accessSecret, CloudStorage.Vendor vendor)
    {
        this.accessKey =accessKey;
        this.accessSecret =accessSecret;
        this.accessToken = "";
        this.vendor = vendor;
    }

    public AccessToken(String token, CloudStorage.Vendor vendor)
    {
        this.accessKey = "";
        this.accessSecret = "";
        this.accessToken = token;
        this.vendor = vendor;
    }
}
