package data;

/**
 * How to pull an output value out of a module's standard output or error stream: either the text
 * between a start and an end string, or the field at a row and column of delimited text.
 */
public class StringExtract {

    public enum Source { STDOUT, STDERR, BOTH }

    public enum Rule { STRING_MATCH, LOCATION }

    /**
     * Text between start and end.
     */
    public StringExtract(Source source, String startString, String endString, boolean caseSensitive) {
        this.rule = Rule.STRING_MATCH;
        this.source = source;
        this.startString = startString == null ? "" : startString;
        this.endString = endString == null ? "" : endString;
        this.caseSensitive = caseSensitive;
        this.delimiter = "";
    }

    /**
     * The field at row and column (both counted from 1) of text split by the delimiter.
     */
    public StringExtract(Source source, String delimiter, int row, int column) {
        this.rule = Rule.LOCATION;
        this.source = source;
        this.delimiter = delimiter == null ? "" : delimiter;
        this.row = row;
        this.column = column;
        this.startString = "";
        this.endString = "";
    }

    public Rule getRule() {
        return rule;
    }

    public Source getSource() {
        return source;
    }

    public String getStartString() {
        return startString;
    }

    public String getEndString() {
        return endString;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getSkipLines() {
        return skipLines;
    }

    public void setSkipLines(int skipLines) {
        this.skipLines = skipLines;
    }

    /**
     * Whether empty lines count towards the skipped lines.
     */
    public boolean isSkipLinesCountEmpty() {
        return skipLinesCountEmpty;
    }

    public void setSkipLinesCountEmpty(boolean skipLinesCountEmpty) {
        this.skipLinesCountEmpty = skipLinesCountEmpty;
    }

    private Rule rule;
    private Source source;
    private String startString;
    private String endString;
    private boolean caseSensitive;
    private String delimiter;
    private int row;
    private int column;
    private int skipLines;
    private boolean skipLinesCountEmpty;
}
