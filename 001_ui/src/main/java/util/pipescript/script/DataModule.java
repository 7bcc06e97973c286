/*
 * Builds a data module from an XML node: after the Module constructor runs, it collects file
 * extensions declared under fileTypes, then resolves a value list for every input and output port
 * from the module's values. Ports carrying list variables get their values replaced by one
 * scripted string per list variable. The module reports an empty path and is not executable.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Node;

import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

public class DataModule extends Module {

    private List<String> extensions = new ArrayList<>();

    DataModule(Node module, Variables workflowVariables, Script scripter) {
        super(module, workflowVariables, scripter);
        if (XOMUtils.hasChild(module, "fileTypes")) { // data modules only
            Node fileTypes = XOMUtils.getFirstChildWithName(module, "fileTypes");
            // Once at least one filetype child exists, every child of fileTypes with an extension
            // attribute contributes, in document order.
            if (fileTypes != null && XOMUtils.hasChild(fileTypes, "filetype")) {
                for (Node filetype : XOMUtils.getChildren(fileTypes)) {
                    if (XOMUtils.hasAttribute(filetype, "extension")) {
                        extensions.add(XOMUtils.getAttributeValue(filetype, "extension"));
                    }
                }
            }
        }
        // Input ports then output ports go through the same resolution.
        List<Port> union = new ArrayList<>();
        union.addAll(getInputPorts());
        union.addAll(getOutputPorts());

        for (Port p : union) {
            p.setHasValues(hasValues());
            // resolve the port's values
            p.setValueList(p.valuesList(getValues(), p.getCardinality(), p.getType(), this, p));
            // With list variables, the first resolved value and the module id name a list
            // variable, and each list variable is rendered against it and workflowVariables; the
            // assertion, checked only with assertions enabled, requires at least one resolved
            // value.
            if (!p.getListVariables().isEmpty()) {
                assert !p.getValueList().isEmpty() : "DataModule(): p.value_list.size() == 0";
                String value_list_var = scripter.valueListVar(getModuleID(), p.getValueList().get(0));
                List<String> scriptValueList = new ArrayList<>();
                for (String listVariable : p.getListVariables()) {
                    scriptValueList.add(scripter.scriptString(value_list_var, listVariable, workflowVariables));
                }
                p.setValueList(scriptValueList);
            }
        }

    }

    @Override
    public String toString() {
        StringBuffer output = new StringBuffer("\n\n");
        output.append("Printing DataModule\n");

        output.append("dataModule.id'\n");
        output.append(getModuleID() + "\n");

        output.append("dataModule.values'\n");
        output.append(StringUtils.printNodeList(getValues()));

        output.append("dataModule.input_ports'\n");
        List<Port> portList = getInputPorts();
        for (Port i : portList) {
            output.append(i.toString());
        }

        output.append("dataModule.workflow_variables'\n");
        output.append(getWorkflowVariables().toString());

        output.append("'dataModule.output_ports'\n");
        portList = getOutputPorts();
        for (Port i : portList) {
            output.append(i.toString());
        }

        output.append("\n");
        return output.toString();
    }

    @Override
    public String getModulePath() {
        return "";
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public boolean isDataModule() {
        return true;
    }
}
