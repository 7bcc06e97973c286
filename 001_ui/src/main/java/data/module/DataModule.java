package data.module;

import data.Filetype;
import data.URL;
import data.Variable;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

/**
 * A data source (its one output hands the listed values to the modules connected to it) or a
 * data sink (its one input collects what reaches it into the listed places). The values are
 * file and directory URLs, or plain numbers and strings. In directory mode a source lists the
 * files of one directory, optionally filtered. With StudyProperties a data source is a study.
 */
public class DataModule extends Module {

    /**
     * Directory mode filters: how several filters combine, as the index of the choice shown to the
     * user; the first choice is the default.
     */
    public static final int FILTER_TYPE_ANY = 0;

    /**
     * A filter of the files listed in directory mode: a condition ("Ends with", "Contains", ...)
     * and the text it tests.
     */
    public static class DirSourceFilter {

        public DirSourceFilter(String condition, String value) {
            this.condition = condition;
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DirSourceFilter)) {
                return false;
            }
            DirSourceFilter f = (DirSourceFilter) obj;
            return f.condition.equals(condition) && f.value.equals(value);
        }

        @Override
        public int hashCode() {
            return condition.hashCode() * 31 + value.hashCode();
        }

        private String condition;
        private String value;
    }

    public DataModule(ModuleGroup parentModule) {
        super(parentModule);
        this.parameter = new ConcreteParameter();
        this.parameter.setName("Output");
        this.parameter.setInput(false);
        this.parameter.setOrder(0);
        this.parameter.setRequired(true);
        addParameter(this.parameter);
        this.dirMode = false;
        this.dirModeRecursive = false;
        this.dirSourceUseFilters = false;
        this.dirSourceFilterType = FILTER_TYPE_ANY;
        this.dirSourceFilters = new LinkedList<DirSourceFilter>();
        this.serverAddress = null;
        this.studyProperties = null;
    }

    @Override
    public byte getType() {
        return TYPE_DATA;
    }

    /**
     * The one parameter of the module: the output of a source, the input of a sink.
     */
    public Parameter getParameter() {
        return parameter;
    }

    public boolean isSource() {
        return !parameter.isInput();
    }

    /**
     * A source has an output named "Output", a sink an input named "Input".
     */
    public void setSource(boolean source) {
        parameter.setInput(!source);
        if (parameter.getName().equals("Output") || parameter.getName().equals("Input")) {
            parameter.setName(source ? "Output" : "Input");
        }
    }

    /**
     * The parameter type of the values: "File", "Directory", "Number", "String", ...
     */
    public String getParameterType() {
        return parameter.getParameterType();
    }

    public void setType(String type) {
        parameter.setParameterType(type);
    }

    public List<Filetype> getFileTypes() {
        return parameter.getFileTypes();
    }

    public void setFileTypes(List<Filetype> fileTypes) {
        parameter.setFileTypes(fileTypes);
    }

    /**
     * The values are those of the module's parameter.
     */
    public List<Variable> getValues() {
        return parameter.getValues();
    }

    public void setValues(List<Variable> values) {
        parameter.setValues(values);
    }

    /**
     * The "host:port" of the pipeline:// server that the first value is on; null when there is
     * no such value.
     */
    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Takes the server address from the first value that is a pipeline:// URL.
     */
    public void setServerAddressFromValues() {
        serverAddress = null;
        for (Variable v : getValues()) {
            URL url = URL.makeURL(v.getRawValue());
            if (url != null && url.isPipelineURL()) {
                serverAddress = url.getHostAndPort();
                return;
            }
        }
    }

    /**
     * True when a file or directory value lies outside the pipeline servers (a cloud store or
     * another URL), so that it must be copied in (source) or out (sink) by a transfer job.
     */
    public boolean needsStaging() {
        String type = getParameterType();
        if (!type.equals(Parameter.TYPE_FILE) && !type.equals(Parameter.TYPE_DIRECTORY)) {
            return false;
        }
        for (Variable v : getValues()) {
            String value = v.getInterpretedValue();
            if (value.matches("^[a-zA-Z0-9]+://.*") && !value.startsWith(URL.PIPELINE_PROTOCOL + "://")) {
                return true;
            }
        }
        return false;
    }

    public boolean isDirMode() {
        return dirMode;
    }

    public void setDirMode(boolean dirMode) {
        this.dirMode = dirMode;
    }

    public boolean isDirModeRecursive() {
        return dirModeRecursive;
    }

    public void setDirModeRecursive(boolean dirModeRecursive) {
        this.dirModeRecursive = dirModeRecursive;
    }

    public boolean isDirSourceUsingFilters() {
        return dirSourceUseFilters;
    }

    public void setDirSourceUseFilters(boolean useFilters) {
        this.dirSourceUseFilters = useFilters;
    }

    public int getDirSourceFilterType() {
        return dirSourceFilterType;
    }

    public void setDirSourceFilterType(int filterType) {
        this.dirSourceFilterType = filterType;
    }

    public List<DirSourceFilter> getDirSourceFilters() {
        return new LinkedList<DirSourceFilter>(dirSourceFilters);
    }

    public void addDirSourceFilter(String condition, String value) {
        dirSourceFilters.add(new DirSourceFilter(condition, value));
    }

    public void removeAllDirSourceFilters() {
        dirSourceFilters.clear();
    }

    /**
     * The study settings; null for a plain data module.
     */
    public StudyProperties getStudyProperties() {
        return studyProperties;
    }

    public void setStudyProperties(StudyProperties studyProperties) {
        this.studyProperties = studyProperties;
    }

    @Override
    public boolean isSameAs(Module m) {
        if (!super.isSameAs(m)) {
            return false;
        }
        DataModule dm = (DataModule) m;
        return dm.isSource() == isSource() && dm.isDirMode() == isDirMode()
                && dm.getParameterType().equals(getParameterType());
    }

    private ConcreteParameter parameter;
    private boolean dirMode;
    private boolean dirModeRecursive;
    private boolean dirSourceUseFilters;
    private int dirSourceFilterType;
    private List<DirSourceFilter> dirSourceFilters;
    private String serverAddress;
    private StudyProperties studyProperties;
}
