package translation;

import data.Filetype;
import data.Transformation;
import data.URL;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One argument of a parameter on the command line of one execution instance: a file or
 * directory (a URL) or a plain string, with its file type, its metadata file and the inputs of
 * the process that produced it.
 */
public class ParameterArgument implements Cloneable {

    /** The value of a String, Number or Enumerated argument; null for a URL argument */
    private String string;

    /** The value of a File or Directory argument; null for a string argument */
    private URL url;

    private String parameterId;
    private String parameterType;
    private Filetype filetype;
    private URL metadataURL;
    private boolean isListFile;
    private List<Transformation> transformations = new LinkedList<Transformation>();

    /** Position of the argument among all arguments of its parameter, across all instances */
    private int order;

    /** Input files of the process that produces this (output) argument, by parameter ID */
    private Map<String, List<ValueMetadata>> fileInputs;

    /** Name of the node whose output this argument is, or null */
    private String predecessorNodeId;

    /** Instance (1-based) of the predecessor node that produces this argument */
    private int predecessorInstance;

    public ParameterArgument(String string, String parameterId, String parameterType) {
        this.string = string;
        this.parameterId = parameterId;
        this.parameterType = parameterType;
    }

    public ParameterArgument(URL url, String parameterId, String parameterType) {
        this.url = url;
        this.parameterId = parameterId;
        this.parameterType = parameterType;
    }

    /**
     * @return true if this argument holds a URL (a file or directory), false for a string
     */
    public boolean isURL() {
        return url != null;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getParameterType() {
        return parameterType;
    }

    public Filetype getFiletype() {
        return filetype;
    }

    public void setFiletype(Filetype filetype) {
        this.filetype = filetype;
    }

    public URL getMetadataURL() {
        return metadataURL;
    }

    public void setMetadataURL(URL metadataURL) {
        this.metadataURL = metadataURL;
    }

    public boolean isListFile() {
        return isListFile;
    }

    public void setIsListFile(boolean isListFile) {
        this.isListFile = isListFile;
    }

    public List<Transformation> getTransformations() {
        return transformations;
    }

    public void setTransformations(List<Transformation> transformations) {
        this.transformations = new LinkedList<Transformation>(transformations);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Map<String, List<ValueMetadata>> getFileInputs() {
        return fileInputs;
    }

    public void setFileInputs(Map<String, List<ValueMetadata>> fileInputs) {
        this.fileInputs = fileInputs;
    }

    public String getPredecessorNodeId() {
        return predecessorNodeId;
    }

    public int getPredecessorInstance() {
        return predecessorInstance;
    }

    /**
     * Marks this argument as the output of the given instance of another node.
     */
    public void setPredecessor(String nodeId, int instance) {
        this.predecessorNodeId = nodeId;
        this.predecessorInstance = instance;
    }

    /**
     * The files that a file of this argument's type needs beside it: for each extension that the
     * file type needs, the argument's path with its extension replaced. A file a.img of a type
     * that needs hdr gives a.hdr.
     *
     * @return the needed files; empty when there are none or this is not a URL argument
     */
    public List<URL> getNeedsFiles() {
        List<URL> needsFiles = new LinkedList<URL>();
        if (url == null || filetype == null || filetype.getNeeds() == null) {
            return needsFiles;
        }
        String path = url.getPath();
        String ext = filetype.getExtension();
        String base = path;
        if (ext != null && ext.length() > 0 && path.endsWith("." + ext)) {
            base = path.substring(0, path.length() - ext.length() - 1);
        }
        for (String need : filetype.getNeeds()) {
            need = need.trim();
            if (need.length() == 0) {
                continue;
            }
            URL needURL = url.clone();
            needURL.setPath(base + (need.startsWith(".") ? need : "." + need));
            needsFiles.add(needURL);
        }
        return needsFiles;
    }

    /**
     * Finds the file type of the argument's file: the first type whose extension the path ends
     * with, trying the longest extensions first so that a.nii.gz is not taken for a .gz. With no
     * match, the first of the types is used.
     *
     * @param pa the argument
     * @param filetypes the file types the parameter accepts
     * @return the matching file type, or null when there are no types
     */
    public static Filetype matchFiletype(ParameterArgument pa, List<Filetype> filetypes) {
        if (filetypes == null || filetypes.isEmpty()) {
            return null;
        }
        String path = pa.isURL() ? pa.getURL().getPath() : pa.getString();
        Filetype best = Filetype.matchFiletype(path, filetypes);
        return best != null ? best : filetypes.get(0);
    }

    /**
     * A copy whose URLs and maps are copied too, so it can be changed on its own.
     */
    @Override
    public ParameterArgument clone() {
        try {
            ParameterArgument pa = (ParameterArgument) super.clone();
            pa.url = (url == null) ? null : url.clone();
            pa.metadataURL = (metadataURL == null) ? null : metadataURL.clone();
            pa.transformations = new LinkedList<Transformation>(transformations);
            if (fileInputs != null) {
                pa.fileInputs = new HashMap<String, List<ValueMetadata>>(fileInputs);
            }
            return pa;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
