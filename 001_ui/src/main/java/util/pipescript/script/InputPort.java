/*
 * Computes the command-line value of a module input port. switchValue starts from the name of the
 * upstream source port, found by walking the workflow's sink-to-source connections. For File,
 * Directory and String types it resolves that name against the port's list-variable scope and
 * expands it across iterations when the port is infinite. Finally it applies the workflow's
 * filename rewriting.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nu.xom.Node;

import util.pipescript.util.Logger;
import util.pipescript.util.StringUtils;

public class InputPort extends Port {
    
    InputPort(Node port, Module m, Script scripter) {
        super(port, m, scripter);
    }

    @Override
    public String switchValue(Workflow workflow) {
        String switchValue = "";
        String expandedSwitchValue = "";
        // A port that is not required, not enabled and has no values yields an empty string.
        if (required || enabled || hasValues) {
            if (format != null && cardinality != 0) { // add input file
                switchValue = upstreamSourcePortname(workflow);
            }
            // String ports with their own values drop the upstream name here.
            if (type.equals("String") && hasValues()) { // hack
                switchValue = "";
            }
            if (type.equals("File") || type.equals("Directory") || type.equals("String")) {
                // resolve any unbound list variables
                List<String> scopedListVariables = new ArrayList<>(listVariables);
                switchValue = scripter.filenameRelativeToListVariableScope(switchValue, extensions, scopedListVariables, module.getWorkflowVariables());
                if (infinite) {
                    switchValue = StringUtils.joinList(scripter.iterativeExpansions(switchValue, scopedListVariables, module.getWorkflowVariables()), " ");
                }
            }
            expandedSwitchValue = filenameRewriting(switchValue, workflow);
        }
        return expandedSwitchValue;
    }

    public String upstreamSourcePortname(Workflow workflow) {
        // Ports with values trace each normalised value upstream and join the results with spaces;
        // others trace their own id.
        if (hasValues) {
            List<String> strlist = new ArrayList<>();
            for (String value : valueList) {
                strlist.add(upstreamSource(StringUtils.reasonableIdentifier(value),workflow));
            }
            return StringUtils.joinList(strlist," ");
        } 
        return upstreamSource(id,workflow);
    } 

    /**
     * Repeatedly replaces the name by its source in sinkConnections, stopping when the name is no
     * sink key, has no sources, or after 11 steps; with several sources it logs them as an error
     * and follows the first. Example: with B.in mapped to [A.out] and A.out not a key, B.in yields
     * A.out.
     */
    private String upstreamSource(String portname, Workflow workflow) {
        Map<String,List<String>> upstreamSources = workflow.getConnections().getSinkConnections();
        int rewrites = 0;
        String sourcePortname = portname;
        while (upstreamSources.containsKey(sourcePortname)) {
            List<String> sourceList = upstreamSources.get(sourcePortname);
            if (sourceList.isEmpty()) {
                break;
            } else {
                if (sourceList.size() == 1) {
                    sourcePortname = sourceList.get(0);
                } else {
                    Logger.logger.error(String.format("*** more than one source is connected to %s ***", sourcePortname));
                    for (String x : upstreamSources.get(sourcePortname)) {
                        Logger.logger.error(String.format("    %-40s  ->    %-40s",x,sourcePortname));
                    }
                    Logger.logger.error("");
                    sourcePortname = sourceList.get(0);
                }
            }
            rewrites++;
            if (rewrites > 10) {
                break;
            }
        }
        return sourcePortname;
    }
       
    @Override
    public PortType direction() {
        return PortType.INPUT;
    }
}
