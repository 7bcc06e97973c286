package data;

import java.io.Serializable;

/** Class that implements Pipeline URL. It contains the following variables
 *  host name, the file name or path, and the server protocol. 
 */
public class URL implements Serializable {

    static final long serialVersionUID = 1L;
    // -------------------- Variables and Constants--------------------
    private String path;
    private String host;
    private String protocol;
    private int port;
    public static final int DEFAULT_PORT = 8001;
    /** Defines the Pipeline protocol. */
    public static final String PIPELINE_PROTOCOL = "pipeline";

    // -------------------- Constructors and Clone Method --------------------
    /** Constructs URL object.
     */
    public URL() {
        // Fields start as empty strings, not null, because equals, getURL and isLocalhost call
        // methods on them.
        path = "";  
        host = "";  
        protocol = "";  
        port = DEFAULT_PORT;
    }

    /** Constructs a URL object using the URL string.
     *  @param urlString the URL string in the following 
     *      form: protocol  "://" host ":" port "/" string.
     *  @throws InvalidURLException if urlString is malformed
     */
    public URL(String urlString) throws InvalidURLException {
        if (urlString == null) {
            throw new NullPointerException();
        }
        String url = urlString;
        // An empty string yields the same empty state as the no-argument constructor instead of an
        // exception.
        if (urlString.equals("")) {
            path = "";
            host = "";
            protocol = "";
            port = DEFAULT_PORT;
            return;
        }
        // extract the protocol
        int colonIndex = url.indexOf(":");
        if (colonIndex == -1) {
            throw new InvalidURLException("URL did not contain a protocol delimiter (a colon)");
        }
        this.protocol = url.substring(0, colonIndex);
        if ((protocol.equals(""))) {
            throw new InvalidURLException("URL did not contain a valid protocol");
        }
        if (!url.startsWith("//", colonIndex + 1)) {
            throw new InvalidURLException("URL malformed at index " + (colonIndex 
                                        + 1) + ". Expected '//'");
        }
        // sets the index to the first "/"
        int hostSlash = url.indexOf("/", colonIndex + 3);
        // Checks that there is a host name and a file path
        if (hostSlash == colonIndex + 3 || hostSlash == -1 || hostSlash == url.length()) {
            throw new InvalidURLException("URL malformed. Either no hostname, no file slash, or no file path.");
        }
        // sets the host name
        this.host = url.substring(colonIndex + 3, hostSlash);
        // Reset to the default before the host is split, so a URL with no ":port" part always ends
        // up with port 8001.
        port = DEFAULT_PORT;
        String[] hostParts = host.split(":");
        if (hostParts.length == 2) {
            this.host = hostParts[0];
            try {
                this.port = Integer.valueOf(hostParts[1]);
            } 
            catch (NumberFormatException ex) {
                // The NumberFormatException is kept as the cause, so a non-numeric port such as
                // "h:abc" surfaces as InvalidURLException.
                InvalidURLException ivue = new InvalidURLException();
                ivue.initCause(ex);
                throw ivue;
            }
        } 
        else if (hostParts.length == 3) {
            // no port number was specified, so keep the colon
            this.host = hostParts[0] + ":" + hostParts[1];
            port = -1;
        } 
        else if (hostParts.length > 3) {
            // Three or more colons in the host part are rejected.
            throw new InvalidURLException("URL is malformed. The hostname is invalid");
        }
        // Sets full path or file name to File
        this.path = url.substring(hostSlash + 1);
    }

    /**
     * Copies all four fields into a new object; the strings are immutable, so later setter calls
     * on either URL don't affect the other.
     */
    public URL clone() {
        URL clone = new URL();
        clone.host = this.host;
        clone.path = this.path;
        clone.port = this.port;
        clone.protocol = this.protocol;
        return clone;
    }

    // -------------------- Getters and Setters --------------------
    /** Returns the path on the host of the URL. 
     *  @return URL path. Can be either a file or directory. */
    public String getPath() {
        return path;
    }
    
