package data;

import data.module.ModuleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Serializer;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * The program's stores: the file types known to the user, the two module library databases of
 * the client (HSQLDB, table "modules": one row per library .pipe file, searched by the library
 * panels), and on a server the list of its library, cached in a file.
 */
public class Datastore {

    private static final Logger logger = Logger.getLogger(Datastore.class.getName());

    /**
     * The HSQLDB database (the part after "jdbc:hsqldb:") of the personal library, made from the
     * .pipe files in the folder of the PersonalLibraryLocation preference.
     */
    public static final String DB_PATH_PERSONALLIB = "file:" + Constants.pipelineHome() + "personalLibraryDB";

    /**
     * The HSQLDB database of the server library: the libraries the servers sent.
     */
    public static final String DB_PATH_SERVERLIB = "file:" + Constants.pipelineHome() + "serverLibraryDB";

    private static final Map<String, Semaphore> semaphores = new HashMap<String, Semaphore>();

    private static List<Filetype> filetypes;

    private Datastore() {
    }

    /**
     * The permit that serialises the use of a database (one holder at a time).
     */
    public static synchronized Semaphore getSemaphore(String database) {
        Semaphore s = semaphores.get(database);
        if (s == null) {
            s = new Semaphore(1);
            semaphores.put(database, s);
        }
        return s;
    }

    // < File types >

    private static File filetypesFile() {
        return new File(Constants.pipelineHome(), "filetypes.xml");
    }

    /**
     * The file types the user can choose from: those saved with setFiletypes, or the standard
     * ones.
     */
    public static synchronized List<Filetype> getAllFiletypes() {
        if (filetypes == null) {
            filetypes = readFiletypes(filetypesFile());
            if (filetypes == null) {
                filetypes = defaultFiletypes();
            }
        }
        List<Filetype> copy = new LinkedList<Filetype>();
        for (Filetype ft : filetypes) {
            copy.add(ft.clone());
        }
        return copy;
    }

