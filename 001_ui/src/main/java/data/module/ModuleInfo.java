package data.module;

import java.io.Serializable;

/**
 * A library entry as the server sends it to its clients: what a .pipe file of the server
 * library holds (a module, a data module or a module group), enough to list and search it.
 */
public class ModuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public ModuleInfo(String name, String moduleType, String packageName, String version,
            String description, String tags, String fileRemotePath, String server) {
        this.name = name == null ? "" : name;
        this.moduleType = moduleType == null ? "" : moduleType;
        this.packageName = packageName == null ? "" : packageName;
        this.version = version == null ? "" : version;
        this.description = description == null ? "" : description;
        this.tags = tags == null ? "" : tags;
        this.fileRemotePath = fileRemotePath == null ? "" : fileRemotePath;
        this.server = server == null ? "" : server;
    }

    public String getName() {
        return name;
    }

    /**
     * The element of the entry: "module", "dataModule" or "moduleGroup".
     */
    public String getModuleType() {
        return moduleType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The tags, separated by ",".
     */
    public String getTags() {
        return tags;
    }

    /**
     * The path of the .pipe file on the server.
     */
    public String getFileRemotePath() {
        return fileRemotePath;
    }

    /**
     * The "host:port" of the server whose library holds the file.
     */
    public String getServer() {
        return server;
    }

    private String name;
    private String moduleType;
    private String packageName;
    private String version;
    private String description;
    private String tags;
    private String fileRemotePath;
    private String server;
}
