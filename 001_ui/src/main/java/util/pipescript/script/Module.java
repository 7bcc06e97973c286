package util.pipescript.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nu.xom.Node;

import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

/**
 * Represents a workflow module.
 */
public class Module {

    /**
     * order this module was defined in the input file
     */
    private int moduleNumber;

    /**
     * A unique identifier for this module.
     */
    private String moduleID = "";

    /**
     * The description for this module
     */
    private String description = "";

    /**
     * If this is a data module.
     */
    private boolean dataModule;

    /**
     * If this is a study module.
     */
    private boolean studyModule;

    /**
     * If this is a conditional module.
     */
    private boolean conditionalModule;

    /**
     * Whether or not this corresponds to a tool.
     */
    private boolean executable = false;

    /**
     * If this is executable, then this gives the command with which it is executed.
     */
    private String modulePath = "";

    /**
     * List of variable names (normally just one) that need to be iterated over for this module.
     */
    private Set<String> listVariables;

    /**
     * List of variables within the context of the Workflow.
     */
    private Variables workflowVariables;

    /**
     * If this module has values.
     */
    private boolean hasValues;

    /**
     * List of the values associated with the module.
     */
    private List<Node> values;

    /**
     * List of the input ports of the module
     */
    private List<Port> inputPorts;

    /**
     * List of the output ports of the module
     */
    private List<Port> outputPorts;

    /**
     * Constructor for the workflow module
     */
    Module(Node module, Variables workflowVariables, Script scripter) {

        // Numbers come from a static counter shared by all modules in the process and never reset.
        // The first module gets 1, and a workflow loaded later continues from where the earlier
        // one stopped.
        this.moduleNumber = nextModuleNumber();
        this.dataModule = false;
        this.studyModule = false;
        this.conditionalModule = false;

        this.workflowVariables = workflowVariables;

        // A LinkedHashSet drops duplicate names and keeps insertion order. The order returned by
        // getListVariablesAsList, which sets loop nesting in generated scripts, therefore
        // follows the order in which variables were added.
        this.listVariables = new LinkedHashSet<String>();

        this.hasValues = false;
        this.values = new ArrayList<Node>();

        this.inputPorts = new ArrayList<Port>();
        this.outputPorts = new ArrayList<Port>();


        // Without a values child, the module keeps an empty list and hasValues stays false.
        if (XOMUtils.hasChild(module, "values")) {
            this.hasValues = true;
            this.values = XOMUtils.getChildrenOf(module, "values");
        }

        // set description
        this.description = XOMUtils.getAttributeValue(module, "description");

        // set id
        if (XOMUtils.hasAttribute(module, "id"))
            this.moduleID = StringUtils.reasonableIdentifier(XOMUtils.getAttributeValue(module, "id"));

        // set location
        this.executable = XOMUtils.hasAttribute(module, "location");
        // A location attribute alone makes the module executable. Its value is stored after
        // passing through urlFreePath.
        if (this.executable) {
            String location = XOMUtils.getAttributeValue(module, "location");
            this.modulePath = StringUtils.urlFreePath(location);
        }

        // set input_ports and output_ports
        List<Node> inputs = new ArrayList<Node>();
        // Missing input or output children leave the port lists empty.
        List<Node> outputs = new ArrayList<Node>();
        if (XOMUtils.hasChild(module, "input")) {
            inputs = XOMUtils.getChildrenWithName(module, "input");
        }
        if (XOMUtils.hasChild(module, "output")) {
            outputs = XOMUtils.getChildrenWithName(module, "output");
        }

        // Ports receive this module before its constructor has finished. Input ports are built
        // first, so while an input port's constructor runs, this module has no output ports yet.
        for (Node input : inputs) {
            inputPorts.add(new InputPort(input, this, scripter));
        }
        for (Node output : outputs) {
            outputPorts.add(new OutputPort(output, this, scripter));
        }
    }


    /**
     * Static variable used to keep track of module number when setting moduleNumber
     */
    private static int currentModuleNumber = 0;

    /**
     * Function is called when setting moduleNumber in constructor to increment module number
     *
     * @return int - the next module number
     */
    private static int nextModuleNumber() {
        currentModuleNumber++;
        return currentModuleNumber;
    }


    /**
     * Adds variable to this module's list of list variables.
     */
    public void addVariable(String var) {
        this.listVariables.add(var);
    }



    /*
     * Getters
     */

    /**
     * Gets the module number
     *
     * @return int - module number of the workflow module.
     */
    public int getModuleNumber() {
        return moduleNumber;
    }

    /**
     * Gets this Module's id.
     */
    public String getModuleID() {
        return this.moduleID;
    }

    /**
     * Gets this Module's description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets if Module is executable
     */
    public boolean isExecutable() {
        return this.executable;
    }

    /**
     * Gets module path
     */
    public String getModulePath() {
        return this.modulePath;
    }

    /**
     * Gets if module has values
     */
    public boolean hasValues() {
        return this.hasValues;
    }

    /**
     * Gets this Module's values.
     */
    public List<Node> getValues() {
        // This is a read-only view of the internal list, not a copy.
        return Collections.unmodifiableList(this.values);
    }

    /**
     * Gets the list of input ports
     */
    public List<Port> getInputPorts() {
        return Collections.unmodifiableList(this.inputPorts);
    }

    /**
     * Gets the list of output ports
     */
    public List<Port> getOutputPorts() {
        return Collections.unmodifiableList(this.outputPorts);
    }

    public boolean isDataModule() {
        return this.dataModule;
    }

    public boolean isStudyModule() {
        return this.studyModule;
    }

    public boolean isConditionalModule() {
        return this.conditionalModule;
    }

    /**
     * Gets this Module's view of the workflow variables.
     */
    public Variables getWorkflowVariables() {
        return this.workflowVariables;
    }

    /**
     * Gets this Module's list variables
     */
    public Set<String> getListVariables() {
        // Returns the set itself, so callers can change this module's list variables.
        return this.listVariables;
    }

    public List<String> getListVariablesAsList() {
        // A fresh list is made on each call, so changing it leaves the module untouched.
        List<String> listVars = new ArrayList<String>(this.getListVariables());
        return listVars;
    }


    /**
     * Returns a string representing the module and its components for printing
     */
    @Override
    public String toString() {
        StringBuffer output = new StringBuffer("\n" + "\n");

        output.append("Printing Module\n");
        output.append("'Module.input_ports'\n");
        List<Port> portList = this.getInputPorts();
        for (Port port : portList) {
            output.append(port.toString());
        }
        output.append("'Module.workflow_variables'\n");
        output.append(this.getWorkflowVariables().toString());
        output.append("'Module.output_ports'\n");
        portList = this.getOutputPorts();
        for (Port port : portList) {
            output.append(port.toString());
        }
        output.append("'Module.id'\n");
        output.append(this.getModuleID());
        output.append("'Module.values'\n");
        output.append(StringUtils.printNodeList(this.getValues()));
        output.append("\n");

        return output.toString();
    }

}
