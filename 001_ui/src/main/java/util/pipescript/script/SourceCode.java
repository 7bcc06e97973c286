/*
 * Holds a source string and splits it into tokens at runs of spaces and dots. The constants spell
 * operator and function tokens in the same form the split produces, so a.exists() yields a and
 * exists() with the parentheses kept.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SourceCode{

    private static final String ADD = "+";
    private static final String SUBTRACT = "-";
    private static final String DIVIDE = "/";
    private static final String MULTIPLY = "*";
    private static final String GREATER_THAN = ">";
    private static final String GREATER_EQUAL = ">=";
    private static final String LESS_THAN = "<";
    private static final String LESS_EQUAL = "<=";
    private static final String EQUAL = "==";
    private static final String NOT_EQUAL = "!=";

    private static final String EXISTS = "exists()";
    private static final String IS_DIRECTORY = "isDirectory()";

    private static final String HAS_METADATA = "hasMetadata()";
    private static final String XQUERY = "runXQuery()";

    private static final String BELONGS_GROUP = "belongsToGroup()";

    private String sourceCode;
    private List<String> tokenList;
    private List<String> parameter;
    private List<String> function;
    private List<String> operator;

    SourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        this.tokenList = new ArrayList<String>();
        this.parameter = new ArrayList<String>();
        this.function  = new ArrayList<String>();
        this.operator  = new ArrayList<String>();

        // A leading space or dot gives an empty first token, because String.split keeps leading
        // empty strings and drops trailing ones; " x.y" becomes ["", x, y].
        String delims = "[ .]+";
        String[] tokens = sourceCode.split(delims);
        tokenList.addAll(Arrays.asList(tokens));

    }

    public String getSource() {
        return sourceCode;
    }

    /**
     * Returns the List.toString form, such as "[a, exists()]".
     */
    public String getTokens() {
        return tokenList.toString();
    }




}
