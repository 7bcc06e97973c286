/*
 * Builds the in-memory model of a pipeline from an XML definition document, running every step
 * from the constructor in a fixed order. Variables are parsed first because each module is built
 * with them. Modules are then parsed and indexed by ID, and a Connections object is built over the
 * sorted ID list. The precedence order from Connections drives two passes: one pushes list
 * variables from source ports to sink ports, the other collects the workflow's input and output
 * port names. Between those passes, data and study modules register filename rewrites on the
 * shared Connections object.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Document;
import nu.xom.Node;

import util.pipescript.util.Logger;
import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

/**
 * Workflow data for a pipeline, represented by a DAG of connected modules.
 * @see Connections
 * @see Module
 * @see Port
 */
public class Workflow {
    /**
     * Supplies filename scoping and iterative expansion, plus the parameter flags read here: abort
     * is passed to Connections, and factored decides whether expanded rewrite rules are added.
     */
    private Script scripter;
    private List<Module> modules;
    /**
     * These category lists only hold modules that are also in modules, so each such module is in
     * two lists.
     */
    private List<Module> dataModules;
    private List<Module> studyModules;
    private List<Module> conditionalModules;

    /**
     * Built from the index keys, so a duplicated ID appears once; every commandOrder entry is a
     * position in this list.
     */
    private List<String> moduleIDs;                 // unique, sorted list of module IDs
    private Map<String, Module> moduleIndex;        // maps module IDs to module definitions
    private Connections connections;
    private Variables variables;

    private Set<String> usedPortNames;             // upstream source port names of required file input ports
    private Set<String> inputPortNames;            // used port names not produced by any module output
    /**
     * A port made only by a module with no input ports is left out of this set, so when another
     * module uses it, it becomes a workflow input.
     */
    private Set<String> outputPortNames;           // required file output port IDs of modules with inputs

    /**
     * Constructor (parses the XML pipeline definition document)
     *
     * @param pipeline -- pipeline structure document
     */
    public Workflow(Document pipeline, Script scripter) {
        // All collections are created before any parsing step runs, since those steps fill them.
        this.scripter = scripter;
        modules = new ArrayList<Module>();
        dataModules = new ArrayList<Module>();
        studyModules = new ArrayList<Module>();
        conditionalModules = new ArrayList<Module>();
        moduleIDs = new ArrayList<String>();
        moduleIndex = new HashMap<String, Module>();

        // 0. extract all the variable definitions
        variableDefinitions(pipeline);

        // 1. extract all module elements from the pipeline definition
        //    create and index Module objects representing them
        moduleDefinitions(pipeline);

        // 2. resolve module dependencies by creating a topological precedence ordering
        //    and use the ordering to propagate list variables across connections
        int[] commandOrder = connections.getPrecedenceOrder();

        // Runs after the precedence order exists: upstream modules come first, so a module has
        // already absorbed upstream list variables before its own outputs are handled, and
        // propagation reaches the whole chain in one pass.
        portConnections(commandOrder);

        // Must follow portConnections, because the rewrites are scoped by each module's list
        // variables after propagation.
        deriveFilename();

        // 3. determine the input and output port sets
        deriveWorkflowPorts(commandOrder);
    }

    /**
     * Extract 'variable' elements from the XML workflow definition.
     * @param pipeline -- definition document
     */
    private void variableDefinitions(Document pipeline) {
        // Every 'variable' node is added to a local Variables object, which is stored only once
        // the loop ends.
        List<Node> variableNodes = XOMUtils.getNodesWithName(pipeline, "variable");
        Variables vars = new Variables();
        for (Node v : variableNodes)
            vars.addVariable(v);
        variables = vars;
    }

