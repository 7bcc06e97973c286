package util;

import data.Variable;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Operations on the modules of a workflow: copies, IDs, and the parameters and variables of a
 * whole workflow.
 */
public class ModuleUtils {

    /** Names of the variables the server supplies when it runs a workflow */
    private static final String USERNAME_VARIABLE = "username";
    private static final String TEMPDIR_VARIABLE = "tempdir";

    /**
     * A copy of the parameter that can be edited without changing the original: the same
     * settings, copies of its values, and the same ID and module, but no connections or exports.
     */
    public static ConcreteParameter cloneConcreteParameter(ConcreteParameter cp) {
        ConcreteParameter clone = new ConcreteParameter();
        clone.setID(cp.getID());
        clone.setModule(cp.getModule());
        clone.setName(cp.getName());
        clone.setDescription(cp.getDescription());
        clone.setInput(cp.isInput());
        clone.setCLPrefix(cp.getCLPrefix());
        clone.setCLPrefixSpaced(cp.isCLPrefixSpaced());
        clone.setCLPrefixForAllArguments(cp.isUsingCLPrefixForAllArguments());
        clone.setTransformedParameterIncluded(cp.isTransformedParameterIncluded());
        clone.setRequired(cp.isRequired());
        clone.setOrder(cp.getOrder());
        clone.setDependents(new LinkedList<String>(cp.getDependents()));
        clone.setDependees(new LinkedList<String>(cp.getDependees()));
        clone.setTransformations(cp.getTransformations());
        clone.setMetadataElements(cp.getMetadataElements());
        clone.setEnabled(cp.isEnabled());
        clone.setParameterType(cp.getParameterType());
        clone.setFileTypes(cp.getFileTypes());
        clone.setSelectedFiletype(cp.getSelectedFiletype());
        clone.setCardinality(cp.getCardinality());
        clone.setCardinalityBase(cp.getCardinalityBase());
        clone.setEnumerations(cp.getEnumerations());
        clone.setTransformationBase(cp.getTransformationBase());
        clone.setIsListFile(cp.isListFile());
        clone.setHideData(cp.isHideData());
        clone.setStringExtract(cp.getStringExtract());
        clone.setIsMetadata(cp.isMetadata());
        clone.setPredefinedParameterFlag(cp.isPredefinedParameter());
        clone.setUnknownNumberOfArguments(cp.hasUnknownNumberOfArguments());
        clone.setDepth(cp.getDepth());
        clone.setDegree(cp.getDegree());
        List<Variable> values = new LinkedList<Variable>();
        for (Variable v : cp.getValues()) {
            values.add(cloneVariable(v));
        }
        clone.setValues(values);
        return clone;
    }

    static Variable cloneVariable(Variable v) {
        Variable c = new Variable(v.getModuleGroup());
        c.setName(v.getName());
        c.setValue(v.getRawValue());
        c.setMetadata(v.getMetadata(), false);
        c.setLocalMetadata(v.getLocalMetadata());
        c.setOrder(v.getOrder());
        c.setRequired(v.isRequired());
        c.setSecret(v.isSecret());
        c.setDescription(v.getDescription());
        return c;
    }

    /**
     * @return every parameter of every module in the group and the groups in it; the groups'
     *         own (exported) parameters are not included
     */
    public static List<Parameter> getDeepModuleParameters(ModuleGroup moduleGroup) {
        List<Parameter> parameters = new LinkedList<Parameter>();
        for (Module m : moduleGroup.getModules()) {
            if (m instanceof ModuleGroup) {
                parameters.addAll(getDeepModuleParameters((ModuleGroup) m));
            } else {
                parameters.addAll(m.getParameters());
            }
        }
        return parameters;
    }

    /**
     * Gives every module of the workflow, groups included, an ID made of its name (letters,
     * digits and '_' only) and a number, as in "Smooth_1", unique in the whole workflow; and every
     * parameter the ID "moduleID.parameterName". A module whose ID already has that form, for its
     * current name, keeps it, so IDs only change for new or renamed modules.
     */
    public static void idWorkflow(ModuleGroup workflow) {
        if (workflow == null) {
            return;
        }
        List<Module> modules = new LinkedList<Module>();
        modules.add(workflow);
        collectDeep(workflow, modules);

        Set<String> used = new HashSet<String>();
        List<Module> needIDs = new LinkedList<Module>();
        for (Module m : modules) {
            String base = idBase(m);
            String id = m.getID();
            Matcher matcher = Pattern.compile(Pattern.quote(base) + "_(\\d+)").matcher(id == null ? "" : id);
            if (matcher.matches() && used.add(id)) {
                continue;
            }
            needIDs.add(m);
        }

        Map<String, Integer> next = new HashMap<String, Integer>();
        for (Module m : needIDs) {
            String base = idBase(m);
            int n = next.containsKey(base) ? next.get(base) : 1;
            while (used.contains(base + "_" + n)) {
                n++;
            }
            String id = base + "_" + n;
            used.add(id);
            next.put(base, n + 1);
            m.setID(id);
        }

        for (Module m : modules) {
            for (Parameter p : m.getParameters()) {
                if (p.isConcrete()) {
                    p.setID(m.getID() + "." + p.getName());
                }
            }
        }
    }

    private static String idBase(Module m) {
        String name = m.getName() == null ? "" : m.getName().replaceAll("[^A-Za-z0-9_]", "");
        return name.length() == 0 ? "Module" : name;
    }

    private static void collectDeep(ModuleGroup group, List<Module> modules) {
        for (Module m : group.getModules()) {
            modules.add(m);
            if (m instanceof ModuleGroup) {
                collectDeep((ModuleGroup) m, modules);
            }
        }
    }

    /**
     * Removes the "username" variable (any case) from the workflow and the groups in it, so the
     * server's own value is used when it runs.
     */
    public static void removeUsernameVariable(ModuleGroup workflow) {
        removeVariable(workflow, USERNAME_VARIABLE);
    }

    /**
     * Removes the "tempdir" variable (any case) from the workflow and the groups in it, so the
     * server's own value is used when it runs.
     */
    public static void removeTempdirVariable(ModuleGroup workflow) {
        removeVariable(workflow, TEMPDIR_VARIABLE);
    }

    private static void removeVariable(ModuleGroup group, String name) {
        if (group == null) {
            return;
        }
        for (String varName : new LinkedList<String>(group.getVariableNames())) {
            if (varName.equalsIgnoreCase(name)) {
                group.removeVariable(varName);
            }
        }
        for (Module m : group.getModules()) {
            if (m instanceof ModuleGroup) {
                removeVariable((ModuleGroup) m, name);
            }
        }
    }
}
