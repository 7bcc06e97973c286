package programming.conditions;

import data.module.Module;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import programming.PPLFunction;

import translation.ParameterArgument;

/**
 * A test on the metadata that comes with a parameter's files, such as "Input.hasMetadata()". It
 * holds when every argument of the instance has a metadata file that exists.
 */
public class MetadataCondition extends Condition {

    private static final List<PPLFunction> FUNCTIONS = Arrays.asList(
            new PPLFunction("hasMetadata()", true));

    /** The conditional module the condition belongs to */
    private Module module;

    private String metadataPaths = "";

    public MetadataCondition(String variable, String value, String operator, Module module) {
        super(variable, value, operator);
        this.module = module;
    }

    public static List<PPLFunction> getSupportedFunctions() {
        return new LinkedList<PPLFunction>(FUNCTIONS);
    }

    /**
     * @return true if the name is a metadata function that gives a value rather than true/false
     */
    public static boolean isSupportedNonBooleanFunction(String name) {
        return hasFunction(FUNCTIONS, name, Boolean.FALSE);
    }

    @Override
    protected boolean evaluate() {
        List<ParameterArgument> args = getArguments(getFunctionParameterName());
        StringBuilder sb = new StringBuilder();
        boolean result = !args.isEmpty();
        for (ParameterArgument pa : args) {
            if (pa.getMetadataURL() == null) {
                result = false;
                continue;
            }
            String path = pa.getMetadataURL().getPath();
            sb.append(sb.length() > 0 ? " " : "").append(path);
            result &= new File(path).isFile();
        }
        metadataPaths = sb.toString();
        return result;
    }

    @Override
    protected String describe() {
        String owner = module == null ? "" : module.getID() + ":";
        return owner + "\"" + metadataPaths + "\".hasMetadata()";
    }
}
