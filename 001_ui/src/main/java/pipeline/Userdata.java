/*
 * Keeps one in-memory copy of the user's saved state for the whole process and mirrors it to an
 * XML file. getUserdata builds the single instance on first use, and its constructor loads the
 * file. Each mutator of saved state ends with flushToDisk, which rebuilds the whole document from
 * the in-memory lists and maps and rewrites the file. Every method that touches these collections
 * except getUtilPath is synchronized, so the collections and flushes don't interleave across
 * threads. Server-keyed maps use addresses with a default port added, so "host" and "host:" plus
 * the default port share one entry. The Box file, the downloaded update and the icons stay in
 * memory only.
 */
package pipeline;

import cloud.CloudStorage.Vendor;
import data.Executable;
import data.Package;
import data.PreferencesConstants;
import data.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.UIManager;

import network.ConnectionInfo;
import network.net.FileCheck;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Serializer;

import util.UpdateFile;

/**
 * What the program remembers for its user between runs, kept in userdata.xml in the pipeline
 * home directory: saved server connections (with the passwords the
 * user asked to remember), recent files, window geometry and other named values, the packages and
 * executables a server has installed, the user's environment variables, and the last places
 * browsed.
 */
public class Userdata implements AbstractUserdata {

    private static final Logger logger = Logger.getLogger(Userdata.class.getName());

    /**
     * The single instance, created by the first getUserdata call and guarded by the class lock of
     * that static synchronized method.
     */
    private static Userdata userdata;

    /**
     * Utilities of the "Pipeline Utilities" package that getUtilPath finds.
     */
    public static final byte UTIL_THUMBNAIL_GENERATOR = 1;
    public static final byte UTIL_CLOUD_STORAGE = 2;
    public static final byte UTIL_SMARTLINE = 3;

    private final File file;
    private final List<ConnectionInfo> connections = new LinkedList<ConnectionInfo>();
    private final List<String> recentFiles = new LinkedList<String>();
    private final Map<String, String> data = new LinkedHashMap<String, String>();
    private final Map<String, String> environmentVariables = new LinkedHashMap<String, String>();
    /**
     * Keyed by address after withPort, so "localhost" is stored as "localhost:" followed by
     * URL.DEFAULT_PORT; flushToDisk writes these keys and readFromDisk reads them back as written.
     */
    private final Map<String, List<Package>> packages = new HashMap<String, List<Package>>();
    private final Map<String, List<Executable>> executables = new HashMap<String, List<Executable>>();
    /**
     * Never written to disk, and not cleared by reloadUserdataFromDisk.
     */
    private final Map<String, Icon> knownFileTypeIcons = new HashMap<String, Icon>();
    /**
     * This field and the next are kept for this run only; flushToDisk writes neither.
     */
    private FileCheck lastAccessedBoxFile;
    private UpdateFile downloadUpdateFile;

    private Userdata(File file) {
        this.file = file;
        // When the file does not exist yet, every collection stays empty until the first change is
        // flushed.
        readFromDisk();
    }

    public static synchronized Userdata getUserdata() {
        if (userdata == null) {
            userdata = new Userdata(new File(Constants.pipelineHome(), "userdata.xml"));
        }
        return userdata;
    }

    // < Connections >

    @Override
    public synchronized List<ConnectionInfo> getConnections() {
        // A copy, so callers can iterate while another thread changes the saved list.
        return new LinkedList<ConnectionInfo>(connections);
    }

    public synchronized void setConnections(List<ConnectionInfo> list) {
        connections.clear();
        connections.addAll(list);
        flushToDisk();
    }

    public synchronized void addConnection(ConnectionInfo ci) {
        connections.add(ci);
        flushToDisk();
    }

    /**
     * The saved connection to the address ("host" or "host:port") for the user; null when none.
     */
    public synchronized ConnectionInfo getConnection(String address, String username) {
        for (ConnectionInfo ci : connections) {
            // The address is matched ignoring case and with the default port added, but the
            // username must match exactly, case included.
            if (sameAddress(ci.address, address) && ci.username != null && ci.username.equals(username)) {
                return ci;
            }
        }
        return null;
    }

