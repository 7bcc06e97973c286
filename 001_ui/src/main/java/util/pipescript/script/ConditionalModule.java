/*
 * Wraps a conditional workflow module read from an XML node: after the Module constructor runs,
 * the text of the first sourceCode child is held as a SourceCode and returned by getSourceCode,
 * while getExpression returns a fixed expression string. toString dumps ports, workflow variables,
 * id and values for debugging.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Node;

import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

public class ConditionalModule extends Module {
    private SourceCode code;
    /**
     * Not assigned anywhere else in this class, so getExpression always returns "True".
     */
    private String expression = "True";
    private List<Node> codeNode = new ArrayList<>();

    ConditionalModule(Node module, Variables workflowVariables, Script scripter) {
        super(module, workflowVariables, scripter);

        // ArrayList.add returns true, so this branch runs on every construction and codeNode holds
        // exactly one entry, the node whose text becomes the source.
        if (codeNode.add(XOMUtils.getFirstChildWithName(module, "sourceCode"))) {
            code = new SourceCode(codeNode.get(0).getValue());
        }
    }

    public String getExpression() {
        return expression;
    }

    public String getSourceCode() {
        return code.getSource();
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder("\n\n");
        output.append("Printing conditionalModule\n");

        output.append("'conditonalModule.input_ports'\n");
        List<Port> portList = getInputPorts();
        for (Port port : portList) {
            output.append(port.toString());
        }

        output.append("'conditionalModule.workflow_variables'\n");
        output.append(getWorkflowVariables().toString());

        output.append("'conditionalModule.output_ports'\n");
        portList = getOutputPorts();
        for (Port port : portList) {
            output.append(port.toString());
        }

        output.append("'conditionalModule.id'\n");
        output.append(getModuleID());

        output.append("'conditionalModule.values'\n");
        output.append(StringUtils.printNodeList(getValues()));

        output.append("\n");
        return output.toString();
    }

    @Override
    public boolean isConditionalModule() {
        return true;
    }
}
