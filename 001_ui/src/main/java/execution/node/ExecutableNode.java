package execution.node;

import data.MetadataAction;
import data.URL;
import data.module.ConcreteModule;
import data.module.Module;
import data.module.ViewerModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.SchedulerCommand;
import execution.controllers.ExecutionController;
import execution.event.ExecutionListener;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

import translation.ParameterArgument;
import translation.clObject.CLProcess;

/**
 * The node of a module in the execution graph. It holds the module, the arguments of each of its
 * parameters (inputs as they arrive, outputs as the translator names them), and, once
 * translated, one process (command line) per instance. Its name is the module's ID.
 */
public class ExecutableNode extends ExecutionNode {

    private Module module;
    private int cardinality = 1;
    private final Map<String, List<ParameterArgument>> parameterArguments = new LinkedHashMap<String, List<ParameterArgument>>();
    private List<CLProcess> processes = new ArrayList<CLProcess>();
    /**
     * Commands set directly (conditions, or a node read back from XML); they win over the
     * processes' command lines.
     */
    private final Map<Integer, String> commands = new HashMap<Integer, String>();
    private final BitSet doneInstances = new BitSet();
    private volatile boolean restarted;
    private volatile boolean restarting;
    private boolean needsProvenance;

    public ExecutableNode(String nodeName, ExecutionGraph graph, Module module) {
        super(nodeName, graph);
        this.module = module;
        if (module != null) {
            setNodeType(module.getType());
        }
    }

    public Module getModule() {
        return module;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    /**
     * The number of instances known at run time: the translated processes, or the cardinality
     * before translation.
     */
    public int getDynamicCardinality() {
        int n = Math.max(processes.size(), commands.size());
        return (n > 0) ? n : cardinality;
    }

    /**
     * A copy of the module's parameters, which callers may sort.
     */
    public List<Parameter> getParameters() {
        return (module == null) ? new LinkedList<Parameter>() : new LinkedList<Parameter>(module.getParameters());
    }

    public Parameter getParameterByName(String name) {
        return (module == null) ? null : module.getParameter(name);
    }

    public synchronized List<ParameterArgument> getParameterArguments(String parameterId) {
        return parameterArguments.get(parameterId);
    }

    public synchronized void setParameterArguments(String parameterId, List<ParameterArgument> arguments) {
        parameterArguments.put(parameterId, arguments);
    }

    /**
     * Appends an input argument to the arguments of its parameter.
     */
    public synchronized void addInputArgument(ParameterArgument argument) {
        List<ParameterArgument> list = parameterArguments.get(argument.getParameterId());
        if (list == null) {
            list = new LinkedList<ParameterArgument>();
            parameterArguments.put(argument.getParameterId(), list);
        }
        list.add(argument);
    }

    /**
     * The arguments of the output parameters, by parameter id.
     */
    public synchronized Map<String, List<ParameterArgument>> getOutputArguments() {
        Map<String, List<ParameterArgument>> ret = new LinkedHashMap<String, List<ParameterArgument>>();
        if (module == null) {
            return ret;
        }
        for (Parameter p : module.getParameters()) {
            if (!p.isInput() && parameterArguments.get(p.getID()) != null) {
                ret.put(p.getID(), parameterArguments.get(p.getID()));
            }
        }
        return ret;
    }

    /**
     * Drops the input arguments that came from the outputs of preceding nodes, so a restarted
     * node takes the new outputs of its parents.
     */
    public synchronized void resetRemoteInputParameterArguments() {
        if (module == null) {
            return;
        }
        for (Parameter p : module.getParameters()) {
            List<ParameterArgument> list = parameterArguments.get(p.getID());
            if (!p.isInput() || list == null) {
                continue;
            }
            List<ParameterArgument> kept = new LinkedList<ParameterArgument>();
            for (ParameterArgument pa : list) {
                if (pa.getPredecessorNodeId() == null) {
                    kept.add(pa);
                }
            }
            parameterArguments.put(p.getID(), kept);
        }
    }

    /**
     * The executable's location: the module's pipeline:// URL.
     */
    public URL getExecutableLocation() {
        String location = null;
        if (module instanceof ConcreteModule) {
            location = ((ConcreteModule) module).getExecLocation();
        } else if (module instanceof ViewerModule) {
            location = ((ViewerModule) module).getExecLocation();
        }
        return (location == null) ? null : URL.makeURL(location);
    }

    /**
     * The module's environment variables ("NAME=value" entries separated by ";" or new lines).
     */
    public Properties getEnvironmentProperties() {
        Properties props = new Properties();
        if (module instanceof ConcreteModule) {
            for (String entry : ((ConcreteModule) module).getEnvironmentVariables().split("[;\n]")) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    props.setProperty(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                }
            }
        }
        return props;
    }

    public List<MetadataAction> getMetadataActions() {
        if (module instanceof ConcreteModule) {
            return ((ConcreteModule) module).getMetadataActions();
        }
        return new LinkedList<MetadataAction>();
    }

    public boolean isSeparateInstanceDir() {
        return (module instanceof ConcreteModule) && ((ConcreteModule) module).isSeparateInstanceDir();
    }