    public synchronized boolean connectionExists(String address, String username) {
        return getConnection(address, username) != null;
    }

    /**
     * Keeps the password of the connection from now on (the saved connection of that address and
     * user, or the connection itself when it was saved).
     */
    public synchronized void rememberConnectionPassword(ConnectionInfo ci) {
        // contains relies on ConnectionInfo's equals; when ci is not in the list, the saved entry
        // with its address and username takes the password instead.
        ConnectionInfo saved = connections.contains(ci) ? ci : getConnection(ci.address, ci.username);
        if (saved != null) {
            saved.password = ci.password;
            // The flag follows the password, so an empty password clears it and flushToDisk then
            // writes no password attribute.
            saved.hasPassword = ci.password != null && ci.password.length() > 0;
            flushToDisk();
        }
    }

    public synchronized void forgetPassword(String address, String username) {
        ConnectionInfo ci = getConnection(address, username);
        if (ci != null) {
            // Set to empty rather than null; flushToDisk treats both as no password and omits the
            // attribute.
            ci.password = "";
            ci.hasPassword = false;
            flushToDisk();
        }
    }

    public synchronized void updateConnectionInfoUsername(ConnectionInfo ci, String username) {
        // ci is changed whether or not it is in the saved list; only saved connections reach the
        // file.
        ci.username = username;
        flushToDisk();
    }

    /**
     * Sets, per server address, whether usage statistics are sent to it.
     */
    public synchronized void updateConnectionInfoSendUsageStats(Map<String, Boolean> sendByAddress) {
        // Each connection takes the value of every key whose address matches, so if two keys match
        // one connection, the one iterated last wins.
        for (ConnectionInfo ci : connections) {
            for (Map.Entry<String, Boolean> e : sendByAddress.entrySet()) {
                if (sameAddress(ci.address, e.getKey())) {
                    ci.sendUsageStats = e.getValue();
                }
            }
        }
        flushToDisk();
    }

    /**
     * Saves the connections after they were changed in place.
     */
    public synchronized void updateConnection() {
        flushToDisk();
    }

    private static boolean sameAddress(String a, String b) {
        // A null address never matches, so a connection saved without an address is never found by
        // getConnection.
        if (a == null || b == null) {
            return false;
        }
        return withPort(a).equalsIgnoreCase(withPort(b));
    }

    private static String withPort(String address) {
        // For example "myhost" becomes "myhost:" plus the default port, while "myhost:8001" is
        // left as it is.
        return address.contains(":") ? address : address + ":" + URL.DEFAULT_PORT;
    }

    // </ Connections >

    // < Named values, recent files >

    public synchronized String getData(String key) {
        return data.get(key);
    }

    public synchronized void setData(String key, String value) {
        // A null value deletes the key, so a later getData returns null for it.
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
        flushToDisk();
    }

