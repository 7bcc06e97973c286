package data.module;

import data.Annotation;
import data.InvalidVariableNameException;
import data.Variable;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A group of modules: a whole workflow, or a part of one shown as a single box. It holds its
 * modules, its annotations and its variables; its own parameters are the ExportedParameters
 * that make parameters of its modules visible from outside the group.
 */
public class ModuleGroup extends Module {

    /**
     * Variable names may not hold braces (they end a {name} reference), and may not be blank.
     */
    private static final Pattern VALID_VARIABLE_NAME = Pattern.compile("[^{}]+");

    public ModuleGroup(ModuleGroup parentModule) {
        super(parentModule);
        this.modules = new LinkedList<Module>();
        this.annotations = new LinkedList<Annotation>();
        this.variables = new LinkedHashMap<String, Variable>();
        this.annotationsVisible = true;
    }

    @Override
    public byte getType() {
        return TYPE_MODULE_GROUP;
    }

    public List<Module> getModules() {
        return new LinkedList<Module>(modules);
    }

    /**
     * Adds the module to this group and makes the group its parent.
     */
    public void addModule(Module m) {
        if (!modules.contains(m)) {
            modules.add(m);
        }
        m.setParentModule(this);
    }

    public void removeModule(Module m) {
        modules.remove(m);
    }

    public List<Annotation> getAnnotations() {
        return new LinkedList<Annotation>(annotations);
    }

    public void addAnnotation(Annotation a) {
        annotations.add(a);
    }

    public void removeAnnotation(Annotation a) {
        annotations.remove(a);
    }

    public boolean areAnnotationsVisible() {
        return annotationsVisible;
    }

    public void setAnnotationsVisible(boolean visible) {
        this.annotationsVisible = visible;
    }

    // < Variables >

    /**
     * The variables of this group, in the order they were added.
     */
    public List<Variable> getAllVariables() {
        return new LinkedList<Variable>(variables.values());
    }

    public Set<String> getVariableNames() {
        return new LinkedHashSet<String>(variables.keySet());
    }

    public Variable getVariable(String name) {
        return variables.get(name);
    }

    /**
     * The interpreted value of the named variable, looked up in this group and then in the
     * groups around it. An unknown name is left as it was written: "{name}" ("$username" and
     * "$tempdir" keep their "$" form, which the server fills in).
     */
    public String getVariableValue(String name) {
        Set<String> resolving = RESOLVING.get();
        // a variable that refers to itself, directly or through others, stays unresolved
        if (resolving.add(name)) {
            try {
                for (ModuleGroup mg = this; mg != null; mg = mg.getParentModule()) {
                    Variable v = mg.variables.get(name);
                    if (v != null) {
                        return v.getInterpretedValue();
                    }
                }
            } finally {
                resolving.remove(name);
            }
        }
        if (name.startsWith("$")) {
            return name;
        }
        return "{" + name + "}";
    }

    /**
     * The names of the variables being resolved on this thread.
     */
    private static final ThreadLocal<Set<String>> RESOLVING = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            return new java.util.HashSet<String>();
        }
    };

    /**
     * Stores the variable under the name. Returns false, and changes nothing, when the group
     * already has a variable of that name.
     *
     * @throws InvalidVariableNameException when the name is blank or holds a brace
     */
    public boolean setVariableValue(String name, Variable variable) throws InvalidVariableNameException {
        if (name == null || name.trim().length() == 0 || !VALID_VARIABLE_NAME.matcher(name).matches()) {
            throw new InvalidVariableNameException("Invalid variable name: \"" + name + "\"");
        }
        if (variables.containsKey(name)) {
            return false;
        }
        variable.setModuleGroup(this);
        variables.put(name, variable);
        return true;
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    /**
     * The required variables of this group and the groups around it that some value in this
     * group (a parameter value, a data module value or another variable) refers to as {name}.
     */
    public Set<Variable> getUsedRequiredVariables() {
        List<String> texts = new LinkedList<String>();
        collectValueTexts(this, texts);

        Set<Variable> used = new LinkedHashSet<Variable>();
        for (ModuleGroup mg = this; mg != null; mg = mg.getParentModule()) {
            for (Variable v : mg.variables.values()) {
                if (!v.isRequired()) {
                    continue;
                }
                String ref = "{" + v.getName() + "}";
                for (String t : texts) {
                    if (t.contains(ref)) {
                        used.add(v);
                        break;
                    }
                }
            }
        }
        return used;
    }

    private static void collectValueTexts(ModuleGroup mg, List<String> texts) {
        for (Variable v : mg.variables.values()) {
            texts.add(v.getRawValue());
        }
        for (Module m : mg.modules) {
            if (m instanceof ModuleGroup) {
                collectValueTexts((ModuleGroup) m, texts);
                continue;
            }
            if (m instanceof DataModule) {
                for (Variable v : ((DataModule) m).getValues()) {
                    texts.add(v.getRawValue());
                }
            }
            for (Parameter p : m.getParameters()) {
                for (Variable v : p.getValues()) {
                    texts.add(v.getRawValue());
                }
            }
        }
    }

    // </ Variables >

    // < Metadata parameters of study modules >

    /**
     * Name of the output through which a study module passes the metadata of its files.
     */
    public static final String METADATA_OUTPUT_NAME = "Metadata";

    /**
     * Gives every study module of this group (and of the groups in it) its metadata output,
     * after its study properties were set or changed. A data module without study properties
     * loses it.
     */
    public void recreateMetadataParameters() {
        for (Module m : modules) {
            if (m instanceof ModuleGroup) {
                ((ModuleGroup) m).recreateMetadataParameters();
            } else if (m instanceof DataModule) {
                DataModule dm = (DataModule) m;
                if (dm.getStudyProperties() == null) {
                    metadataOutputRemoved(dm);
                } else if (dm.isSource() && getMetadataParameter(dm) == null) {
                    ConcreteParameter mp = new ConcreteParameter();
                    mp.setName(METADATA_OUTPUT_NAME);
                    mp.setInput(false);
                    mp.setIsMetadata(true);
                    mp.setParameterType(Parameter.TYPE_FILE);
                    mp.setCardinality(1);
                    mp.setOrder(dm.getParameters().size());
                    mp.setID(dm.getID() + "." + METADATA_OUTPUT_NAME);
                    mp.setRequired(true);
                    dm.addParameter(mp);
                }
            }
        }
    }

    /**
     * Removes the metadata outputs of the module (and with them their exports and connections),
     * once the module stopped being a study module.
     */
    public void metadataOutputRemoved(Module m) {
        for (Parameter p : m.getParameters()) {
            if (p.isMetadata()) {
                m.removeParameter(p);
            }
        }
    }

    private static Parameter getMetadataParameter(Module m) {
        for (Parameter p : m.getParameters()) {
            if (p.isMetadata()) {
                return p;
            }
        }
        return null;
    }

    // </ Metadata parameters of study modules >

    private List<Module> modules;
    private List<Annotation> annotations;
    private Map<String, Variable> variables;
    private boolean annotationsVisible;
}