    /** Strips off the last part of the path, after the last "/"
     * or "\" and returns only the path excluding the file.
     */
    public String getPathWithoutFile() {
        if (path == null) {
            return "";
        }
        // Falls back to "\" only when the path has no "/" at all. The separator is kept, so
        // "a/b/c.txt" gives "a/b/" and "c.txt" gives "".
        int index = path.lastIndexOf("/");
        if (index == -1) {
            // file separator might be a "\" instead of "/"
            index = path.lastIndexOf("\\");
            if (index == -1) {
                return "";
            }
        }
        return path.substring(0, index + 1);
    }

    public String getPathWithFile() {
        return path;
    }

    /** Returns just the file name, without the path it may have had. */
    public String getFile() {
        if (path == null || path.equals("")) {
            return "";
        }
        // One trailing separator is stripped first, so "a/b/" gives "b" and "a/b/c.txt" gives
        // "c.txt".
        String mypath = path.trim();
        if(mypath.endsWith("/") || mypath.endsWith("\\")) {
            mypath = mypath.substring(0, mypath.length()-1);
        }
        int index = mypath.lastIndexOf("/");
        if (index == -1) {
            // file separator might be a "\" instead of "/"
            index = mypath.lastIndexOf("\\");
            if (index == -1) {
                return mypath;
            }
        }
        if(index == mypath.length()) {
            return mypath;
        } else {
            return mypath.substring(index + 1);
        }
    }

    /** Return the relative path or file name for this URL.
     * If a full path is used for a local file, then return only the file name.
     * If the path is relative to the local filesystem, then
     * return the full relative path that was specified. 
     */
    public String getFileOrRelativePath() {
        if (path == null || path.equals("")) {
            return "";
        }
        // A leading "/" or a drive letter such as "C:" counts as a full path and only the last
        // segment is returned. "C:\d\x.txt" gives "x.txt", while "sub/x.txt" is returned as is.
        if(path.startsWith("/") || (path.length() > 1 && path.charAt(1) == ':')) {
            // this contains a full path name so just return the file name
            int index = path.lastIndexOf("/");
            if (index == -1) {
                // file separator might be a "\" instead of "/"
                index = path.lastIndexOf("\\");
                if (index == -1) {
                    return path;
                }
            }
            if(index == path.length()) {
                return path;
            } else {
                return path.substring(index + 1);
            }            
        } else {
            return this.path;  
        }
    }
    
    /** Sets the path relative to the host of this server or virtual drive path 
     * on this machine with this URL.
     *  @param path the URL path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /** Returns the host name (IP address) of this URL. 
     * 
     *  @return host name portion of this URL.
     */
    public String getHost() {
        return host;
    }

    /** Returns the host name of this URL plus the port number. If the port number is the default
     * 8001, then just return the host name. */
    public String getHostAndPort() {
        if (port == DEFAULT_PORT) {
            return host;
        }
        return host + ":" + port;
    }

    /** Returns the host name of this URL plus the port number, even if it is the default
     * 8001.
     */
    public String getHostAndPortAlways() {
        return host + ":" + port;
    }

    /** Sets the host name or IP address for this URL. 
     *  
     *  @param host host name or IP address for this URL
     */
    public void setHost(String host) {
        this.host = host;
    }

    /** Returns the protocol (file, ftp etc.) of this URL. 
     *  
     *  @return protocol (file, ftp etc.) of this URL
     */
    public String getProtocol() {
        return this.protocol;
    }

    /** Sets the protocol (file, ftp etc.) of this URL. 
     *  
     *  @param protocol the protocol (file, ftp etc.)
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** Returns the port number of this URL */
    public int getPort() {
        return port;
    }

    /** Sets the port number of this URL */
    public void setPort(int port) {
        this.port = port;
    }