    /**
     * Puts the file first in the recent files, keeping as many as the RecentItemsSize preference
     * says.
     */
    public synchronized void usedFile(String path) {
        // Removing first moves an entry already present instead of duplicating it: with [a, b, c],
        // using b gives [b, a, c].
        recentFiles.remove(path);
        recentFiles.add(0, path);
        // Ten is kept when the preference is missing or not a number, since parseInt then throws
        // and the catch below ignores it.
        int max = 10;
        try {
            max = Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_RecentItemsSize));
        } catch (Exception ex) {
            // the default size stays
        }
        // Trims from the oldest end; a size of zero or less empties the list, the file just added
        // included.
        while (recentFiles.size() > max) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        flushToDisk();
    }

    public synchronized List<String> getRecentFiles() {
        return new LinkedList<String>(recentFiles);
    }

    public void setRecentVersion(String version) {
        setData("recentVersion", version);
    }

    public void setLastServerPrefFile(String path) {
        setData("lastServerPrefFile", path);
    }

    public String getLastAccessedRemotePath() {
        return getData("lastAccessedRemotePath");
    }

    public void setLastAccessedRemotePath(String path) {
        setData("lastAccessedRemotePath", path);
    }

    public String getLastAccessedCloudPath(Vendor vendor) {
        // One key per vendor, so each cloud service keeps its own last path.
        return getData("lastAccessedCloudPath." + vendor.name());
    }

    public void setLastAccessedCloudPath(Vendor vendor, String path) {
        setData("lastAccessedCloudPath." + vendor.name(), path);
    }

    /**
     * The Box file browsed last (this run only); null when none.
     */
    public synchronized FileCheck getLastAccessedBoxFile() {
        return lastAccessedBoxFile;
    }

    public synchronized void setLastAccessedBoxFile(FileCheck f) {
        lastAccessedBoxFile = f;
    }

    /**
     * The update downloaded and not installed yet (this run only); null when none.
     */
    public synchronized UpdateFile getDownloadUpdateFile() {
        return downloadUpdateFile;
    }

    public synchronized void setDownloadUpdateFile(UpdateFile f) {
        downloadUpdateFile = f;
    }

    /**
     * Deletes the downloaded update file and forgets it.
     */
    public synchronized void removeUpdateDownloadFile() {
        // The result of delete is not checked; the update is forgotten either way.
        if (downloadUpdateFile != null && downloadUpdateFile.getLocalTempPath() != null) {
            new File(downloadUpdateFile.getLocalTempPath()).delete();
        }
        downloadUpdateFile = null;
    }

    /**
     * Icons for the file browsers: "dir" and "file", and icons by extension (".nii") as the
     * browsers add them. The map itself, shared by the browsers.
     */
    public synchronized Map<String, Icon> getKnownFileTypeIcons() {
        // Filled on first call; only "dir" is checked, so icons the browsers added by extension
        // never cause a refill.
        if (!knownFileTypeIcons.containsKey("dir")) {
            knownFileTypeIcons.put("dir", UIManager.getIcon("FileView.directoryIcon"));
            knownFileTypeIcons.put("file", UIManager.getIcon("FileView.fileIcon"));
        }
        // The live map, not a copy; callers change it without this object's lock.
        return knownFileTypeIcons;
    }

    // </ Named values, recent files >

    // < Server side: packages, executables, environment >

    public synchronized List<Package> getPackages(String server) {
        List<Package> list = packages.get(withPort(server));
        // Null rather than an empty list when nothing was stored for the server, so callers can
        // tell a server never listed from one with no packages.
        return list == null ? null : new LinkedList<Package>(list);
    }

    public synchronized void setPackages(String server, List<Package> list) {
        // A copy is stored, so later changes to the caller's list do not reach the saved data.
        packages.put(withPort(server), new LinkedList<Package>(list));
        flushToDisk();
    }

    public synchronized List<Executable> getExecutables(String server) {
        List<Executable> list = executables.get(withPort(server));
        return list == null ? null : new LinkedList<Executable>(list);
    }

    public synchronized void setExecutables(String server, List<Executable> list) {
        executables.put(withPort(server), new LinkedList<Executable>(list));
        flushToDisk();
    }

    /**
     * The user's own environment variables for the programs the server runs.
     */
    public synchronized Map<String, String> getEnvironmentVariables() {
        return new LinkedHashMap<String, String>(environmentVariables);
    }

    /**
     * Adds to env the variables of the package of that name and version installed on the
     * server (any version when no installed package has that version).
     */
    public synchronized void setEnvironmentVariablesForPackage(Map<String, String> env, String packageName,
            String packageVersion, String server) {
        List<Package> list = packages.get(withPort(server));
        if (list == null || packageName == null || packageName.length() == 0) {
            return;
        }
        Package found = null;
        // An exact name and version match wins and ends the loop; otherwise the first package with
        // that name is kept. With [A 1.0, A 2.0], version "2.0" gives A 2.0, and version "3.0"
        // gives A 1.0.
        for (Package p : list) {
            if (p.getName().equals(packageName)) {
                if (p.getVersion().equals(packageVersion)) {
                    found = p;
                    break;
                }
                if (found == null) {
                    found = p;
                }
            }
        }
        if (found != null) {
            // putAll replaces values already in env under the same names.
            env.putAll(found.getVariables());
        }
    }

    /**
     * The path of a utility (a UTIL_ constant) in the utilities directory: the
     * PipelineUtilitiesPath preference, else the location of the "Pipeline Utilities" package of
     * this server. Null when the utility is not there.
     */
    public String getUtilPath(byte util) {
        // Not synchronized; getPackages takes the lock for its own copy.
        String dir = Preferences.getPreferences().getPref(PreferencesConstants.KEY_PipelineUtilitiesPath);
        if (dir == null || dir.trim().length() == 0) {
            dir = null;
            // Only the packages saved for "localhost" are searched.
            List<Package> list = getPackages("localhost");
            if (list != null) {
                for (Package p : list) {
                    if (p.getName().equals(Constants.utilitiesPackageName)) {
                        // There is no break, so when the package appears more than once the last
                        // one's location is used.
                        dir = p.getLocation();
                    }
                }
            }
        }
        if (dir == null) {
            return null;
        }
        String name;
        switch (util) {
            case UTIL_THUMBNAIL_GENERATOR:
                name = "thumbnail/ThumbnailGenerator.jar";
                break;
            case UTIL_CLOUD_STORAGE:
                name = Constants.serverCloudStorageJarPath;
                break;
            case UTIL_SMARTLINE:
                name = Constants.serverSmartlineJarPath;
                break;
            default:
                return null;
        }
        // The jar name is taken relative to the utilities directory, and null is returned when
        // that file is absent.
        File f = new File(dir, name);
        return f.exists() ? f.getPath() : null;
    }

    // </ Server side >

    // < Disk >

    /**
     * Reads the file again, for changes made to it by another program.
     */
    public synchronized void reloadUserdataFromDisk() {
        // Icons, the Box file and the downloaded update are kept; the file is only read here, not
        // written.
        connections.clear();
        recentFiles.clear();
        data.clear();
        environmentVariables.clear();
        packages.clear();
        executables.clear();
        readFromDisk();
    }

    private void readFromDisk() {
        if (!file.exists()) {
            return;
        }
        try {
            // Any failure to parse is logged below, and whatever was loaded before the failure
            // stays in memory.
            Element root = new Builder().build(file).getRootElement();
            // A missing wrapper element yields an empty result, so a file lacking a section loads
            // with that section empty.
            Elements list = childElements(root, "connections", "connection");
            for (int i = 0; i < list.size(); i++) {
                Element e = list.get(i);
                ConnectionInfo ci = new ConnectionInfo();
                ci.name = e.getAttributeValue("name");
                ci.address = e.getAttributeValue("address");
                ci.username = e.getAttributeValue("username");
                String pw = e.getAttributeValue("password");
                // Passwords are stored as Base64 of their UTF-8 bytes; a missing attribute gives
                // an empty password.
                ci.password = pw == null ? "" : new String(Base64.getDecoder().decode(pw), "UTF-8");
                ci.hasPassword = ci.password.length() > 0;
                // Any value other than the literal "false", a missing attribute included, turns
                // usage statistics on.
                ci.sendUsageStats = !"false".equals(e.getAttributeValue("sendUsageStats"));
                connections.add(ci);
            }
            list = childElements(root, "recentFiles", "file");
            for (int i = 0; i < list.size(); i++) {
                recentFiles.add(list.get(i).getValue());
            }
            list = childElements(root, "data", "entry");
            for (int i = 0; i < list.size(); i++) {
                data.put(list.get(i).getAttributeValue("key"), list.get(i).getValue());
            }
            list = childElements(root, "environment", "variable");
            for (int i = 0; i < list.size(); i++) {
                environmentVariables.put(list.get(i).getAttributeValue("name"), list.get(i).getValue());
            }
            // Server elements sit directly under the root; their address attribute becomes the map
            // key unchanged.
            Elements servers = root.getChildElements("server");
            for (int i = 0; i < servers.size(); i++) {
                Element s = servers.get(i);
                String address = s.getAttributeValue("address");
                List<Package> packs = new LinkedList<Package>();
                Elements ps = s.getChildElements("package");
                for (int j = 0; j < ps.size(); j++) {
                    Package p = Package.fromXML_XOM(ps.get(j));
                    // Elements that the factory returns null for are skipped, not stored.
                    if (p != null) {
                        packs.add(p);
                    }
                }
                List<Executable> exes = new LinkedList<Executable>();
                Elements es = s.getChildElements("executable");
                for (int j = 0; j < es.size(); j++) {
                    Executable x = Executable.fromXML_XOM(es.get(j));
                    if (x != null) {
                        exes.add(x);
                    }
                }
                // A second server element with the same address replaces the lists of the first.
                packages.put(address, packs);
                executables.put(address, exes);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read " + file, ex);
        }
    }

    /**
     * For example, with no "recentFiles" element, the items are looked up under a new, empty
     * element and none are found.
     */
    private static Elements childElements(Element root, String list, String item) {
        Element e = root.getFirstChildElement(list);
        return (e == null ? new Element(list) : e).getChildElements(item);
    }

    /**
     * Rebuilds the full document on each call; the public callers already hold the lock, which
     * Java lets them take again.
     */
    private synchronized void flushToDisk() {
        // the command line client keeps nothing
        if (Constants.isCLI()) {
            // The command line client changes its data in memory only.
            return;
        }
        Element root = new Element("userdata");
        Element ce = new Element("connections");
        for (ConnectionInfo ci : connections) {
            Element e = new Element("connection");
            optional(e, "name", ci.name);
            optional(e, "address", ci.address);
            optional(e, "username", ci.username);
            // A null or empty password writes no attribute, so it reads back empty with
            // hasPassword false.
            if (ci.password != null && ci.password.length() > 0) {
                try {
                    // The reverse of the decoding in readFromDisk.
                    e.addAttribute(new Attribute("password", Base64.getEncoder().encodeToString(ci.password.getBytes("UTF-8"))));
                } catch (IOException ex) {
                    // UTF-8 is always there
                }
            }
            // Always written, so a saved false survives the read, where only "false" turns the
            // flag off.
            e.addAttribute(new Attribute("sendUsageStats", String.valueOf(ci.sendUsageStats)));
            ce.appendChild(e);
        }
        root.appendChild(ce);
        Element re = new Element("recentFiles");
        for (String f : recentFiles) {
            Element e = new Element("file");
            e.appendChild(f);
            re.appendChild(e);
        }
        root.appendChild(re);
        Element de = new Element("data");
        for (Map.Entry<String, String> d : data.entrySet()) {
            Element e = new Element("entry");
            e.addAttribute(new Attribute("key", d.getKey()));
            e.appendChild(d.getValue());
            de.appendChild(e);
        }
        root.appendChild(de);
        Element ee = new Element("environment");
        for (Map.Entry<String, String> v : environmentVariables.entrySet()) {
            Element e = new Element("variable");
            e.addAttribute(new Attribute("name", v.getKey()));
            e.appendChild(v.getValue());
            ee.appendChild(e);
        }
        root.appendChild(ee);
        // The sorted union of both key sets gives a stable order, and a server with only
        // executables still gets an element.
        java.util.Set<String> servers = new java.util.TreeSet<String>(packages.keySet());
        servers.addAll(executables.keySet());
        for (String s : servers) {
            Element se = new Element("server");
            se.addAttribute(new Attribute("address", s));
            if (packages.get(s) != null) {
                for (Package p : packages.get(s)) {
                    se.appendChild(p.toXML_XOM_Complete());
                }
            }
            if (executables.get(s) != null) {
                for (Executable x : executables.get(s)) {
                    se.appendChild(x.toXML_XOM());
                }
            }
            root.appendChild(se);
        }
        try {
            file.getParentFile().mkdirs();
            // try-with-resources closes the stream even when serializing fails.
            try (OutputStream out = new FileOutputStream(file)) {
                Serializer ser = new Serializer(out, "UTF-8");
                ser.setIndent(2);
                ser.write(new Document(root));
            }
        } catch (IOException ex) {
            // Write errors are logged and not thrown, so callers carry on with the state in
            // memory.
            logger.log(Level.WARNING, "Cannot write " + file, ex);
        }
    }

    private static void optional(Element e, String name, String value) {
        // Null values are left out, so readFromDisk reads them back as null.
        if (value != null) {
            e.addAttribute(new Attribute(name, value));
        }
    }

    // </ Disk >
}
