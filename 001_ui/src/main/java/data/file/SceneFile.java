/*
 * Rewrites file references inside a scene file so that a scene copied from a source machine points
 * at local copies of the files it uses. getRefFromScene reads the destination scene file and scans
 * each line for a filename="..." attribute. For each one it maps a pipeline URL on the source host
 * to a local pipeline URL on the destination host, picking a local name that does not clash. The
 * result is cached in the instance. replaceRemoteRef then rewrites the scene file line by line,
 * looking up each reference in that same map, so getRefFromScene has to run first.
 */
package data.file;

import data.URL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import util.NativeCalls;

public class SceneFile {

    public static final String EXTENSION = ".scene";
    private URL srcSceneURL;
    private URL destSceneURL;
    /**
     * Keys are pipeline URLs on the source host and values are pipeline URLs on the destination
     * host; getRefFromScene fills it and replaceRemoteRef reads it.
     */
    private Map<URL, URL> referenceFiles;
    /**
     * Set only after a complete scan, so later calls return the cached map without rereading the
     * file.
     */
    private boolean refResovled;

    /**
     * @param srcSceneURL the scene file's URL on the source machine
     * @param destSceneURL the scene file's URL at the destination
     */
    public SceneFile(URL srcSceneURL, URL destSceneURL) {
        this.srcSceneURL = srcSceneURL;
        this.destSceneURL = destSceneURL;
        this.referenceFiles = new HashMap<URL, URL>();
    }

    public URL getSourceSceneURL() {
        return this.srcSceneURL;
    }

    public URL getDestinationSceneURL() {
        return this.destSceneURL;
    }

