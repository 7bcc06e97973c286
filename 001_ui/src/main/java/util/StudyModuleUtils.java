package util;

import data.Variable;
import data.module.DataModule;
import data.module.ModuleGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads the values of a study: a data source whose files come with metadata files. A study hands
 * on its files through its data output, and their metadata files through its metadata output.
 */
public class StudyModuleUtils {

    /**
     * The values a study hands on through the output of the given name: the metadata files for
     * the metadata output, else the files themselves (with their metadata attached).
     */
    public static List<Variable> getValues(DataModule study, String outputName) {
        if (ModuleGroup.METADATA_OUTPUT_NAME.equals(outputName)) {
            return getMetadataValues(study, outputName);
        }
        List<Variable> values = new LinkedList<Variable>();
        for (Variable v : study.getValues()) {
            if (v.getRawValue().trim().length() > 0) {
                values.add(v);
            }
        }
        return values;
    }

    /**
     * The metadata files of the study's values, in the order of the values, each as a value of
     * its own. Values without metadata are left out.
     */
    public static List<Variable> getMetadataValues(DataModule study, String outputName) {
        List<Variable> metadata = new LinkedList<Variable>();
        for (Variable v : study.getValues()) {
            String m = v.getMetadata();
            if (m == null || m.trim().length() == 0) {
                continue;
            }
            Variable mv = new Variable(v.getModuleGroup());
            mv.setName(v.getName());
            mv.setValue(m);
            mv.setOrder(v.getOrder());
            metadata.add(mv);
        }
        return metadata;
    }
}
