package data.module;

import data.Author;
import data.Citation;
import data.Position;
import data.WorkflowItem;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The common base of every box of a workflow: its identity and description, its authors, tags
 * and citations, its icon, its position within the parent ModuleGroup, and its parameters.
 * Subclasses add what their kind of module runs or holds.
 */
public abstract class Module implements WorkflowItem {

    /**
     * Node types reported by getType; they are the node types of the execution graph and of the
     * execution database (1 file transfer, 2 grid job, 3 conditional, 4 web service).
     */
    public static final byte TYPE_MODULE_GROUP = 0;
    public static final byte TYPE_DATA = 1;
    public static final byte TYPE_EXECUTABLE = 2;
    public static final byte TYPE_CONDITIONAL = 3;
    public static final byte TYPE_WEBSERVICE = 4;

    protected Module(ModuleGroup parentModule) {
        this.parentModule = parentModule;
        this.id = "";
        this.name = "";
        this.description = "";
        this.packageName = "";
        this.packageVersion = "";
        this.version = "";
        this.uri = "";
        this.iconData = null;
        this.creationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        this.position = new Position();
        this.parameters = new LinkedList<Parameter>();
        this.moduleAuthors = new LinkedList<Author>();
        this.tags = new LinkedList<String>();
        this.citations = new LinkedList<Citation>();
    }

    /**
     * The node type of this module in an execution graph (one of the TYPE_ constants).
     */
    public abstract byte getType();

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id == null ? "" : id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName == null ? "" : packageName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion == null ? "" : packageVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version == null ? "" : version;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri == null ? "" : uri;
    }

    /**
     * The icon as Base64 PNG data; null when the module uses the default icon of its kind.
     */
    public String getIconData() {
        return iconData;
    }

    public void setIconData(String iconData) {
        this.iconData = iconData;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate == null ? "" : creationDate;
    }

    public List<Author> getModuleAuthors() {
        return new LinkedList<Author>(moduleAuthors);
    }

    public void addModuleAuthor(Author author) {
        moduleAuthors.add(author);
    }

    /**
     * Replaces the authors, as edited in the module's Info tab.
     */
    public void setModuleAuthors(List<Author> authors) {
        moduleAuthors.clear();
        moduleAuthors.addAll(authors);
    }

    public List<String> getTags() {
        return new LinkedList<String>(tags);
    }

    public void addTag(String tag) {
        if (tag != null && tag.trim().length() > 0 && !tags.contains(tag.trim())) {
            tags.add(tag.trim());
        }
    }

    /**
     * Replaces the tags; blank ones and repeats are left out as in addTag.
     */
    public void setTags(List<String> newTags) {
        tags.clear();
        for (String tag : newTags) {
            addTag(tag);
        }
    }

    public List<Citation> getCitations() {
        return new LinkedList<Citation>(citations);
    }

    /**
     * Replaces the citations, as edited in the module's Info tab.
     */
    public void setCitations(List<Citation> newCitations) {
        citations.clear();
        citations.addAll(newCitations);
    }

    public void addCitation(Citation citation) {
        citations.add(citation);
    }

    @Override
    public void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
    }

    @Override
    public Position getPosition() {
        return position;
    }

    /**
     * The ModuleGroup that holds this module; null for the top of a workflow.
     */
    public ModuleGroup getParentModule() {
        return parentModule;
    }

    public void setParentModule(ModuleGroup parentModule) {
        this.parentModule = parentModule;
    }

    /**
     * The top ModuleGroup of the workflow this module belongs to (the module itself when it is a
     * group without a parent; null for a module outside any group).
     */
    public ModuleGroup getWorkflow() {
        Module m = this;
        while (m.getParentModule() != null) {
            m = m.getParentModule();
        }
        return (m instanceof ModuleGroup) ? (ModuleGroup) m : null;
    }

    /**
     * The parameters, sorted by their order.
     */
    public List<Parameter> getParameters() {
        List<Parameter> list = new LinkedList<Parameter>(parameters);
        Collections.sort(list);
        return list;
    }

    public List<Parameter> getInputs() {
        List<Parameter> list = new LinkedList<Parameter>();
        for (Parameter p : getParameters()) {
            if (p.isInput()) {
                list.add(p);
            }
        }
        return list;
    }

    public List<Parameter> getOutputs() {
        List<Parameter> list = new LinkedList<Parameter>();
        for (Parameter p : getParameters()) {
            if (!p.isInput()) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * The parameter with this name, or null.
     */
    public Parameter getParameter(String name) {
        for (Parameter p : parameters) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The parameter with this id, or null.
     */
    public Parameter getParameterByID(String id) {
        for (Parameter p : parameters) {
            if (p.getID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Adds the parameter and makes this module its owner.
     */
    public void addParameter(Parameter p) {
        p.setModule(this);
        parameters.add(p);
    }

    /**
     * Removes the parameter, its export and the connections made to it.
     */
    public void removeParameter(Parameter p) {
        if (!parameters.remove(p)) {
            return;
        }
        if (p.isExported()) {
            p.removeExport();
        }
        if (p instanceof ExportedParameter) {
            Parameter linked = ((ExportedParameter) p).getLinkedParameter();
            if (linked != null && linked.getExport() == p) {
                linked.setExportedParameter(null);
            }
        }
        for (Parameter c : p.getConnections()) {
            c.removeConnection(p);
            p.removeConnection(c);
        }
    }

    public void removeAllParameters() {
        for (Parameter p : new LinkedList<Parameter>(parameters)) {
            removeParameter(p);
        }
    }

    /**
     * Two modules are the same when they are of the same class, name, description, package and
     * version, and their parameters are pairwise the same (see Parameter.isSameAs).
     */
    public boolean isSameAs(Module m) {
        if (m == null || m.getClass() != getClass()) {
            return false;
        }
        if (!m.getName().equals(name) || !m.getDescription().equals(description)
                || !m.getPackageName().equals(packageName) || !m.getVersion().equals(version)) {
            return false;
        }
        List<Parameter> mine = getParameters();
        List<Parameter> theirs = m.getParameters();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!mine.get(i).isSameAs(theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return name;
    }

    protected String id;
    protected String name;
    protected String description;
    protected String packageName;
    protected String packageVersion;
    protected String version;
    protected String uri;
    protected String iconData;
    protected String creationDate;
    protected Position position;
    protected ModuleGroup parentModule;
    protected List<Parameter> parameters;
    protected List<Author> moduleAuthors;
    protected List<String> tags;
    protected List<Citation> citations;
}