    /** Returns the concatenated strings of host, file/path, and protocol of
     *  this URL object. If the port number is the default one of 8001, then exclude
     *  it when returning this URL. Otherwise include it.
     *  
     *  @return the concatenated strings of host, file/path, protocol, and port
     *    if the port number is not 8001.
     */
    public String getURL() {
        if (port == DEFAULT_PORT) {
            return protocol + "://" + host + "/" + path;            
        }
        else {
            return protocol + "://" + host + ":" + port + "/" + path;
        }
    }

    // -------------------- General Methods Methods --------------------
    /** Determines whether the string is a valid URL. */
    public static boolean isValidURL(String urlString) {
        try {
            new URL(urlString);
            return true;
        }
        catch (InvalidURLException ex) {
            return false;
        }
    }

    /** Determines whether the URL is a valid pipeline URL. */
    public static boolean isValidPipelineURL(String urlString) {
        try {
            URL url = new URL(urlString);
            if (!url.getProtocol().equalsIgnoreCase(PIPELINE_PROTOCOL)) {
                return false;
            }
        }
        catch (InvalidURLException ex) {
            return false;
        }
        return true;
    }

    /** Converts the string to a URL if it is formatted properly
     * and returns the URL object. Returned null if it is
     * not formatted properly.
     * @param candidateURLString String
     * @return URL
     */
    public static URL makeURL(String candidateURLString) {
        try {
            return new URL(candidateURLString);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Converts the string to a URL if it is formatted properly
     * and returns the URL object. If it is not formatted properly,
     * return a URL under the assumption that the path passed in
     * was a relative path (only path set). */
    public static URL makeURLString(String candidateURLString) {
        try {
            return new URL(candidateURLString);
        }
        catch (Exception ex) {
            // On any parse failure, the whole input string becomes the path; host and protocol
            // stay empty and port stays 8001.
            URL url = new URL();
            url.path = candidateURLString;
            return url;
        }
    }

    /** Converts the string to a pipeline URL if it is formatted properly
     * and returns the URL object. Returned null if it is
     * not formatted properly.
     * @param candidateURLString String
     * @return URL
     */
    public static URL makePipelineURL(String candidateURLString) {
        try {
            URL url = new URL(candidateURLString);
            if (url.getProtocol().equalsIgnoreCase(PIPELINE_PROTOCOL)) {
                return url;
            }
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Determine if this URL is for communicating with a pipeline server. */
    public boolean isPipelineURL() {
        return (protocol.equalsIgnoreCase(PIPELINE_PROTOCOL));
    }

    /** Returns the path from the URL. If the URL is malformed, it returns null. */
    public static String getPath(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        }
        catch (InvalidURLException ex) {
            // throw the exception away.
        }
        if (url != null) {
            return url.getPath();
        }
        return null;
    }

    /** Returns the URL as a string.
     * @return URL
     */
    public String toString() {
        return getURL();
    }

    /** Determines equality between two URLobjects. */
    public boolean equals(Object obj) {
        if (this == obj) // same identity
        {
            return true;
        }
        // Requires an exact class match, so an instance of a subclass is never equal to a plain
        // URL.
        if (obj != null && obj.getClass() == getClass()) {
            URL urlObj = (URL) obj;
            return port == urlObj.getPort()
                   && host.equals(urlObj.getHost())
                   && path.equals(urlObj.getPath())
                   && protocol.equals(urlObj.getProtocol());
        }
        return false;
    }

    /** Returns a suitable code to be used in compares. */
    public int hashCode() {
        // Uses the same four fields that equals compares, so equal URLs produce the same string
        // and the same hash.
        return getURL().hashCode();
    }

    /** Determines if the host server is the local host (127.0.0.1). */
    public boolean isLocalhost() {
        // The "$client" marker held in CLIENT is treated the same as a loopback host.
        if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals(CLIENT)) {
            return true;
        }
        return false;
    }
    public static String CLIENT = "$client";
}