    /**
     * Extract 'module' (or '(data|study|conditional|viewer)Module') elements from the XML workflow definition.
     * @param pipeline -- definition document
     */
    private void moduleDefinitions(Document pipeline) {
        // All node kinds are collected up front; connection and moduleGroup nodes are used only
        // when Connections is built at the end.
        List<Node> connectionNodes = XOMUtils.getNodesWithName(pipeline, "connection");
        List<Node> progModuleNodes = XOMUtils.getNodesWithName(pipeline, "module");
        List<Node> dataModuleNodes = XOMUtils.getNodesWithName(pipeline, "dataModule");
        List<Node> studyModuleNodes = XOMUtils.getNodesWithName(pipeline, "studyModule");
        List<Node> conditionalModuleNodes = XOMUtils.getNodesWithName(pipeline, "conditionalModule");
        List<Node> moduleGroupNodes = XOMUtils.getNodesWithName(pipeline, "moduleGroup");
        List<Node> viewerModuleNodes = XOMUtils.getNodesWithName(pipeline, "viewerModule");

        // Categories are parsed in this order: module, viewerModule, dataModule, studyModule,
        // conditionalModule. On a duplicate ID, the later put replaces the earlier entry in the
        // index, but both stay in modules. For example, a dataModule "A" after a plain module "A"
        // wins the index.
        for (Node m : progModuleNodes) {          // parse and index modules
            Module module = new Module(m, variables, scripter);
            if (moduleIndex.containsKey(module.getModuleID()))
                Logger.logger.warning("**** Warning:  multiple modules with name " + module.getModuleID() + ", results unpredictable.");
            moduleIndex.put(module.getModuleID(), module);
            modules.add(module);
        }

        // Viewer modules are built as plain Module objects and get no category list of their own.
        for (Node m : viewerModuleNodes) {          // parse view modules
            Module module = new Module(m, variables, scripter);
            if (moduleIndex.containsKey(module.getModuleID()))
                Logger.logger.warning("**** Warning:  multiple modules with name " + module.getModuleID() + ", results unpredictable.");
            moduleIndex.put(module.getModuleID(), module);
            modules.add(module);
        }
        for (Node m : dataModuleNodes) {          // parse and index data modules
            Module module = new DataModule(m, variables, scripter);
            if (moduleIndex.containsKey(module.getModuleID()))
                Logger.logger.warning("**** Warning:  multiple modules with name " + module.getModuleID() + ", results unpredictable.");
            moduleIndex.put(module.getModuleID(), module);
            modules.add(module);
            dataModules.add(module);
        }
        for (Node m : studyModuleNodes) {          // parse and index ''study''-type modules
            Module module = new StudyModule(m, variables, scripter);
            if (moduleIndex.containsKey(module.getModuleID()))
                Logger.logger.warning("**** Warning:  multiple modules with name " + module.getModuleID() + ", results unpredictable.");
            moduleIndex.put(module.getModuleID(), module);
            modules.add(module);
            studyModules.add(module);
        }
        for (Node m : conditionalModuleNodes) {          // parse and index conditional modules
            Module module = new ConditionalModule(m, variables, scripter);
            if (moduleIndex.containsKey(module.getModuleID()))
                Logger.logger.warning("**** Warning:  multiple modules with name " + module.getModuleID() + ", results unpredictable.");
            moduleIndex.put(module.getModuleID(), module);
            modules.add(module);
            conditionalModules.add(module);
        }

        // Sorting gives each module a fixed position, which the int precedence order refers to.
        for (String key : moduleIndex.keySet())
            moduleIDs.add(key);
        Collections.sort(moduleIDs);

        Logger.logger.debug(" defined module ids:");
        Logger.logger.debug(StringUtils.joinList(moduleIDs, "\n#\t  "));
        Logger.logger.debug("");

        // These asserts run only when assertions are enabled.
        assert scripter != null : "Workflow: scripter not initialized";
        assert scripter.parameter != null : "Workflow: scripter.parameter not initialized";
        // Connections receives unmodifiable views of the IDs and modules, and the abort flag from
        // the script parameters.
        connections = new Connections(connectionNodes, moduleGroupNodes, getModuleIDs(), getModules(), scripter.parameter.abort);
        assert getConnections() != null : "Workflow.getConnections() should not return null";
    }

    /**
     * parse port connections defined by the workflow
     * Propagate list variables across port connections
     */
    private void portConnections(int[] commandOrder) {
        // commandOrder[i] maps the i-th step to a position in moduleIDs, so modules are visited in
        // dependency order, not alphabetical order.
        for (int i = 0; i < moduleIDs.size(); i++) {
            String moduleID = moduleIDs.get(commandOrder[i]);
            Module module = moduleIndex.get(moduleID);

            Set<String> mListVars = module.getListVariables();
            // A module with no list variables skips this step; its ports pass nothing on.
            if (mListVars.size() > 0) {
                for (Port p : module.getOutputPorts()) {
                    // Each output port takes on all of its module's list variables.
                    p.getListVariables().addAll(mListVars);
                    String pID = p.getID();
                    Logger.logger.debug("");
                    Logger.logger.debug(String.format(" source %s has type %s", pID, p.getType()));
                    // Looks up the IDs of the sink ports that this source port feeds.
                    List<String> idOfSourceConnections = connections.getSourceConnections().get(pID);

                    for (String portIndex : idOfSourceConnections) {
                        // Sinks are looked up in the static Port index; an ID with no Port there
                        // is skipped.
                        Port q = Port.getPortIndex().get(portIndex);
                        if (q == null)
                            continue;
                        Logger.logger.debug(String.format("   sink %s has type %s", portIndex, q.getType()));

                        // On matching types, the sink port gets the variables. Its owning module
                        // gets them too unless the port is infinite, so that module passes them on
                        // when it is visited later.
                        if (p.getType().equals(q.getType())) {
                            q.getListVariables().addAll(mListVars);
                            if (! q.isInfinite()) {
                                Module nextModule = q.getModule();
                                nextModule.getListVariables().addAll(mListVars);
                            }
                        }
                        else if (p.getType().equals("File") && q.getType().equals("Directory")) {
                            q.setInfinite(true);
                            Logger.logger.error("*** File -> Directory connections are not implemented. ***");
                        }
                        else {
                            Logger.logger.error(String.format("*** connection type mismatch:  %s (type %s)  ->  %s (type %s) ***",
                                    pID, p.getType(), portIndex, q.getType()));
                            if (p.getType().equals("Directory") && q.getType().equals("File"))
                                Logger.logger.error("*** Directory -> File connections are not implemented. ***");
                        }
                    }
                }
            }
        }
    }

