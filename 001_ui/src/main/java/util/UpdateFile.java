package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pipeline.Constants;

/**
 * An update package to download: where it is on the update server, where it is kept while it is
 * downloaded, its size and MD5 checksum, and the version and build it installs.
 */
public class UpdateFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String remoteURL;
    private final String md5;
    private final String localTempPath;
    private String version = "";
    private int build;
    private int sizeBytes;

    /**
     * @param remoteURL where the file is downloaded from
     * @param md5 hex MD5 checksum of the file, or "" when none is published
     */
    public UpdateFile(String remoteURL, String md5) {
        this.remoteURL = remoteURL;
        this.md5 = md5 == null ? "" : md5.trim().toLowerCase();
        String name = remoteURL.substring(remoteURL.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "pipelineUpdate";
        }
        this.localTempPath = Constants.pipelineHome() + name;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public String getLocalTempPath() {
        return localTempPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public void setSizeBytes(int sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    /**
     * @return true if the downloaded file exists and its MD5 checksum is the published one; with
     *         no published checksum, true if the file exists and has the expected size (when known)
     */
    public boolean tempFileMd5Verify() {
        File file = new File(localTempPath);
        if (!file.isFile()) {
            return false;
        }
        if (md5.length() == 0) {
            return sizeBytes <= 0 || file.length() == sizeBytes;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(md5);
        } catch (IOException | NoSuchAlgorithmException ex) {
            return false;
        }
    }
}