    /**
     * Collects the files referenced by the destination scene file; each key is
     * the remote file URL, the value is the local pipeline URL. Local names
     * that clash with existing files get a numeric suffix. This does not
     * download the reference files nor change the scene file; use the
     * key-value set to download the reference files to the destination
     * directory, then use replaceRemoteRef to update the scene file.
     *
     * @return a map of source/destination reference files, or null if the
     * scene file cannot be read
     */
    public Map<URL, URL> getRefFromScene() {
        File sceneFile = new File(this.destSceneURL.getPath());
        // These checks come before the cache check, so a scene file that has since vanished yields
        // null even after an earlier successful scan.
        if (!sceneFile.exists() || !sceneFile.canRead() || !sceneFile.getPath().endsWith(EXTENSION)) {
            return null;
        }
        if (this.refResovled) {
            return this.referenceFiles;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(sceneFile));
            String str;
            // Holds the local paths already assigned in this scan, so two references with the same
            // file name get distinct local names even though neither file exists yet.
            Set<String> localpaths = new HashSet<String>();
            while ((str = in.readLine()) != null) {
                if (str.contains("filename=\"")) {
                    int starti = str.indexOf("filename=\"") + "filename=\"".length();//path start
                    int endi = str.lastIndexOf("\"");
                    // The path is taken from just after the first filename=" up to the last double
                    // quote on the line.
                    if (endi > starti && starti > 0) {
                        String wholePath = str.substring(starti, endi);
                        String remotepath = "";
                        // A value with a colon is parsed as a URL and only its path part is kept,
                        // with a leading slash added if needed; anything else is used as a plain
                        // path.
                        if (wholePath.contains(":")) {
                            URL url = URL.makeURL(wholePath);
                            if (url.getPath() != null && url.getPath().length() > 0) {
                                if (!url.getPath().startsWith("/")) {
                                    remotepath = "/" + url.getPath();
                                } else {
                                    remotepath = url.getPath();
                                }
                            }
                        } else {
                            remotepath = wholePath;
                        }
                        //a remote URL: pipeline://HostandPort/XXXXXX
                        URL src = URL.makeURL("pipeline://" + this.srcSceneURL.getHostAndPort() + "/" + remotepath);
                        //local path
                        String filename = remotepath.substring(remotepath.lastIndexOf("/") + 1);
                        String dotextension = "";
                        if (filename.contains(".")) {
                            dotextension = filename.substring(filename.lastIndexOf("."));
                        }
                        String filepath = this.destSceneURL.getPathWithoutFile() + filename;
                        File f = new File(filepath);
                        int counter = 1;
                        // Trace: if mesh.obj exists, counter 1 gives mesh-1.obj; if that also
                        // exists, the path before the dot ends in "-1", so it is cut at the last
                        // "-" and becomes mesh-2.obj. Names without a dot follow the same pattern:
                        // mesh, mesh-1, mesh-2.
                        while (f.exists() || localpaths.contains(f.getPath())) {//conflict with existing file, rename it
                            String newname = "";
                            if (f.getName().contains(".")) {
                                int j = counter - 1;
                                if (f.getPath().substring(0, f.getPath().lastIndexOf(".")).endsWith("-" + j)) {
                                    newname = f.getPath().substring(0, f.getPath().lastIndexOf("-")) + "-" + counter + dotextension;
                                } else {
                                    newname = f.getPath().substring(0, f.getPath().lastIndexOf(".")) + "-" + counter + dotextension;
                                }
                            } else {
                                int j = counter - 1;
                                if (f.getPath().endsWith("-" + j)) {
                                    newname = f.getPath().substring(0, f.getPath().lastIndexOf("-")) + "-" + counter;
                                } else {
                                    newname = f.getPath() + "-" + counter;
                                }
                            }
                            f = new File(newname);
                            counter++;
                        }

                        localpaths.add(f.getPath());
                        // The destination URL uses the destination host and the possibly renamed
                        // local path.
                        URL dest = URL.makeURL("pipeline://" + this.destSceneURL.getHostAndPort() + "/" + f.getPath());
                        this.referenceFiles.put(src, dest);
                    }
                }
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failed read drops any partial entries, and refResovled stays false so the next
            // call scans again.
            this.referenceFiles.clear();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        this.refResovled = true;
        return this.referenceFiles;
    }

    /**
     * Replace the remote URL/path string with the local path in the
     * destination scene file.
     */
    public void replaceRemoteRef() {
        // The temporary copy sits in the scene's own directory and is named after the current time
        // in milliseconds.
        String tempScene = this.destSceneURL.getPathWithoutFile() + System.currentTimeMillis() + EXTENSION;
        File tempSceneFile = new File(tempScene);
        File sceneFile = new File(this.destSceneURL.getPath());
        BufferedReader in = null;
        BufferedWriter out = null;
        String str;

        try {
            // The original is copied aside and deleted, then recreated by the writer below, while
            // the lines are read back from the temporary copy.
            NativeCalls.copyFile(sceneFile, tempSceneFile);
            sceneFile.delete();
            sceneFile = new File(this.destSceneURL.getPath());
            in = new BufferedReader(new FileReader(tempSceneFile));
            out = new BufferedWriter(new FileWriter(sceneFile));
            while ((str = in.readLine()) != null) {
                if (str.contains("filename=\"")) {
                    int starti = str.indexOf("filename=\"") + "filename=\"".length();//path start
                    int endi = str.lastIndexOf("\"");
                    if (endi > starti && starti > 0) {
                        String wholePath = str.substring(starti, endi);
                        String remotepath = "";
                        if (wholePath.contains(":")) {
                            URL url = URL.makeURL(wholePath);
                            if (url.getPath() != null && url.getPath().length() > 0) {
                                if (!url.getPath().startsWith("/")) {
                                    remotepath = "/" + url.getPath();
                                } else {
                                    remotepath = url.getPath();
                                }
                            }
                        } else {
                            remotepath = wholePath;
                        }

                        // The key is built exactly as in getRefFromScene, so the lookup only finds
                        // entries that getRefFromScene added.
                        URL src = URL.makeURL("pipeline://" + this.srcSceneURL.getHostAndPort() + "/" + remotepath);
                        URL dest = this.referenceFiles.get(src);
                        // Every occurrence of the remote path on the line is replaced with the
                        // local path.
                        str = str.replace(wholePath, dest.getPath());
                    }
                }
                // Lines are always ended with "\n", whatever line endings the file had.
                out.write(str + "\n");
            }

            out.close();
            in.close();
            // The temporary copy is removed only when the whole rewrite succeeds; after an
            // IOException it stays in the directory.
            tempSceneFile.delete();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
