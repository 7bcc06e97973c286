package validation;

import data.Filetype;
import data.PreferencesConstants;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkListener;
import network.NetworkManager;
import network.PLConnection;
import network.net.Communicator;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.FileCheck;
import network.net.ProblemReply;

import pipeline.Preferences;

import translation.WorkflowFlattener;

import validation.exceptions.CacheDirectoryException;
import validation.exceptions.IncompatibleVersionsException;
import validation.exceptions.MultipleServerException;
import validation.exceptions.RequiredParameterMissingException;
import validation.exceptions.ServerNotFoundException;
import validation.exceptions.ValidationException;
import validation.exceptions.WorkflowCycleException;
import validation.parameters.CardinalityParameter;
import validation.parameters.IOParameter;
import validation.parameters.RequiredParameter;
import validation.parameters.TypeCheckParameter;

/**
 * Checks a workflow, or one module of it, before it is run, on a thread of its own. It finds:
 * <ul>
 * <li>more than one remote server, a remote server that cannot be connected to or runs another
 * version, and a cache directory that cannot be written when the workflow runs on this machine;</li>
 * <li>a workflow without any module to execute;</li>
 * <li>required parameters that are disabled or have no value or connection, and empty data
 * sources and sinks;</li>
 * <li>inputs whose number of values is not a multiple of their cardinality, and data sinks
 * other than directory dumps with more than one connection;</li>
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

    /** How long to wait for the servers' answers to file checks */
    private static final long FILE_CHECK_TIMEOUT_MS = 30000;

    /** How long to wait for a connection to a server, in seconds */
    private static final int CONNECT_TIMEOUT_SEC = 120;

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
    private List<ValidationException> validate() {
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
        } else if (remoteServers == 1) {
            connectServer();
        } else {
            File cacheDir = new File(Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation));
            cacheDir.mkdirs();
            if (!cacheDir.isDirectory() || !cacheDir.canWrite()) {
                exceptions.add(new CacheDirectoryException("The cache directory " + cacheDir
                        + " cannot be created or written. Change it in the preferences."));
            }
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
        List<FileToCheck> remoteFiles = new LinkedList<FileToCheck>();
        for (Module m : modules) {
            if (stopped) {
                return exceptions;
            }
            for (ValidationListener l : getListeners()) {
                l.validationModule(m.getID());
            }
            status("Validating " + m.getName() + "...");
            checkRequiredParameters(m);
            checkCardinality(m);
            checkTypes(m);
            if (m instanceof ConditionalModule) {
                checkCondition((ConditionalModule) m);
            }
            checkInputFiles(m, checkLocalFiles, remoteFiles);
        }
        if (!remoteFiles.isEmpty() && !stopped) {
            checkRemoteFiles(remoteFiles);
        }

        if (module == null && !stopped) {
            status("Checking for cycles...");
            ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(moduleGroup, true);
            if (new CycleDetection(this, graph).cycleDetect()) {
                exceptions.add(new WorkflowCycleException("The connections of the workflow form a cycle: "
                        + String.join(" -> ", cyclePath), cyclePath));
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
     * A required parameter of another module must be enabled, and a required input must have a
     * value or a connection.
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
            if (!p.isRequired()) {
                continue;
            }
            if (!p.isEnabled()) {
                addRequired(m, p, true, "requiredParameterNotEnabled");
            } else if (p.isInput() && p.getCardinality() != 0 && p.getConcreteConnections().isEmpty()
                    && !hasValue(p.getValues())) {
                addRequired(m, p, false, "requiredParameterMissing");
            }
        }
    }

    /**
     * An unconnected input with values needs a whole number of values per instance; a data sink
     * takes more than one connection only as a directory dump.
     */
    private void checkCardinality(Module m) {
        if (m instanceof DataModule) {
            DataModule dm = (DataModule) m;
            if (!dm.isSource() && !dm.isDirMode() && dm.getParameter().getConcreteConnections().size() > 1) {
                CardinalityParameter cp = new CardinalityParameter(0, 0, 0, m.getID(),
                        dm.getParameter().getName(), "outputMultipleConnections");
                exceptions.add(new ValidationException(CreateErrorMessage.findCardinalityParameterMessage(cp), m.getID()));
            }
            return;
        }
        for (Parameter p : m.getParameters()) {
            if (!p.isInput() || !p.isEnabled() || p.getCardinality() <= 0 || !p.getConcreteConnections().isEmpty()) {
                continue;
            }
            int count = 0;
            for (Variable v : p.getValues()) {
                if (v.getRawValue().trim().length() > 0) {
                    count++;
                }
            }
            if (count % p.getCardinality() != 0) {
                CardinalityParameter cp = new CardinalityParameter(count, p.getCardinality(), 0, m.getID(),
                        p.getName(), "inputBoundParam");
                exceptions.add(new ValidationException(CreateErrorMessage.findCardinalityParameterMessage(cp), m.getID()));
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
     * A file or directory to look for: a value of an unconnected input or of a data source.
     */
    private static class FileToCheck {
        final Module module;
        final Parameter parameter;
        final String path;
        final boolean isDir;
        final String host;
        final int port;

        FileToCheck(Module module, Parameter parameter, String path, boolean isDir, String host, int port) {
            this.module = module;
            this.parameter = parameter;
            this.path = path;
            this.isDir = isDir;
            this.host = host;
            this.port = port;
        }

        void addMissing(List<ValidationException> exceptions) {
            String flag = (module instanceof DataModule) ? (isDir ? "inputDirectory" : "inputFileDataSource")
                    : (isDir ? "inputDirectory" : "inputFile");
            IOParameter iop = new IOParameter(parameter, parameter.getName(), false, module.getID(), path, flag);
            exceptions.add(new ValidationException(CreateErrorMessage.findIOParameterMessage(iop), module.getID()));
        }
    }

    /**
     * Files and directories given as values of unconnected inputs, and of data sources, must
     * exist. Those on this machine are looked for here when the workflow runs here; those on a
     * server are collected to be asked of the server.
     */
    private void checkInputFiles(Module m, boolean checkLocalFiles, List<FileToCheck> remoteFiles) {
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
                if (url != null && !url.isPipelineURL()) {
                    continue;
                }
                int port = url == null ? 0 : (url.getPort() > 0 ? url.getPort() : data.URL.DEFAULT_PORT);
                if (url != null && remoteConnection(url.getHost(), port) != null) {
                    remoteFiles.add(new FileToCheck(m, p, url.getPath(), isDir, url.getHost(), port));
                    continue;
                }
                if (!checkLocalFiles || (url != null && !url.isLocalhost())) {
                    continue;
                }
                FileToCheck local = new FileToCheck(m, p, url == null ? value : url.getPath(), isDir, null, 0);
                File f = new File(local.path);
                if (!(isDir ? f.isDirectory() : f.exists())) {
                    local.addMissing(exceptions);
                }
            }
        }
    }

    /**
     * Takes the answers to the file checks of one validation, which the network manager sends to
     * it by name, and hands each to the listener named in its request.
     */
    private static class FileCheckReplies extends AbstractManager {

        private static FileCheckReplies replies;
        private static NetworkManager networkManager;

        private FileCheckReplies() {
            super("Validation");
        }

        /**
         * @return the one taker of answers of the network manager, joined to it when first asked
         */
        static synchronized FileCheckReplies of(NetworkManager nm) {
            if (replies == null || networkManager != nm) {
                replies = new FileCheckReplies();
                networkManager = nm;
                nm.addSubscriber(replies);
            }
            return replies;
        }

        /**
         * Answers are handled at once on the network manager's thread; this manager has no
         * thread of its own.
         */
        @Override
        public void receiveMessage(Message m) {
            if (accepts(m)) {
                executeMessage(m);
            }
        }

        @Override
        protected void executeMessage(Message m) {
            if (!m.getMessage().equals("fileCheck") || !(m.getObject() instanceof Map)) {
                return;
            }
            Map<?, ?> reply = (Map<?, ?>) m.getObject();
            Object original = reply.get(MessageKeys.OriginalMessage);
            if (!(original instanceof Message) || !(((Message) original).getObject() instanceof Map)) {
                return;
            }
            Object listener = ((Map<?, ?>) ((Message) original).getObject()).get(MessageKeys.NetworkListener);
            Object fileCheck = reply.get(MessageKeys.FileCheck);
            if (listener instanceof NetworkListener && fileCheck instanceof FileCheck) {
                ((NetworkListener) listener).netFileCheckResponse((FileCheck) fileCheck);
            }
        }
    }

    /**
     * @return the connection to the remote server at the host and port, or null
     */
    private PLConnection remoteConnection(String host, int port) {
        for (PLConnection c : connections) {
            if (!c.isLocal() && c.fqdn != null && c.fqdn.equalsIgnoreCase(host) && c.port == port) {
                return c;
            }
        }
        return null;
    }

    /**
     * Connects to the remote server of the workflow unless a connection is made already. A server
     * that cannot be reached, or whose version differs from this program's, is reported.
     */
    private void connectServer() {
        for (final PLConnection c : connections) {
            if (c.isLocal() || c.communicatorID != null) {
                continue;
            }
            status("Connecting to " + c.getHostAndPort() + "...");
            // the ID of the connection, and the last state it reached before failing
            final String[] result = new String[2];
            final CountDownLatch done = new CountDownLatch(1);
            ConnectionManager.getConnectionManager().getConnection(c.fqdn, c.port, c.username, c.password, new NetworkAdapter() {
                @Override
                public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
                    result[0] = commID;
                    done.countDown();
                }

                @Override
                public void netOpFailed(ProblemReply prob) {
                    done.countDown();
                }

                @Override
                public void netConnectionStatus(ConnectionStatus status) {
                    if ("Not Connected".equals(status.getCurrentStatus())) {
                        done.countDown();
                    } else if (done.getCount() > 0) {
                        result[1] = status.getCurrentStatus();
                    }
                }
            });
            try {
                for (int i = 0; i < CONNECT_TIMEOUT_SEC && !stopped && !done.await(1, TimeUnit.SECONDS); i++) {
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            if (result[0] != null && result[0].length() > 1) {
                c.communicatorID = result[0];
            } else if ("Incompatible versions".equals(result[1])) {
                exceptions.add(new IncompatibleVersionsException(CreateErrorMessage.findIncompatibleVersionsMessage()));
            } else if (!stopped) {
                exceptions.add(new ServerNotFoundException("Unable to connect to the server " + c.getHostAndPort() + ".",
                        c.getHostAndPort(), modulesOn(c)));
            }
        }
    }

    /**
     * @return the IDs of the modules of the workflow that run on the server
     */
    private List<String> modulesOn(PLConnection c) {
        List<Module> all = new LinkedList<Module>();
        collectModules(moduleGroup, all);
        List<String> ids = new LinkedList<String>();
        for (Module m : all) {
            String address = m instanceof DataModule ? ((DataModule) m).getServerAddress() : null;
            String location = m instanceof ConcreteModule ? ((ConcreteModule) m).getExecLocation()
                    : address == null ? null : data.URL.PIPELINE_PROTOCOL + "://" + address + "/";
            data.URL url = location == null ? null : data.URL.makeURL(location);
            if (url != null && c.fqdn.equalsIgnoreCase(url.getHost())
                    && c.port == (url.getPort() > 0 ? url.getPort() : data.URL.DEFAULT_PORT)) {
                ids.add(m.getID());
            }
        }
        return ids;
    }

    /**
     * Asks the servers, over the connections made to them, whether the files exist, and waits
     * up to FILE_CHECK_TIMEOUT_MS for the answers. Files on a server without a connection, and
     * checks left unanswered, are passed over.
     */
    private void checkRemoteFiles(List<FileToCheck> files) {
        NetworkManager nm = NetworkManager.getNetworkManager();
        if (nm == null) {
            return;
        }
        Semaphore answers = new Semaphore(0);
        Map<UUID, FileToCheck> sent = new HashMap<UUID, FileToCheck>();
        FileCheckReplies replies = FileCheckReplies.of(nm);
        for (FileToCheck f : files) {
            PLConnection c = remoteConnection(f.host, f.port);
            String communicatorID = c.communicatorID;
            if (communicatorID == null) {
                Communicator comm = nm.findClientConnection(c.fqdn, c.port, c.username);
                communicatorID = comm == null ? null : comm.getID();
            }
            if (communicatorID == null) {
                continue;
            }
            UUID id = UUID.randomUUID();
            sent.put(id, f);
            Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
            attachment.put(MessageKeys.CommunicatorID, communicatorID);
            attachment.put(MessageKeys.Path, f.path);
            attachment.put(MessageKeys.NetworkListener, new NetworkListenerHelper(answers, this, id));
            nm.receiveMessage(replies.createMessage(NetworkManager.NAME, "fileCheck", attachment));
        }
        if (sent.isEmpty()) {
            return;
        }
        status("Checking " + sent.size() + " file" + (sent.size() == 1 ? "" : "s") + " on the server...");
        try {
            answers.tryAcquire(sent.size(), FILE_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (Map.Entry<UUID, FileToCheck> e : sent.entrySet()) {
                FileCheck fc = fileCheckObjects.get(e.getKey());
                FileToCheck f = e.getValue();
                if (fc == null) {
                    System.err.println("Validation: no answer from " + f.host + " about " + f.path);
                } else if (!fc.exists() || (f.isDir && !fc.isDirectory())) {
                    f.addMissing(exceptions);
                }
            }
        }
    }
}