    /**
     * for data and study modules, add the filename rewrites between their port filenames and their values
     * to the connections
     */
    private void deriveFilename() {
        // Data modules register rewrites between their first port's filename and that port's
        // value, one rewrite per direction they have ports for.
        for (Module dataModule : dataModules) {
            // These list variables include any received from upstream in portConnections.
            List<String> mListVars = dataModule.getListVariablesAsList();

            if (! dataModule.getOutputPorts().isEmpty()) {                 // if it has an output port, rewrite from value to port filename
                // Only the first output port is used.
                Port outputPort = dataModule.getOutputPorts().get(0);
                // Beyond the assert, get(0) below throws IndexOutOfBoundsException if the value
                // list is empty.
                assert outputPort.getValueList().size() > 0 : "Workflow(): outputPort.value_list.size == 0";
                String dataFilename = outputPort.getValueList().get(0);
                // The port ID and extensions become a filename scoped by the module's list
                // variables.
                String outputFilename = scripter.filenameRelativeToListVariableScope(outputPort.getID(), outputPort.getExtensions(), mListVars, dataModule.getWorkflowVariables());
                // Maps the scoped port filename to the data value.
                connections.addToFilenameRewriting(outputFilename, dataFilename);

                // When not factored, each concrete expansion is also registered. The pair is
                // joined with '|' so both halves expand in step. For example, the rules "x1|y1"
                // and "x2|y2" add x1 to y1 and x2 to y2.
                if (! scripter.parameter.factored) {
                    String rewriteRule = outputFilename + "|" + dataFilename;
                    List<String> rewriteRules = scripter.iterativeExpansions(rewriteRule, mListVars, dataModule.getWorkflowVariables());
                    for (String rule : rewriteRules) {
                        // A '|' inside either filename would shift the parts, so [0] and [1] are
                        // only the intended pair when neither name holds one.
                        String[] expandedFilenames = rule.split("\\|");
                        String expandedOutputFilename = expandedFilenames[0];
                        String expandedDataFilename = expandedFilenames[1];
                        connections.addToFilenameRewriting(expandedOutputFilename, expandedDataFilename);
                    }
                }

            }

            // For an input port, the data filename comes from switchValue, which is given this
            // workflow.
            if (! dataModule.getInputPorts().isEmpty()) {              // if it has an input port, rewrite from port filename to value
                Port inputPort = dataModule.getInputPorts().get(0);

                String dataFilename = inputPort.switchValue(this);

                String inputFilename = scripter.filenameRelativeToListVariableScope(inputPort.getID(), inputPort.getExtensions(), mListVars, dataModule.getWorkflowVariables());

                String command = "cp " + inputFilename + " " + dataFilename;
                // Uses the same argument order as the output case: port filename first, data
                // filename second.
                connections.addToFilenameRewriting(inputFilename, dataFilename);

                if (! scripter.parameter.factored) {
                    String rewriteRule = inputFilename + "|" + dataFilename;
                    List<String> rewriteRules = scripter.iterativeExpansions(rewriteRule, mListVars, dataModule.getWorkflowVariables());
                    for (String rule : rewriteRules) {
                        String[] expandedFilenames = rule.split("\\|");
                        String expandedInputFilename = expandedFilenames[0];
                        String expandedDataFilename = expandedFilenames[1];
                        connections.addToFilenameRewriting(expandedInputFilename, expandedDataFilename);
                    }
                }

            }
        }

        // Study modules follow the same two steps as data modules: first output port, then first
        // input port.
        for (Module studyModule : studyModules) {
            List<String> mListVars = studyModule.getListVariablesAsList();

            if (! studyModule.getOutputPorts().isEmpty()) {                     // if it has an output port, rewrite from value to port filename
                Port outputPort = studyModule.getOutputPorts().get(0);
                assert outputPort.getValueList().size() > 0 : "Workflow(): outputPort.value_list.size == 0";
                String dataFilename = outputPort.getValueList().get(0);
                String outputFilename = scripter.filenameRelativeToListVariableScope(outputPort.getID(), outputPort.getExtensions(), mListVars, studyModule.getWorkflowVariables());
                connections.addToFilenameRewriting(outputFilename, dataFilename);

                if (! scripter.parameter.factored) {
                    String rewriteRule = outputFilename + "|" + dataFilename;
                    List<String> rewriteRules = scripter.iterativeExpansions(rewriteRule, mListVars, studyModule.getWorkflowVariables());
                    for (String rule : rewriteRules) {
                        String[] expandedFilenames = rule.split("\\|");
                        String expandedOutputFilename = expandedFilenames[0];
                        String expandedDataFilename = expandedFilenames[1];
                        connections.addToFilenameRewriting(expandedOutputFilename, expandedDataFilename);
                    }
                }

            }

            if (! studyModule.getInputPorts().isEmpty()) {                      // if it has an input port, rewrite from port filename to value
                Port inputPort = studyModule.getInputPorts().get(0);

                String dataFilename = inputPort.switchValue(this);

                String inputFilename = scripter.filenameRelativeToListVariableScope(inputPort.getID(), inputPort.getExtensions(), mListVars, studyModule.getWorkflowVariables());

                String command = "cp " + inputFilename + " " + dataFilename;
                connections.addToFilenameRewriting(inputFilename, dataFilename);

                if (! scripter.parameter.factored) {
                    String rewriteRule = inputFilename + "|" + dataFilename;
                    List<String> rewriteRules = scripter.iterativeExpansions(rewriteRule, mListVars, studyModule.getWorkflowVariables());
                    for (String rule : rewriteRules) {
                        String[] expandedFilenames = rule.split("\\|");
                        String expandedInputFilename = expandedFilenames[0];
                        String expandedDataFilename = expandedFilenames[1];
                        connections.addToFilenameRewriting(expandedInputFilename, expandedDataFilename);
                    }
                }

            }
        }
    }

