package validation;

import data.Filetype;
import data.Variable;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.Parameter;

import execution.ExecutionGraph;
import execution.ExecutionManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import network.PLConnection;
import network.net.FileCheck;

import translation.WorkflowFlattener;

import validation.exceptions.MultipleServerException;
import validation.exceptions.RequiredParameterMissingException;
import validation.exceptions.ValidationException;
import validation.exceptions.WorkflowCycleException;
import validation.parameters.IOParameter;
import validation.parameters.RequiredParameter;
import validation.parameters.TypeCheckParameter;

/**
 * Checks a workflow, or one module of it, before it is run, on a thread of its own. It finds:
 * <ul>
 * <li>more than one remote server;</li>
 * <li>a workflow without any module to execute;</li>
 * <li>required parameters that are disabled or have no value or connection, and empty data
 * sources and sinks;</li>
 * <li>connections between file parameters that have no file type in common;</li>
 * <li>conditions of conditional modules that do not parse;</li>
 * <li>input files and directories that do not exist, when the workflow runs on this machine;</li>
 * <li>cycles in the connections.</li>
 * </ul>
 * Its listeners are told of each module checked, of every problem found and of the end.
 */
public class Validation extends Thread {

    private final ModuleGroup moduleGroup;

    /** The one module to validate, or null to validate the whole workflow */
    private final Module module;

    /** True when the workflow is only validated, not run afterwards */
    private boolean standalone;

    private final List<ValidationListener> listeners = new LinkedList<ValidationListener>();

    private Set<PLConnection> connections = new LinkedHashSet<PLConnection>();

    private final List<ValidationException> exceptions = new LinkedList<ValidationException>();

    /** Module IDs of the cycles found, in the order cycle detection gives them */
    private final List<String> cyclePath = new LinkedList<String>();

    /** Answers to file checks sent to a server, by request ID */
    private final Map<UUID, FileCheck> fileCheckObjects = new HashMap<UUID, FileCheck>();

    private int numComplete;

    private volatile boolean stopped;

    /**
     * @param controller a listener to register at once, or null
     * @param moduleGroup the workflow
     * @param module the one module to validate, or null for the whole workflow
     * @param requester name of the part that asks for the validation, used to name the thread
     * @param executionManager the manager that runs the workflow after validation, or null when
     *        the workflow is only validated
     */
    public Validation(ValidationListener controller, ModuleGroup moduleGroup, Module module,
            String requester, ExecutionManager executionManager) {
        super("Validation" + (requester == null ? "" : "-" + requester));
        this.moduleGroup = moduleGroup;
        this.module = module;
        this.standalone = executionManager == null;
        if (controller != null) {
            listeners.add(controller);
        }
    }

