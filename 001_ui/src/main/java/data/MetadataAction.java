package data;

/**
 * A change a module makes to the metadata files of its outputs after it ran: it appends new
 * elements or modifies those an XPath expression selects. The element name and value each come
 * from an option: "Specified" (the name or value text), "From metadata", "From input parameter"
 * or "Extract out/err stream" (the StringExtract). With auto set, a table read from a file or
 * stream is appended instead, split by the delimiter, with rows or columns as parents.
 */
public class MetadataAction {

    public enum Action { APPEND, MODIFY }

    public enum Hierarchy { ROWS_AS_PARENTS, COLUMNS_AS_PARENTS }

    public MetadataAction(Action action, String xpath, String nameOption, String nameValue,
            StringExtract nameStringExtract, String valueOption, String valueValue,
            StringExtract valueStringExtract) {
        this.action = action == null ? Action.APPEND : action;
        this.xpath = xpath == null ? "" : xpath;
        this.nameOption = nameOption == null ? "Specified" : nameOption;
        this.nameValue = nameValue == null ? "" : nameValue;
        this.nameStringExtract = nameStringExtract;
        this.valueOption = valueOption == null ? "Specified" : valueOption;
        this.valueValue = valueValue == null ? "" : valueValue;
        this.valueStringExtract = valueStringExtract;
        this.tableSource = "";
        this.delimiter = ",";
        this.hierarchy = Hierarchy.ROWS_AS_PARENTS;
    }

    /**
     * Makes this an automatic table append.
     */
    public void setAuto(String tableSource, String delimiter, boolean columnHeaders,
            boolean rowHeaders, Hierarchy hierarchy) {
        this.auto = true;
        this.tableSource = tableSource == null ? "" : tableSource;
        this.delimiter = delimiter == null ? "," : delimiter;
        this.columnHeaders = columnHeaders;
        this.rowHeaders = rowHeaders;
        this.hierarchy = hierarchy == null ? Hierarchy.ROWS_AS_PARENTS : hierarchy;
    }

    public Action getAction() {
        return action;
    }

    public String getXPath() {
        return xpath;
    }

    public String getNameOption() {
        return nameOption;
    }

    public String getNameValue() {
        return nameValue;
    }

    public StringExtract getNameStringExtract() {
        return nameStringExtract;
    }

    public String getValueOption() {
        return valueOption;
    }

    public String getValueValue() {
        return valueValue;
    }

    public StringExtract getValueStringExtract() {
        return valueStringExtract;
    }

    public boolean isAuto() {
        return auto;
    }

    public String getTableSource() {
        return tableSource;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public boolean isColumnHeaders() {
        return columnHeaders;
    }

    public boolean isRowHeaders() {
        return rowHeaders;
    }

    public Hierarchy getHierarchy() {
        return hierarchy;
    }

    private Action action;
    private String xpath;
    private String nameOption;
    private String nameValue;
    private StringExtract nameStringExtract;
    private String valueOption;
    private String valueValue;
    private StringExtract valueStringExtract;
    private boolean auto;
    private String tableSource;
    private String delimiter;
    private boolean columnHeaders;
    private boolean rowHeaders;
    private Hierarchy hierarchy;
}
