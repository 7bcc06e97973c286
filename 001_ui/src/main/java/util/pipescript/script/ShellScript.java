/*
 * Renders a workflow as a bash script. The header is a shebang followed by the workflow's
 * variables as shell assignments, and each module that is not a data module becomes a comment
 * banner plus one command built from its path and port options. List variables reach commands in
 * one of two ways, chosen by parameter.factored: nested bash for loops bounded by NUM counters, or
 * textual expansion into one command per combination of values. toScript(Variables, ...) writes
 * the NUM, LIST and FILE shell variables, and forLoop and scriptString refer to names with those
 * same suffixes.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import util.pipescript.util.StringUtils;

class ShellScript extends Script {

    ShellScript(ScriptEngine.Parameter param) {
        super(param);
    }

    protected String scriptHeader(int numModules) {
        StringBuilder s = new StringBuilder();
        s.append("#!/bin/bash\n\n");
        s.append(toScript(workflow.getVariables()));
        s.append("\n");
        return s.toString();
    }

    protected String scriptBody(int numModules, int[] commandOrder) {
        return "";
    }

    /**
     * Builds one module's section: the banner, then a single command that is written once, looped,
     * or repeated for each combination of list variables. Data modules give an empty string, and
     * modules with no ports give only the banner.
     */
    protected String toScript(Module m) {

        if (m.isDataModule()) {
            return ""; /* special case for data modules */
        }
        StringBuilder s = new StringBuilder();

        String description = "";
        if (m.getDescription() != null && m.getDescription().length() > 0) {
            description = m.getDescription().replace("\n", " ");
        }
        // A description of 74 characters or more keeps its first 74 and gets "..." appended, so a
        // 90-character description becomes 77 characters; the newlines were already turned into
        // spaces, so the text stays on one comment line.
        final int MAX_DESCRIPTION_LENGTH = 74;
        if (description.length() >= MAX_DESCRIPTION_LENGTH) {
            description = description.substring(0, MAX_DESCRIPTION_LENGTH) + "...";
        }

        s.append("#-------------------------------------------------------------------------------\n");
        s.append(String.format("#  %s\n#  %s\n", m.getModuleID(), description));
        // This echo line is not commented out, so the running script prints the module ID when it
        // reaches this section.
        s.append(String.format("   echo \"---- Executing module %s ----\"\n", m.getModuleID()));
        s.append("#-------------------------------------------------------------------------------\n\n");

        /* command with inputs and outputs */


        String command = "";
        if (!m.isConditionalModule()) {
            if (m.isExecutable()) {
                command = m.getModulePath();
            }

            int numSwitches =
                    m.getInputPorts().size() + m.getOutputPorts().size();
            // With at most two ports, only the first input and the first output option are used,
            // each preceded by a space; one input and one output give "path <input option> <output
            // option>".
            if (numSwitches == 0) {
                return s.toString();
            } else if (numSwitches <= 2) {
                /* case of only one input/output port outside of control flow */
                if (!m.getInputPorts().isEmpty()) {
                    command += " " + m.getInputPorts().get(0).option(workflow);
                }
                if (m.getOutputPorts().size() > 0) {
                    command += " " + m.getOutputPorts().get(0).option(workflow);
                }
            } else {
                /* normal case */
                for (int i = 0; i < numSwitches; i++) {
                    /* go through each port to find right place in command */
                    /* input ports */
                    for (Port iport : m.getInputPorts()) {
                        // Ports are emitted by ascending getOrder over positions 0 to
                        // numSwitches-1, so a port whose order falls outside that range is never
                        // appended; ports sharing an order appear with inputs first, and options
                        // are joined with no added space.
                        int inputOrder = iport.getOrder();
                        if (i == inputOrder) {
                            // Flow Control and metadata ports are skipped even when their order
                            // matches, so they add nothing to the command.
                            if (iport.getType().equals("Flow Control") || iport.isMetadata()) {
                                if (iport.getModule().isConditionalModule()) {
                                }
                                continue;
                            }
                            command += iport.option(workflow);
                        }
                    }

                    /* output ports */
                    for (Port oport : m.getOutputPorts()) {
                        int outputOrder = oport.getOrder();
                        if (i == outputOrder) {
                            if (oport.getType().equals("Flow Control") ||
                                    oport.isMetadata()) {
                                continue;
                            }
                            command += oport.option(workflow);
                        }
                    }
                }
            }

        } else {
            /* Conditional module */

            List<String> listOfFiles = new ArrayList<String>();
            String truePort = "";
            String falsePort = "";

            /* get list of files of input port */
            String shellCommand = m.getInputPorts().get(0).option(workflow);

            List<String> listOfRawFiles = iterativeExpansions(shellCommand,
                    m.getListVariablesAsList(), m.getWorkflowVariables());

            /* clean all files */
            for (String fileName : listOfRawFiles) {
                // " \\\n\t  " is six characters (space, backslash, newline, tab, two spaces), so
                // substring(6) removes exactly that prefix when an option starts with it.
                if (fileName.startsWith(" \\\n\t  ")) {
                    fileName = fileName.substring(6);
                }
                listOfFiles.add(fileName);
            }

            /* find true and false ports */
            for (Port op : m.getOutputPorts()) {
                if (op.getName().contains("TRUE")) {
                    truePort = op.option(workflow);
                    if (truePort.startsWith(" \\\n\t  ")) {
                        truePort = truePort.substring(6);
                    }
                }
                if (op.getName().contains("FALSE")) {
                    falsePort = op.option(workflow);
                    if (falsePort.startsWith(" \\\n\t  ")) {
                        falsePort = falsePort.substring(6);
                    }
                }
            }
        }

        // Without list variables the command is written once; otherwise it is repeated, either as
        // nested loops when parameter.factored is set or as one copy per value combination.
        List<String> listVars = m.getListVariablesAsList();
        int numListVars = listVars.size();

        /* if regular command simply append it */
        if (numListVars == 0) {
            s.append(command).append("\n\n");
        } else {

            /* here we need to break the command into iterations */

            if (parameter.factored) {
                /* for loop */
                s.append(forLoop(listVars, command));
            } else {
                // The blank line is added before expansion, so every expanded copy carries it, and
                // joining with "\n" adds one more newline between copies.
                String shellCommand = command + "\n\n";
                s.append(StringUtils.joinList(
                        iterativeExpansions(shellCommand, listVars, m.getWorkflowVariables()),
                        "\n"));
            }
        }

        return s.toString();
    }

    //for loops to be used when the script is 'factored'
    private static String forLoop(List<String> vars, String body) {
        // Opens one bash arithmetic loop per variable, outermost first, each bounded by the
        // variable's name plus NUM, for example for ((_A_=0; _A_<_A_NUM; _A_++)); the indent grows
        // by two spaces per level, so the body sits at 2n spaces.
        StringBuilder s = new StringBuilder();
        int n = vars.size();
        StringBuilder indentation = new StringBuilder("");
        for (int i = 0; i < n; i++) {
            String v = vars.get(i);
            s.append(String.format("%sfor ((%s=0; %s<%sNUM; %s++));\n%sdo\n",
                    indentation.toString(), v, v, v, v, indentation.toString()));
            indentation.append("  ");
        }
        s.append(indentation.toString()).append(body).append("\n");
        for (int i = 0; i < n; i++) {
            String v = vars.get(i);
            // indentation is 2n long here, so substring(2 + 2i) leaves 2n-2-2i spaces; with n = 2
            // the first done gets two spaces and the second none, closing the innermost loop
            // first.
            s.append(indentation.substring(2 + 2 * i)).append("done\n");
        }

        s.append("\n");

        return s.toString();
    }

    /**
     * Uses every id in v when vars is null, and each id first goes through StringUtils.safeName
     * with moduleID and parameter.recursive; each variable then gets a NUM count followed by
     * either a scalar, a FILE/LIST pair, or a LIST array.
     */
    protected String toScript(Variables v, String moduleID, List<String> vars) {
        StringBuilder res = new StringBuilder();
        if (vars == null) {
            vars = v.getIDs();
        }

        /* for each variable, x, output NUMx=, and LISTx= if input is list */
        for (String id : vars) {
            Variable var = v.getVariable(id);
            List<String> values = var.getValues();
            int numValues = values.size();

            String safeID = StringUtils.safeName(moduleID, id, parameter.recursive);


            res.append(String.format("%sNUM=%d\n", safeID, numValues));
            // A variable with zero values takes the list branch and gets NUM=0 and an empty
            // LIST=().
            if (numValues == 1) {
                String value = var.getValues().get(0);
                if (var.getType().equals("ListFilename")) {
                    String listValue = shellQuote(value);
                    // For an OUTPUT list file the array is filled by `cat` of the file when the
                    // script runs, rather than from the quoted name itself.
                    if (var.getDirection() == Port.PortType.OUTPUT) {
                        listValue = String.format("`cat %s`", listValue);
                    }
                    res.append(String.format("%sFILE=%s\n",
                            safeID, shellQuote(value)));
                    res.append(String.format("%sLIST=(%s)\n",
                            safeID, listValue));
                    // This second NUM line replaces the NUM=1 written above with the array's
                    // length when the script runs.
                    res.append(String.format("%sNUM=${#%sLIST[@]}\n",
                            safeID, safeID));
                } else {
                    res.append(String.format("%s=%s\n", safeID, shellQuote(value)));
                }
            } else {
                /* list with > 1 values */
                res.append(String.format("%sLIST=(%s)\n",
                        safeID, StringUtils.joinList(StringUtils.quoteList(values), " ")));
            }

            // This FILE line has no newline of its own; the '\n' below ends it, and when there is
            // no list file that same '\n' leaves a blank line after the variable.
            if (var.getListFile() != null && !var.getListFile().equals("")) {


                res.append(String.format("%sFILE=%s", safeID, shellQuote(var.getListFile())));
            }
            res.append('\n');
        }

        return res.toString();

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    protected String scriptString(String listVar, String var,
                                  Variables variables) {
        // Gives an array element such as ${_A_LIST[$_A_]}; when listVar is the variable name plus
        // LIST, this is the form iterativeExpansions replaces. The variables argument is not read.
        return String.format("${%s[$%s]}", listVar, var);
    }

    protected String scriptValue(String variable) {
        return String.format("${%s}", variable);
    }

    protected String valueListVar(String modID, String value) {
        return String.format("%sLIST", value);
    }

    /**
     * Recursively expands the rule over listVars with the first variable outermost; A with 2
     * values and B with 3 values give 6 strings, in the order A0B0, A0B1, A0B2, A1B0, A1B1, A1B2.
     */
    protected List<String> iterativeExpansions(String rewriteRule, List<String> listVars, Variables workflowVariables) {

        if (listVars.isEmpty()) {
            /* base case - no list variables to expand */
            List<String> noChange = new ArrayList<String>(1);
            noChange.add(rewriteRule);
            return noChange;
        }

        List<String> result = new ArrayList<String>();
        String v = listVars.get(0);

        List<String> remainingListVars = new ArrayList<String>();
        for (int i = 1; i < listVars.size(); i++) {
            remainingListVars.add(listVars.get(i));
        }

        // A Values variable with no values gives an empty result, so nothing is emitted; variables
        // of other types are left as shell references and do not multiply the copies.
        List<String> vValues = workflowVariables.getVariable(v).getValues();

        /* value variables -- substitute each value and index */
        if (workflowVariables.getVariable(v).getType().equals("Values")) {
            /* normal */
            String valuePattern = String.format("\\$\\{%sLIST\\[\\$%s\\]\\}", v, v);
            String varPattern = String.format("\\$\\{%s\\}", v);

            for (int i = 0; i < vValues.size(); i++) {
                String iValue = String.format("%d", i);
                String vValue = vValues.get(i);
                // For index i, ${vLIST[$v]} becomes the quoted value and ${v} becomes i;
                // quoteReplacement is needed because shellQuote can produce backslashes, which
                // replaceAll would otherwise treat as escapes.
                String placeholder = rewriteRule.replaceAll(valuePattern, Matcher.quoteReplacement(shellQuote(vValue)));
                String substitutedString = placeholder.replaceAll(varPattern, iValue);
                result.addAll(iterativeExpansions(substitutedString, remainingListVars, workflowVariables));
            }
        } else {
            /* file variables are kept as shell variables */
            result.addAll(iterativeExpansions(rewriteRule, remainingListVars, workflowVariables));
        }

        return result;
    }
}