    public void registerValidationListener(ValidationListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * @param connections the servers the workflow's modules run on
     */
    public void setConnections(Set<PLConnection> connections) {
        this.connections = connections == null ? new LinkedHashSet<PLConnection>() : connections;
    }

    /**
     * @param standalone true when the workflow is only validated, false when it is run after a
     *        successful validation; by default a workflow is run when an execution manager was given
     */
    public void setStandaloneValidation(boolean standalone) {
        this.standalone = standalone;
    }

    /**
     * Stops the validation; the listeners are told that it was cancelled.
     */
    public void stopValidation() {
        stopped = true;
    }

    public boolean isValidationStopped() {
        return stopped;
    }

    public synchronized void setFileCheckObjects(UUID id, FileCheck fileCheck) {
        fileCheckObjects.put(id, fileCheck);
    }

    public synchronized void increaseNumComplete() {
        numComplete++;
        final String message = numComplete + " file check" + (numComplete == 1 ? "" : "s") + " done";
        for (ValidationListener l : getListeners()) {
            l.validationStatusMessage2(message);
        }
    }

    /**
     * Called by cycle detection for each module found in a cycle.
     */
    public void addToCyclePath(String moduleID) {
        cyclePath.add(moduleID);
    }

    private List<ValidationListener> getListeners() {
        synchronized (listeners) {
            return new LinkedList<ValidationListener>(listeners);
        }
    }

    @Override
    public void run() {
        for (ValidationListener l : getListeners()) {
            l.validationStarted();
        }

        List<ValidationException> found = validate();

        if (stopped) {
            for (ValidationListener l : getListeners()) {
                l.validationCancel();
            }
            return;
        }
        ValidationEvent event = new ValidationEvent(standalone, found);
        for (ValidationListener l : getListeners()) {
            l.validationExceptions(new LinkedList<ValidationException>(found));
            l.validationComplete(event);
        }
    }

    /**
     * Runs every check on the calling thread.
     * @return the problems found, errors and warnings
     */
    public List<ValidationException> validate() {
        exceptions.clear();
        cyclePath.clear();

        status("Checking servers...");
        int remoteServers = 0;
        for (PLConnection c : connections) {
            if (!c.isLocal()) {
                remoteServers++;
            }
        }
        if (remoteServers > 1) {
            exceptions.add(new MultipleServerException(CreateErrorMessage.findMultipleServersMessage()));
        }

        List<Module> modules = new LinkedList<Module>();
        if (module != null) {
            modules.add(module);
        } else {
            collectModules(moduleGroup, modules);
            boolean hasExecutable = false;
            for (Module m : modules) {
                hasExecutable |= isExecutable(m);
            }
            if (!hasExecutable) {
                exceptions.add(new ValidationException(CreateErrorMessage.noExecutablesMessage(), moduleGroup.getID()));
            }
        }

        boolean checkLocalFiles = remoteServers == 0;
        for (Module m : modules) {
            if (stopped) {
                return exceptions;
            }
            for (ValidationListener l : getListeners()) {
                l.validationModule(m.getID());
            }
            status("Validating " + m.getName() + "...");
            checkRequiredParameters(m);
            checkTypes(m);
            if (m instanceof ConditionalModule) {
                checkCondition((ConditionalModule) m);
            }
            if (checkLocalFiles) {
                checkInputFiles(m);
            }
        }

        if (module == null && !stopped) {
            status("Checking for cycles...");
            ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(moduleGroup, true);
            if (new CycleDetection(this, graph).cycleDetect()) {
                exceptions.add(new WorkflowCycleException("The connections of the workflow form a cycle.",
                        cyclePath));
            }
        }
        status("Validation complete");
        return exceptions;
    }

    private void status(String message) {
        for (ValidationListener l : getListeners()) {
            l.validationStatusMessage(message);
        }
    }

    private static void collectModules(ModuleGroup group, List<Module> modules) {
        for (Module m : group.getModules()) {
            if (m instanceof ModuleGroup) {
                collectModules((ModuleGroup) m, modules);
            } else {
                modules.add(m);
            }
        }
    }

    private static boolean isExecutable(Module m) {
        return m instanceof ConcreteModule || m instanceof WebServiceModule
                || m instanceof ViewerModule || m instanceof ConditionalModule;
    }

    private static boolean hasValue(List<Variable> values) {
        for (Variable v : values) {
            if (v.getRawValue().trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    private void addRequired(Module m, Parameter p, boolean disabled, String msgType) {
        String paramID = p == null ? null : p.getID();
        String name = p == null ? "" : p.getName();
        RequiredParameter rp = new RequiredParameter(name, false, m.getID(), paramID, disabled, msgType);
        exceptions.add(new RequiredParameterMissingException(
                CreateErrorMessage.findRequiredParameterMessage(rp), m.getID(), paramID));
    }

    /**
     * A data source needs values; a data sink needs values, or a path when it dumps a directory.
     * An input of another module that is required must be enabled and have a value or a
     * connection.
     */
    private void checkRequiredParameters(Module m) {
        if (m instanceof DataModule) {
            DataModule dm = (DataModule) m;
            if (hasValue(dm.getValues())) {
                return;
            }
            if (dm.isSource()) {
                addRequired(m, dm.getParameter(), false, "requiredDataSourceEmpty");
            } else if (dm.isDirMode()) {
                addRequired(m, dm.getParameter(), false, "requiredDirDumpEmptyPath");
            } else {
                addRequired(m, dm.getParameter(), false, "requiredDataSinkEmpty");
            }
            return;
        }
        for (Parameter p : m.getParameters()) {
            if (!p.isRequired() || !p.isInput()) {
                continue;
            }
            if (!p.isEnabled()) {
                addRequired(m, p, true, "requiredParameterNotEnabled");
            } else if (p.getCardinality() != 0 && p.getConcreteConnections().isEmpty()
                    && !hasValue(p.getValues())) {
                addRequired(m, p, false, "requiredParameterMissing");
            }
        }
    }

    /**
     * Each enabled connection from a file output of this module must reach an input that
     * accepts one of its file types.
     */
    private void checkTypes(Module m) {
        for (Parameter out : m.getParameters()) {
            if (out.isInput() || !out.isEnabled() || !Parameter.TYPE_FILE.equals(out.getParameterType())) {
                continue;
            }
            for (Parameter in : out.getConcreteConnections()) {
                if (!in.isEnabled() || !Parameter.TYPE_FILE.equals(in.getParameterType())) {
                    continue;
                }
                if (!shareFiletype(out.getFileTypes(), in.getFileTypes())) {
                    TypeCheckParameter tcp = new TypeCheckParameter(out, m, in, in.getModule(),
                            "typeCheckBetweenModules");
                    exceptions.add(new ValidationException(
                            CreateErrorMessage.findTypecheckMessage(tcp), m.getID()));
                }
            }
        }
    }

    private static boolean shareFiletype(List<Filetype> types1, List<Filetype> types2) {
        if (types1.isEmpty() || types2.isEmpty()) {
            return true;
        }
        for (Filetype t1 : types1) {
            for (Filetype t2 : types2) {
                if (TypeCheck.isCompatibleTypes(t1, t2)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkCondition(ConditionalModule cm) {
        String source = cm.getSourceCode();
        if (source == null || source.trim().length() == 0) {
            exceptions.add(new ValidationException("The conditional module has no condition.", cm.getID()));
            return;
        }
        for (String error : programming.Validator.validate(cm, source)) {
            exceptions.add(new ValidationException(error, cm.getID()));
        }
    }

    /**
     * Files and directories given as values of unconnected inputs, and of data sources, must
     * exist on this machine. Values on another host are left to that host.
     */
    private void checkInputFiles(Module m) {
        List<Parameter> inputs = new LinkedList<Parameter>();
        if (m instanceof DataModule) {
            if (((DataModule) m).isSource()) {
                inputs.add(((DataModule) m).getParameter());
            }
        } else {
            for (Parameter p : m.getParameters()) {
                if (p.isInput() && p.isEnabled() && p.getConcreteConnections().isEmpty()) {
                    inputs.add(p);
                }
            }
        }
        for (Parameter p : inputs) {
            boolean isDir = Parameter.TYPE_DIRECTORY.equals(p.getParameterType());
            if (!isDir && !Parameter.TYPE_FILE.equals(p.getParameterType())) {
                continue;
            }
            for (Variable v : p.getValues()) {
                String value = v.getInterpretedValue().trim();
                if (value.length() == 0) {
                    continue;
                }
                data.URL url = data.URL.isValidURL(value) ? data.URL.makeURL(value) : null;
                if (url != null && (!url.isPipelineURL() || !url.isLocalhost())) {
                    continue;
                }
                String path = url == null ? value : url.getPath();
                File f = new File(path);
                boolean ok = isDir ? f.isDirectory() : f.exists();
                if (!ok) {
                    String flag = (m instanceof DataModule) ? (isDir ? "inputDirectory" : "inputFileDataSource")
                            : (isDir ? "inputDirectory" : "inputFile");
                    IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), path, flag);
                    exceptions.add(new ValidationException(
                            CreateErrorMessage.findIOParameterMessage(iop), m.getID()));
                }
            }
        }
    }
}
