package util;

import data.Variable;
import data.loaders.Loader;
import data.loaders.WorkflowWriter;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.StudyProperties;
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

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

/**
 * Operations on the modules of a workflow: copies, IDs, and the parameters and variables of a
 * whole workflow.
 */
public class ModuleUtils {

    /** Names of the variables the server supplies when it runs a workflow */
    private static final String USERNAME_VARIABLE = "username";
    private static final String TEMPDIR_VARIABLE = "tempdir";

    /**
     * A deep copy of a module (a group with everything in it), made by writing it as .pipe XML
     * and reading it back. The copy keeps the IDs and the order of the parameters, and the
     * connections between the modules inside a copied group; it has no connections to other
     * modules and no exports. It has the same parent group, but is not in its list of modules,
     * and its values resolve variables as the original's do.
     *
     * @return the copy, or null if it could not be read back
     */
    public static Module clone(Module module) {
        ModuleGroup parent = module.getParentModule();
        ModuleGroup holder = new ModuleGroup(null);
        holder.setID("clone");
        holder.setName("clone");
        Document doc;
        try {
            holder.addModule(module);
            doc = WorkflowWriter.toDocument(holder);
        } finally {
            holder.removeModule(module);
            module.setParentModule(parent);
        }
        // connections to modules outside the copy are left out
        Set<String> ids = new HashSet<String>();
        List<Module> inside = new LinkedList<Module>();
        inside.add(module);
        if (module instanceof ModuleGroup) {
            collectDeep((ModuleGroup) module, inside);
        }
        for (Module m : inside) {
            for (Parameter p : m.getParameters()) {
                ids.add(p.getID());
            }
        }
        Nodes connections = doc.query("//connection");
        for (int i = 0; i < connections.size(); i++) {
            Element c = (Element) connections.get(i);
            if (!ids.contains(c.getAttributeValue("source")) || !ids.contains(c.getAttributeValue("sink"))) {
                c.detach();
            }
        }
        ModuleGroup copy = Loader.loadWorkflow(doc.toXML());
        if (copy == null || copy.getModules().isEmpty()) {
            return null;
        }
        Module clone = copy.getModules().get(0);
        copy.removeModule(clone);
        clone.setParentModule(parent);
        rebindVariables(clone, copy, parent);
        return clone;
    }

    /**
     * Makes the values that were read into the holder group resolve in the real parent group.
     */
    private static void rebindVariables(Module m, ModuleGroup from, ModuleGroup to) {
        for (Parameter p : m.getParameters()) {
            for (Variable v : p.getValues()) {
                if (v.getModuleGroup() == from) {
                    v.setModuleGroup(to);
                }
            }
        }
        if (m instanceof ModuleGroup) {
            for (Module child : ((ModuleGroup) m).getModules()) {
                rebindVariables(child, from, to);
            }
        }
    }

    /**
     * A copy of a data module that is a study: its files come with metadata.
     *
     * @return the study, or null if the module could not be copied
     */
    public static DataModule cloneDataAsStudy(DataModule dataModule) {
        Module clone = clone(dataModule);
        if (!(clone instanceof DataModule)) {
            return null;
        }
        DataModule study = (DataModule) clone;
        study.setStudyProperties(new StudyProperties(study));
        return study;
    }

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
            Variable c = v.clone();
            c.setOrder(v.getOrder());
            values.add(c);
        }
        clone.setValues(values);
        return clone;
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
     * parameter the ID "moduleID.parameterName". A module whose ID already has that form (any
     * name and a number, as a loaded "DirSrc_1") keeps it while it is unique, so IDs only change
     * for new modules and those with another kind of ID, such as a new group's random one.
     */
    public static void idWorkflow(ModuleGroup workflow) {
        idWorkflow(workflow, false);
    }

    /**
     * As idWorkflow(workflow); with keepIDs, every module that has an ID keeps it, and only the
     * modules without one, such as a module just added, get IDs and parameter IDs.
     */
    public static void idWorkflow(ModuleGroup workflow, boolean keepIDs) {
        if (workflow == null) {
            return;
        }
        List<Module> modules = new LinkedList<Module>();
        modules.add(workflow);
        collectDeep(workflow, modules);

        Set<String> used = new HashSet<String>();
        List<Module> needIDs = new LinkedList<Module>();
        for (Module m : modules) {
            String id = m.getID();
            if (keepIDs && id.length() > 0) {
                used.add(id);
                continue;
            }
            Matcher matcher = Pattern.compile("[A-Za-z0-9_]+_\\d+").matcher(id == null ? "" : id);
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

        for (Module m : keepIDs ? needIDs : modules) {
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
