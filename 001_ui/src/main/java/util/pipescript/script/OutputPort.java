package util.pipescript.script;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Node;

import util.pipescript.util.StringUtils;

/**
 * Represents a module's output port.
 * <p/>
 * Output Ports differ from input ports when it comes to switch values,
 * <p/>
 * and so this class extends Port to provide the switch value representation.
 */
public class OutputPort extends Port {

    /**
     * Constructor for the OutputPort Class.
     *
     * @param port      The port which the new output port will represent, the specific xom node
     * @param M         The module containing this port
     * @param scripter  The script object for whichever type of script we are to output
     */
    OutputPort(Node port, Module M, Script scripter) {
        super(port, M, scripter);
    }

    /**
     * Generates the switch's "value".
     *
     * @param workflow The workflow which this value exists in
     * @return The value held by this Port, with values or filenames substituted into the string if necessary.
     */
    @Override
    public String switchValue(Workflow workflow) {
        String switchValue = "";
        String expandedSwitchValue = "";

        // A port that is neither required nor enabled and has no values yields the empty string.
        if (!this.required && !this.enabled && !this.hasValues) return expandedSwitchValue;

        // Without a format, or with cardinality 0, the identifier stays empty and the later steps
        // work from "".
        if (this.format != null && this.cardinality != 0)
            switchValue = outputPortIdentifier(workflow);

        // File ports have their name adjusted for the scope of this port's list variables and for
        // its extensions.
        if (this.type.equals("File")) {

            List<String> MListVariables = new ArrayList<String>(this.listVariables);
            switchValue = this.scripter.filenameRelativeToListVariableScope(
                    switchValue, this.extensions, MListVariables, module.getWorkflowVariables());
        }

        // Rewriting applies to every value that gets this far, whether or not the port is a File.
        expandedSwitchValue = filenameRewriting(switchValue, workflow);

        return expandedSwitchValue;
    }


    /**
     * Returns the output port's "value", for std input into the command, or saved file name.
     * If this port has values (without any explicit filename), then the value of the port is equal to the name.
     *
     * @param workflow The workflow which this value exists in
     * @return The value held by this Port, values not substituted into the string if necessary.
     */
    private String outputPortIdentifier(Workflow workflow) {
        //If the module has no input ports, the data node might be acting as an empty placeholder, so go directly to its id
        if (module.getInputPorts().isEmpty())
            return this.id;

        //This Output Port might have its own set of values which it represents.
        if (this.hasValues) {

            // Each value is passed through reasonableIdentifier and joined with spaces, so two
            // values give two words.
            List<String> strlist = new ArrayList<String>();
            for (String value : this.valueList)
                strlist.add(StringUtils.reasonableIdentifier(value));
            return StringUtils.joinList(strlist, " ");
        }
        return this.id;
    }

    @Override
    public PortType direction() {
        return PortType.OUTPUT;
    }
}