    /**
     * Replaces the known file types and saves them.
     */
    public static synchronized void setFiletypes(List<Filetype> list) {
        filetypes = new LinkedList<Filetype>(list);
        Element root = new Element("fileTypes");
        for (Filetype ft : filetypes) {
            Element e = new Element("filetype");
            e.addAttribute(new Attribute("name", ft.getName()));
            e.addAttribute(new Attribute("extension", ft.getExtension()));
            e.addAttribute(new Attribute("description", ft.getDescription()));
            for (String n : ft.getNeeds()) {
                Element ne = new Element("need");
                ne.appendChild(n);
                e.appendChild(ne);
            }
            root.appendChild(e);
        }
        File f = filetypesFile();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            Serializer s = new Serializer(out, "UTF-8");
            s.setIndent(2);
            s.write(new Document(root));
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Cannot save the file types to " + f, ex);
        }
    }

    private static List<Filetype> readFiletypes(File f) {
        if (!f.exists()) {
            return null;
        }
        try {
            List<Filetype> list = new LinkedList<Filetype>();
            Elements es = new Builder().build(f).getRootElement().getChildElements("filetype");
            for (int i = 0; i < es.size(); i++) {
                Element e = es.get(i);
                Filetype ft = new Filetype(e.getAttributeValue("name"), e.getAttributeValue("extension"), e.getAttributeValue("description"));
                List<String> needs = new LinkedList<String>();
                Elements ns = e.getChildElements("need");
                for (int j = 0; j < ns.size(); j++) {
                    needs.add(ns.get(j).getValue());
                }
                ft.addNeeds(needs);
                list.add(ft);
            }
            return list;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the file types in " + f, ex);
            return null;
        }
    }

    private static List<Filetype> defaultFiletypes() {
        List<Filetype> list = new LinkedList<Filetype>();
        list.add(Filetype.FILE.clone());
        Filetype analyze = new Filetype("Analyze Image", "img", "Analyze 7.5 image (with its .hdr header)");
        analyze.addNeeds(Arrays.asList("hdr"));
        list.add(analyze);
        list.add(new Filetype("Analyze Header", "hdr", "Analyze 7.5 header"));
        list.add(new Filetype("NIfTI", "nii", "NIfTI-1 image"));
        list.add(new Filetype("NIfTI GZ", "nii.gz", "Compressed NIfTI-1 image"));
        list.add(new Filetype("MINC", "mnc", "MINC image"));
        list.add(new Filetype("DICOM", "dcm", "DICOM image"));
        list.add(new Filetype("GE", "ge", "GE Signa image"));
        list.add(new Filetype("Text", "txt", "Text file"));
        list.add(new Filetype("CSV", "csv", "Comma separated values"));
        list.add(new Filetype("XML", "xml", "XML document"));
        list.add(new Filetype("JPEG", "jpg", "JPEG image"));
        list.add(new Filetype("PNG", "png", "PNG image"));
        list.add(new Filetype("Gzip", "gz", "Gzip compressed file"));
        return list;
    }

    // </ File types >

    // < Library databases (client) >

    private static Connection connect(String database) throws SQLException {
        try {
            Class.forName("org.hsqldb.jdbcDriver");
        } catch (ClassNotFoundException ex) {
            throw new SQLException("The HSQLDB driver is missing", ex);
        }
        Connection conn = DriverManager.getConnection("jdbc:hsqldb:" + database, "sa", "");
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE CACHED TABLE IF NOT EXISTS modules (id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                    + "name VARCHAR(1024), moduleType VARCHAR(32), package VARCHAR(1024), version VARCHAR(256), "
                    + "description LONGVARCHAR, tags VARCHAR(4096), server VARCHAR(1024), fileRemotePath VARCHAR(4096), "
                    + "usageCount INTEGER DEFAULT 0)");
        }
        return conn;
    }

    /**
     * Brings the library databases up to date: the personal library is read again from its
     * folder. The rows are rebuilt (callers pass force = true).
     */
    public static void updateServerLibraryDB(boolean force) {
        String dir = Preferences.getPreferences().getPref(PreferencesConstants.KEY_PersonalLibraryLocation);
        List<ModuleInfo> infos = new LinkedList<ModuleInfo>();
        if (dir != null && new File(dir).isDirectory()) {
            collectModuleInfos(new File(dir), "localhost", infos);
        }
        replaceLibrary(DB_PATH_PERSONALLIB, null, infos);
    }

    /**
     * Puts the library a server sent ("listLibraryDefs") into the server library database, in
     * place of what it sent before.
     */
    public static void updateServerLibraryDB(String server, List<ModuleInfo> infos) {
        replaceLibrary(DB_PATH_SERVERLIB, server, infos);
    }

    /**
     * Replaces the rows of the server (all rows when server is null); the usage counts of files
     * still listed are kept.
     */
    private static void replaceLibrary(String database, String server, List<ModuleInfo> infos) {
        Semaphore sem = getSemaphore(database);
        try {
            sem.acquire();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
        try (Connection conn = connect(database)) {
            Map<String, Integer> counts = new HashMap<String, Integer>();
            String where = server == null ? "" : " WHERE server = ?";
            try (PreparedStatement q = conn.prepareStatement("SELECT fileRemotePath, usageCount FROM modules" + where)) {
                if (server != null) {
                    q.setString(1, server);
                }
                try (java.sql.ResultSet rs = q.executeQuery()) {
                    while (rs.next()) {
                        counts.put(rs.getString(1), rs.getInt(2));
                    }
                }
            }
            try (PreparedStatement d = conn.prepareStatement("DELETE FROM modules" + where)) {
                if (server != null) {
                    d.setString(1, server);
                }
                d.executeUpdate();
            }
            try (PreparedStatement ins = conn.prepareStatement("INSERT INTO modules (name, moduleType, package, version, "
                    + "description, tags, server, fileRemotePath, usageCount) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (ModuleInfo mi : infos) {
                    ins.setString(1, mi.getName());
                    ins.setString(2, mi.getModuleType());
                    ins.setString(3, mi.getPackageName());
                    ins.setString(4, mi.getVersion());
                    ins.setString(5, mi.getDescription());
                    ins.setString(6, mi.getTags());
                    ins.setString(7, server == null ? mi.getServer() : server);
                    ins.setString(8, mi.getFileRemotePath());
                    Integer c = counts.get(mi.getFileRemotePath());
                    ins.setInt(9, c == null ? 0 : c);
                    ins.executeUpdate();
                }
            }
            try (Statement st = conn.createStatement()) {
                st.execute("CHECKPOINT");
            }
        } catch (SQLException ex) {
            logger.log(Level.WARNING, "Cannot update the library database " + database, ex);
        } finally {
            sem.release();
        }
    }

    // </ Library databases (client) >

    // < Server library (server) >

    private static File serverLibraryCacheFile(String hostname, String port) {
        return new File(Constants.pipelineHome(), "serverLibraryCache_" + hostname + "_" + port + ".xml");
    }

    /**
     * Reads the server library folder and saves the list in the cache file that
     * loadServerLibraryInfoList reads first.
     */
    public static void generateServerLibraryCache(String libDir, String hostname, String port) {
        List<ModuleInfo> infos = new LinkedList<ModuleInfo>();
        if (libDir != null && new File(libDir).isDirectory()) {
            collectModuleInfos(new File(libDir), hostname + ":" + port, infos);
        }
        Element root = new Element("library");
        root.addAttribute(new Attribute("location", libDir == null ? "" : libDir));
        for (ModuleInfo mi : infos) {
            Element e = new Element("entry");
            e.addAttribute(new Attribute("name", mi.getName()));
            e.addAttribute(new Attribute("moduleType", mi.getModuleType()));
            if (mi.getPackageName() != null) {
                e.addAttribute(new Attribute("package", mi.getPackageName()));
            }
            if (mi.getVersion() != null) {
                e.addAttribute(new Attribute("version", mi.getVersion()));
            }
            if (mi.getDescription() != null) {
                e.addAttribute(new Attribute("description", mi.getDescription()));
            }
            e.addAttribute(new Attribute("tags", mi.getTags()));
            e.addAttribute(new Attribute("path", mi.getFileRemotePath()));
            root.appendChild(e);
        }
        File f = serverLibraryCacheFile(hostname, port);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            new Serializer(out, "UTF-8").write(new Document(root));
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Cannot write the library cache " + f, ex);
        }
    }

    /**
     * The entries of the server library: from the cache file when it was made for this folder,
     * otherwise read from the folder.
     */
    public static List<ModuleInfo> loadServerLibraryInfoList(String libDir, String hostname, String port) {
        String server = hostname + ":" + port;
        File f = serverLibraryCacheFile(hostname, port);
        if (f.exists()) {
            try {
                Element root = new Builder().build(f).getRootElement();
                if (String.valueOf(libDir).equals(root.getAttributeValue("location"))) {
                    List<ModuleInfo> infos = new LinkedList<ModuleInfo>();
                    Elements es = root.getChildElements("entry");
                    for (int i = 0; i < es.size(); i++) {
                        Element e = es.get(i);
                        infos.add(new ModuleInfo(e.getAttributeValue("name"), e.getAttributeValue("moduleType"),
                                e.getAttributeValue("package"), e.getAttributeValue("version"),
                                e.getAttributeValue("description"), e.getAttributeValue("tags"),
                                e.getAttributeValue("path"), server));
                    }
                    return infos;
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cannot read the library cache " + f, ex);
            }
        }
        List<ModuleInfo> infos = new LinkedList<ModuleInfo>();
        if (libDir != null && new File(libDir).isDirectory()) {
            collectModuleInfos(new File(libDir), server, infos);
        }
        return infos;
    }

    // </ Server library (server) >

    /**
     * Adds an entry for each .pipe file under dir. A file holding a group of one module is listed
     * as that module ("module" or "dataModule"), any other as "moduleGroup".
     */
    private static void collectModuleInfos(File dir, String server, List<ModuleInfo> infos) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collectModuleInfos(f, server, infos);
            } else if (data.filters.PipelineFileFilter.isPipeFile(f)) {
                try {
                    Element root = new Builder().build(f).getRootElement();
                    Element group = root.getLocalName().equals("moduleGroup") ? root : root.getFirstChildElement("moduleGroup");
                    if (group == null) {
                        continue;
                    }
                    Element entry = group;
                    String type = "moduleGroup";
                    List<Element> modules = new LinkedList<Element>();
                    Elements children = group.getChildElements();
                    for (int i = 0; i < children.size(); i++) {
                        String n = children.get(i).getLocalName();
                        if (n.endsWith("odule") || n.equals("moduleGroup")) {
                            modules.add(children.get(i));
                        }
                    }
                    if (modules.size() == 1) {
                        String n = modules.get(0).getLocalName();
                        if (n.equals("dataModule") || n.equals("studyModule")) {
                            entry = modules.get(0);
                            type = "dataModule";
                        } else if (!n.equals("moduleGroup")) {
                            entry = modules.get(0);
                            type = "module";
                        }
                    }
                    StringBuilder tags = new StringBuilder();
                    Elements ts = entry.getChildElements("tag");
                    for (int i = 0; i < ts.size(); i++) {
                        if (tags.length() > 0) {
                            tags.append(",");
                        }
                        tags.append(ts.get(i).getValue());
                    }
                    String name = entry.getAttributeValue("name");
                    if (name == null || name.length() == 0) {
                        name = f.getName().substring(0, f.getName().length() - ".pipe".length());
                    }
                    infos.add(new ModuleInfo(name, type, entry.getAttributeValue("package"),
                            entry.getAttributeValue("version"), entry.getAttributeValue("description"),
                            tags.toString(), f.getAbsolutePath(), server));
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Skipping the library file " + f, ex);
                }
            }
        }
    }
}