    public synchronized void setProcesses(ArrayList<CLProcess> processes) {
        this.processes = (processes == null) ? new ArrayList<CLProcess>() : processes;
    }

    /**
     * The process of the instance, 0-indexed.
     */
    public synchronized CLProcess getCLProcess(int index) {
        return processes.get(index);
    }

    public CLProcess getProcess(int index) {
        return getCLProcess(index);
    }

    /**
     * The command line of the instance, 0-indexed.
     */
    public synchronized String getCommand(int index) {
        String command = commands.get(index);
        if (command != null) {
            return command;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : processes.get(index).getCommandAsList()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public synchronized void setCommand(int index, String command) {
        commands.put(index, command);
    }

    /**
     * The command lines of all instances, in instance order.
     */
    public synchronized List<String> getCommands() {
        List<String> ret = new LinkedList<String>();
        for (int i = 0; i < getDynamicCardinality(); i++) {
            ret.add(getCommand(i));
        }
        return ret;
    }

    /**
     * Marks the instance (1-based) as done.
     * @return true when every instance of the node is done
     */
    public synchronized boolean setInstanceDone(int instance) {
        if (instance > 0) {
            doneInstances.set(instance);
        }
        return isComplete();
    }

    public synchronized boolean isComplete() {
        return doneInstances.cardinality() >= getDynamicCardinality();
    }

    public synchronized void resetInstanceDone() {
        doneInstances.clear();
    }

    public synchronized void resetInstanceDone(int instance) {
        doneInstances.clear(instance);
    }

    public boolean isRestarted() {
        return restarted;
    }

    public void setRestarted(boolean restarted) {
        this.restarted = restarted;
    }

    public boolean isRestarting() {
        return restarting;
    }

    public void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    /**
     * True when metadata is generated for the outputs: the module has a metadata output.
     */
    public boolean needsMetadata() {
        for (Parameter p : getParameters()) {
            if (!p.isInput() && p.isMetadata()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an output takes its value from the output of the program (a string extract), as
     * ExtractDataAction reads it.
     */
    public boolean needsDataExtract() {
        for (Parameter p : getParameters()) {
            if (!p.isInput() && p instanceof ConcreteParameter && ((ConcreteParameter) p).getStringExtract() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean needsProvenance() {
        return needsProvenance;
    }

    public void setNeedsProvenance(boolean needsProvenance) {
        this.needsProvenance = needsProvenance;
    }

    @Override
    public SchedulerCommand getControllerCommand(ExecutionController executionController,
            ExecutionListener executionListener, ExecutionBridge executionBridge) {
        return executionBridge.createCommand(this, executionListener);
    }

    @Override
    public String getHostName() {
        URL location = getExecutableLocation();
        return (location == null || location.getHost() == null) ? "localhost" : location.getHost();
    }

    @Override
    public int getPort() {
        URL location = getExecutableLocation();
        return (location == null) ? URL.DEFAULT_PORT : location.getPort();
    }

    /**
     * The node runs on this server: its executable has no host, or names this machine.
     */
    @Override
    public boolean isLocal() {
        String host = getHostName();
        if (host.isEmpty() || host.equals("localhost") || host.equals("127.0.0.1")) {
            return true;
        }
        try {
            java.net.InetAddress address = java.net.InetAddress.getByName(host);
            return address.isLoopbackAddress() || java.net.NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The node as XML, enough to run its commands on another server: name, type, session, user,
     * base path and the command line of each instance.
     */
    @Override
    public String toXML() {
        Element root = new Element("executionnode");
        root.addAttribute(new Attribute("type", ExecutableNode.class.getName()));
        root.addAttribute(new Attribute("name", getName()));
        root.addAttribute(new Attribute("nodeType", String.valueOf(getNodeType())));
        root.addAttribute(new Attribute("sessionId", String.valueOf(getSessionId())));
        if (getUsername() != null) {
            root.addAttribute(new Attribute("username", getUsername()));
        }
        if (getBasePath() != null) {
            root.addAttribute(new Attribute("basePath", getBasePath()));
        }
        for (String command : getCommands()) {
            Element c = new Element("command");
            c.appendChild(command);
            root.appendChild(c);
        }
        return root.toXML();
    }

    public static ExecutionNode fromXML(Element root) {
        ExecutionGraph graph = new ExecutionGraph(root.getAttributeValue("sessionId"), root.getAttributeValue("username"));
        ExecutableNode node = new ExecutableNode(root.getAttributeValue("name"), graph, null);
        node.setNodeType(Byte.parseByte(root.getAttributeValue("nodeType")));
        if (root.getAttributeValue("username") != null) {
            node.setUsername(root.getAttributeValue("username"));
        }
        if (root.getAttributeValue("basePath") != null) {
            node.setBasePath(root.getAttributeValue("basePath"));
        }
        Elements commandElements = root.getChildElements("command");
        for (int i = 0; i < commandElements.size(); i++) {
            node.setCommand(i, commandElements.get(i).getValue());
        }
        node.setCardinality(commandElements.size());
        graph.addExecutableNode(node);
        return node;
    }
}
