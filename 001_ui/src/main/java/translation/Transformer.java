package translation;

import data.Transformation;
import data.URL;
import data.Variable;
import data.module.ModuleGroup;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Derives the names of output files from the names of a base parameter's files by applying the
 * output parameter's transformations, in their order, to each file name.
 */
public class Transformer {

    /**
     * Makes one argument for each base argument. For a file or directory only the last part of
     * the path is transformed, so the file stays in the base's directory; a string is transformed
     * as a whole. Variable references ({name}) in the transformation texts are resolved in the
     * module group.
     *
     * @param baseArgs arguments of the base parameter
     * @param transformations the transformations to apply
     * @param moduleGroup the group whose variables the texts may use
     * @return the new arguments, copies of the base arguments with their names transformed
     */
    public static List<ParameterArgument> doTransformationsPA(List<ParameterArgument> baseArgs,
            List<Transformation> transformations, ModuleGroup moduleGroup) {

        List<Transformation> sorted = new LinkedList<Transformation>(transformations);
        Collections.sort(sorted);

        List<ParameterArgument> result = new LinkedList<ParameterArgument>();
        for (ParameterArgument base : baseArgs) {
            ParameterArgument pa = base.clone();
            pa.setMetadataURL(null);
            pa.setTransformations(sorted);
            if (pa.isURL()) {
                URL url = pa.getURL();
                String path = url.getPath();
                int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                String dir = path.substring(0, slash + 1);
                String name = path.substring(slash + 1);
                url.setPath(dir + transform(name, sorted, moduleGroup));
            } else if (pa.getString() != null) {
                pa.setString(transform(pa.getString(), sorted, moduleGroup));
            }
            result.add(pa);
        }
        return result;
    }

    /**
     * Applies the transformations to a name. Append adds the text at the end, Prepend at the
     * start; Subtract removes the text from the end when the name ends with it; Replace replaces
     * every occurrence of the text. "a.nii" with Subtract ".nii" then Append "_mask.nii" gives
     * "a_mask.nii".
     */
    private static String transform(String name, List<Transformation> transformations, ModuleGroup moduleGroup) {
        for (Transformation t : transformations) {
            String value = resolve(t.getValue(), moduleGroup);
            if (Transformation.APPEND.equals(t.getType())) {
                name = name + value;
            } else if (Transformation.PREPEND.equals(t.getType())) {
                name = value + name;
            } else if (Transformation.SUBTRACT.equals(t.getType())) {
                if (value.length() > 0 && name.endsWith(value)) {
                    name = name.substring(0, name.length() - value.length());
                }
            } else if (Transformation.REPLACE.equals(t.getType())) {
                if (value.length() > 0) {
                    name = name.replace(value, resolve(t.getReplacement(), moduleGroup));
                }
            }
        }
        return name;
    }

    private static String resolve(String text, ModuleGroup moduleGroup) {
        if (text == null) {
            return "";
        }
        if (moduleGroup == null || !text.contains("{")) {
            return text;
        }
        return Variable.resolveVariableReferences(moduleGroup, text);
    }
}