    /**
     * Examine the connections and populate the input and output port name sets.
     * @param commandOrder -- the module precedence order
     */
    private void deriveWorkflowPorts(int[] commandOrder) {
        // For every required file input port, records the name of the upstream port that feeds it,
        // as resolved through this workflow. These are sets, so the visit order does not change
        // their contents.
        usedPortNames = new HashSet<String>();
        for (int i = 0; i < moduleIDs.size(); i++) {
            String mID = moduleIDs.get(commandOrder[i]);
            Module module = moduleIndex.get(mID);

            for (Port x : module.getInputPorts()) {
                if (! x.isRequiredFilePort()) {
                    continue;
                }
                // The cast assumes every port returned by getInputPorts is an InputPort.
                usedPortNames.add( ((InputPort) x).upstreamSourcePortname(this) );
            }
        }

        // Collects the required file outputs of modules that have at least one input port.
        outputPortNames = new HashSet<String>();
        for (int i = 0; i < moduleIDs.size(); i++) {
            String mID = moduleIDs.get(commandOrder[i]);
            Module module = moduleIndex.get(mID);
            if (module.getInputPorts().isEmpty()) {       // only modules with input ports contribute output ports
                continue;
            }
            for (Port x : module.getOutputPorts()) {
                if (! x.isRequiredFilePort()) {
                    continue;
                }
                outputPortNames.add(x.getID());
            }
        }

        // Workflow inputs are the used names minus the produced ones. For example, used {a.out,
        // d.out} with outputs {a.out} gives inputs {d.out}, where d has no input ports.
        List<String> inputPorts = new ArrayList<String>();
        for (String inputID : usedPortNames) {
            if (! outputPortNames.contains(inputID)) {
                inputPorts.add(inputID);
            }
        }
        inputPortNames = new HashSet<String>(inputPorts);
    }

    /**
     * Returns a fresh copy on each call, in HashSet iteration order, which is not sorted.
     */
    public List<String> getInputPortNamesAsList() {   // get a list of unique input port names
        return new ArrayList<String>(inputPortNames);
    }

    /**
     * Returns a fresh copy each call, so callers may change the list without touching the stored
     * set.
     */
    public List<String> getOutputPortNamesAsList() {  // get a list of unique output port names
        return new ArrayList<String>(outputPortNames);
    }

    /**
     * The view cannot be changed by callers but reflects the underlying list.
     */
    private List<Module> getModules() {
        return Collections.unmodifiableList(modules);
    }

    /**
     * The view keeps the sorted order that commandOrder positions depend on.
     */
    public List<String> getModuleIDs() {
        return Collections.unmodifiableList(moduleIDs);
    }

    /**
     * Returns the live map, so changes made by callers affect lookups here.
     */
    public Map<String, Module> getModuleIndex() { return moduleIndex; }

    public Connections getConnections() {
        return connections;
    }

    public Variables getVariables() {
        return variables;
    }
}
