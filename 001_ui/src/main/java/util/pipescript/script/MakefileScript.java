/*
 * Turns a workflow into GNU make text. scriptHeader writes the port lists, the module IDs in
 * precedence order, the shell setup, an nth helper and the variable definitions. scriptBody writes
 * an OUTPUT_FILES list that the all and clean targets use. toScript(Module) writes each module's
 * rule block in one of three styles: plain, factored (foreach/eval, or recursive sub-make chains),
 * or expanded once per value. The parameter flags factored and recursive pick the style, and
 * safeName depends on recursive, so header, body and module text must be built with the same
 * parameter. iterativeExpansions stores its results in the instance-wide existingValues list, so a
 * text it has already produced is not produced again.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import util.pipescript.util.StringUtils;

/**
 * Extends the abstract class Script providing methods suitable for creating makefile scripts.
 */
class MakefileScript extends Script {

    MakefileScript(ScriptEngine.Parameter param) {
        super(param);
    }

    /**
     * Generates a string containing the makefile header.
     * <p/>
     * Includes the input and output port names, the list of variables, and the modules in
     * precedence order.
     */
    @Override
    protected String scriptHeader(int numModules) {

        StringBuilder s = new StringBuilder();

        // The $(lastword ...) call written below is a GNU make function, so the generated file is
        // meant for GNU make rather than a plain POSIX make.
        s.append("#!/usr/bin/gmake\n\n");

        String inputPorts = StringUtils.dependencyList(this.workflow.getInputPortNamesAsList());
        String outputPorts = StringUtils.dependencyList(this.workflow.getOutputPortNamesAsList());

        List<String> modIDs = new ArrayList<String>();
        // getPrecedenceOrder() holds indices into getModuleIDs(); numModules must not exceed its
        // length or the array index fails.
        for (int i = 0; i < numModules; i++) {
            modIDs.add(this.workflow.getModuleIDs().get(
                    this.workflow.getConnections().getPrecedenceOrder()[i]));
        }
        String modules = StringUtils.dependencyList(modIDs);

        s.append("INPUT_PORTS = ").append(inputPorts).append("\n\n");
        s.append("OUTPUT_PORTS = ").append(outputPorts).append("\n\n");
        s.append("MODULES_IN_PRECEDENCE_ORDER = ").append(modules).append("\n\n");

        // The line starting with ### is a make comment and has no effect. CURRENT_MAKEFILE names
        // this file so recursive rules can re-run it with $(MAKE) -f.
        s.append("### CURRENT_MAKEFILE := $(word $(words $(MAKEFILE_LIST)), $(MAKEFILE_LIST))\n");
        s.append("CURRENT_MAKEFILE := $(lastword $(MAKEFILE_LIST))\n");
        s.append("\n\n");

        s.append("SHELL := /bin/sh\n");
        // Running make with DEBUG defined swaps in sh -x, which echoes each recipe command as the
        // shell runs it.
        s.append("ifdef DEBUG\n");
        s.append("SHELL := /bin/sh -x\n");
        s.append("endif\n");
        s.append("\n\n");

        s.append("#  find the nth element of a list, with indexes starting at 0\n");
        s.append("#  (make's builtin 'word' function almost does this, but with indexes starting at 1):\n");
        s.append("\n");
        // nth is 0-based. For index 0 it returns word 1; for n >= 1 it drops the first word and
        // takes word n of the rest. For example, $(call nth,2,a b c d) takes word 2 of "b c d",
        // giving c.
        s.append(
            "define nth\n" +
                "$(if $(filter $1,0),$(word 1,$2),$(word $1,$(wordlist 2,$(words $2),$2)))\n" +
                "endef\n");
        s.append("\n\n");

        s.append(toScript(this.workflow.getVariables()));

        s.append("\n");

        return s.toString();
    }

    @Override
    protected String scriptBody(int numModules, int[] commandOrder) {

        StringBuilder s = new StringBuilder();

        // In recursive mode each module gets its own copy of its list-variable definitions, named
        // through safeName with the module ID. The $(...IDS) targets in the recursive chains of
        // toScript(Module) refer to these names.
        if (this.parameter.recursive) {

            for (String mID : this.workflow.getModuleIDs()) {
                List<String> modListVars = this.workflow.getModuleIndex().get(mID).getListVariablesAsList();
                for (String v : modListVars) {
                    List<String> vList = new ArrayList<String>();
                    vList.add(v);
                    s.append(toScript(this.workflow.getVariables(), mID, vList));
                    s.append("\n");
                }
            }
        }

        StringBuilder outputFiles = new StringBuilder("");
        for (int i = 0; i < numModules; i++) {
            // commandOrder maps each position to an index into getModuleIDs(), so output files are
            // listed in command order.
            String mID = this.workflow.getModuleIDs().get(commandOrder[i]);
            Module m = this.workflow.getModuleIndex().get(mID);
            // A data module with no input ports adds nothing; every other module adds the switch
            // value of each required file output port.
            if (!m.isDataModule() || !m.getInputPorts().isEmpty()) { //For data modules without inputs, prevent mID from being included
                List<String> modListVars = m.getListVariablesAsList();
                final List<String> outputFilenames = new ArrayList<String>();
                for (Port x : m.getOutputPorts())
                    if (x.isRequiredFilePort())
                        outputFilenames.add(x.switchValue(this.workflow));
                Collections.sort(outputFilenames);
                // The factored form wraps each filename in nested foreach loops so make expands it
                // per index. The other form substitutes the values now through
                // iterativeExpansions, which may skip texts already recorded in existingValues.
                if (this.parameter.factored)
                    for (String filename : outputFilenames)
                        outputFiles.append(forLoop(mID, modListVars, filename, this.parameter.recursive)).append(" \\\n\t  ");
                else {
                    for (String filename : outputFilenames)
                        outputFiles.append(StringUtils.dependencyList(iterativeExpansions(filename, modListVars, this.workflow.getVariables()))).append(" \\\n\t  ");
                }
            }
        }

        // Strip the trailing separator left after the last output file
        String outputFileString = outputFiles.toString();
        final String DEPENDENCY_SEPARATOR = " \\\n\t  ";
        if (outputFileString.length() >= DEPENDENCY_SEPARATOR.length() && outputFileString.endsWith(DEPENDENCY_SEPARATOR))
            outputFileString = outputFileString.substring(0, outputFileString.length() - DEPENDENCY_SEPARATOR.length());
        // If no module adds a file, OUTPUT_FILES is empty, so all has no prerequisites and clean
        // runs rm -f with no arguments.
        s.append("OUTPUT_FILES = ").append(outputFileString).append("\n\n");

        s.append("all:\t$(OUTPUT_FILES)\n\n");
        s.append("clean:\n\trm -f $(OUTPUT_FILES)\n\n");

        s.append("\n");

        return s.toString();
    }

    @Override
    protected String toScript(Module m) {
        StringBuilder s = new StringBuilder();

        String description = "";
        // Newlines are flattened so the description fits the single # banner line. Any description
        // of 74 characters or more is cut to 74 and gets "..." appended; an 80-character one
        // becomes 77 characters.
        if (m.getDescription() != null) description = m.getDescription().replace("\n", " ");
        final int MAX_DESCRIPTION_LENGTH = 74;
        if (description.length() >= MAX_DESCRIPTION_LENGTH) description = description.substring(0, MAX_DESCRIPTION_LENGTH) + "...";
        s.append("#-------------------------------------------------------------------------------\n");
        s.append(String.format("#  %s\n#  %s\n", m.getModuleID(), description));
        s.append("#-------------------------------------------------------------------------------\n\n");

        /* Create the command, and add all required switches and their values.
         * Notice that switches must be added to the command in precedence order.
         * Even though we are traversing lists of input_ports and output_ports,
         * we will also search for precedence-ordered switches.
         */
        String command = "";
        // A module that is not executable starts with an empty command, so its recipe holds only
        // the switch text.
        if (m.isExecutable()) command = m.getModulePath();
        int numSwitches = m.getInputPorts().size() + m.getOutputPorts().size();

        // With no ports at all, only the banner is written and the module gets no rule.
        if (numSwitches == 0) return s.toString();
        // With at most two ports, only the first input and the first output are used, each with a
        // leading space, and both are skipped for data modules. The order, Flow Control and
        // metadata checks of the other branch do not apply here.
        if (numSwitches <= 2) {
            if (!m.getInputPorts().isEmpty() && !m.isDataModule())
                command = command + " " + m.getInputPorts().get(0).option(this.workflow);
            if (!m.getOutputPorts().isEmpty() && !m.isDataModule())
                command = command + " " + m.getOutputPorts().get(0).option(this.workflow);
        } else {
            // Each position from 0 to numSwitches-1 appends the ports whose getOrder equals it,
            // inputs before outputs. Orders 2,0,1 come out as 0,1,2, and a port whose order is
            // outside that range is never added. Unlike the branch above, no space is put between
            // options.
            for (int i = 0; i < numSwitches; i++) {
                for (Port iport : m.getInputPorts()) {
                    int input_order = iport.getOrder();
                    if (i == input_order && !iport.getType().equals("Flow Control") && !iport.isMetadata())
                        command = command + iport.option(this.workflow);
                }
                for (Port oport : m.getOutputPorts()) {
                    int output_order = oport.getOrder();
                    if (i == output_order && !oport.getType().equals("Flow Control") && !oport.isMetadata())
                        command = command + oport.option(this.workflow);
                }
            }
        }

        /*
         * Create the inputs and outputs, i.e the *filenames*
         */
        List<String> modInputFileNames = new ArrayList<String>();
        List<String> modOutputFileNames = new ArrayList<String>();
        for (Port x : m.getInputPorts())
            if (x.isRequiredFilePort())
                modInputFileNames.add(x.switchValue(this.workflow));
        for (Port x : m.getOutputPorts())
            if (x.isRequiredFilePort())
                modOutputFileNames.add(x.switchValue(this.workflow));
        Collections.sort(modInputFileNames);
        Collections.sort(modOutputFileNames);
        String inputFileNames = StringUtils.dependencyList(modInputFileNames);
        // Outputs are joined with backslash-newlines so each target gets its own line; inputs form
        // a single prerequisite list, which may be empty.
        String outputFileNames = multilineList(modOutputFileNames);

        /*
         * Create the 'foreach' loops if necessary
         */
        List<String> listVars = m.getListVariablesAsList();
        int numListVars = listVars.size();
        List<String> inputModuleNames = new ArrayList<String>();
        for (String depM : this.workflow.getModuleIDs())
            if (this.workflow.getConnections().getModuleConnections().get(depM).contains(m.getModuleID()))
                inputModuleNames.add(depM);
        Collections.sort(inputModuleNames);

        // With no list variables, the module ID target depends on its outputs, and one rule builds
        // those outputs from the inputs with the command.
        if (numListVars == 0) {
            s.append(String.format("%s:\t%s\n\n", m.getModuleID(), outputFileNames));
            s.append(String.format("%s:\t%s\n\n\t%s\n\n", outputFileNames, inputFileNames, command));
        } else if (this.parameter.factored) {
            // Each level sets one list variable and starts a sub-make for the next. For list
            // variables [A,B] and module M, target M depends on $(mAIDS). Each mA ID exports
            // A=$($@), the value of the variable named by that ID, then makes $(mBIDS). Each mB ID
            // exports B and makes M_LOOP, which builds the outputs. With one list variable, the
            // loop at 207 does not run.
            if (this.parameter.recursive) {

                String v = listVars.get(0);
                String mv = StringUtils.safeName(m.getModuleID(), v, this.parameter.recursive);
                s.append(String.format("%s:\t$(%sIDS)\n\n", m.getModuleID(), mv));

                for (int i = 0; i < numListVars - 1; i++) {
                    String u = listVars.get(i);
                    v = listVars.get(i + 1);
                    String mu = StringUtils.safeName(m.getModuleID(), u, this.parameter.recursive);
                    mv = StringUtils.safeName(m.getModuleID(), v, this.parameter.recursive);
                    s.append(String.format("$(%sIDS):\n\n\t@ export %s=$($@); $(MAKE) -f $(CURRENT_MAKEFILE) $(%sIDS)\n\n", mu, u, mv));
                }

                String u = listVars.get(numListVars - 1);
                String mu = StringUtils.safeName(m.getModuleID(), u, this.parameter.recursive);
                String moduleLoop = m.getModuleID() + "_LOOP";
                s.append(String.format("$(%sIDS):\n\n\t@ export %s=$($@); $(MAKE) -f $(CURRENT_MAKEFILE) %s\n\n", mu, u, moduleLoop));
                s.append(String.format("%s:\t%s\n\n", moduleLoop, outputFileNames));
                s.append(String.format("%s:\t%s\n\n\t%s\n\n", outputFileNames, inputFileNames, command));

            } else {
                // The rule becomes a template, M_rule. Each list-variable reference is renumbered
                // to the matching call argument, $(1), $(2) and so on.
                String makeRuleDef = String.format("define %s_rule\n\n%s:\t%s\n\n\t%s\n\nendef\n\n", m.getModuleID(), outputFileNames, inputFileNames, command);
                for (int i = 0; i < numListVars; i++) {
                    String v = listVars.get(i);
                    String vNum = String.valueOf(i + 1);
                    // The "?_?_?" marker keeps the list name in "<v>LIST$(<v>)" from being
                    // renumbered. For v = A at position 1, ALIST$(A) becomes ALIST$(1) and the
                    // other references $(A) become $(1); an A inside a file stem stays.
                    makeRuleDef = makeRuleDef.replace(String.format("%sLIST$(%s)", v, v), String.format("?_?_?LIST$(%s)", vNum)).replace("$(" + v + ")", "$(" + vNum + ")").replace("?_?_?", v);
                }

                s.append(makeRuleDef);

                StringBuilder body = new StringBuilder();
                String endl;
                // The call passes the current $(A), $(B), ... in list-variable order, matching the
                // $(1), $(2) numbering in the template.
                body.append(String.format("$(eval $(call %s_rule,", m.getModuleID()));
                for (int i = 0; i < numListVars; i++) {
                    String v = listVars.get(i);
                    if (i < numListVars - 1) endl = ","; else endl = "";
                    body.append(String.format("$(%s)%s", v, endl));
                }
                body.append("))");

                // forLoop nests this call in one foreach per list variable, so make runs eval once
                // for each index combination.
                s.append(forLoop(m.getModuleID(), listVars, body.toString(), this.parameter.recursive)).append("\n\n");
            }
        } else {
            String makeRule = "";

            if (m.isDataModule()) {
                // A data module gets a target line with no prerequisites or recipe.
                makeRule = String.format("%s:\n", outputFileNames);
            } else {
                /*
         * Output the make rule.
         * If there are multiple outputs and inputs, lines can get quite long.
         * Therefore, we break up the lines by inserting backslash-escaped newlines.
         */

                makeRule = String.format("%s:\t%s\n\n\t%s\n\n", outputFileNames, inputFileNames, command);
            }
            // The rule is expanded once per combination of Values-type variables, using the
            // module's own view of the workflow variables; the copies are joined with newlines.
            s.append(StringUtils.joinList(iterativeExpansions(makeRule, listVars, m.getWorkflowVariables()), "\n"));
        }

        return s.toString();
    }


    private static String multilineList(List<String> strings) {
        // After the first element, each element starts a new line behind a backslash, so make
        // still reads one logical line.
        return StringUtils.joinList(strings, " \\\n");
    }


    /**
     * Nests one foreach per variable around body. For id M, vars [A,B] and body X, the result is
     * $(foreach mA,$(AIDX),$(foreach mB,$(BIDX),X)), where mA and mB are the safeName results and
     * each IDX list uses the plain variable name. With no vars, body is returned unchanged.
     */
    private static String forLoop(String id, List<String> vars, String body, boolean recursive) {
        StringBuilder s = new StringBuilder();
        int n = vars.size();

        for (int i = 0; i < n; i++) {
            String v = vars.get(i);
            String mv = StringUtils.safeName(id, v, recursive);
            s.append(String.format("$(foreach %s,$(%sIDX),", mv, v));
        }

        s.append(body);

        for (int i = 0; i < n; i++)
        s.append(")");

        return s.toString();
    }


    @Override
    protected String toScript(Variables v, String moduleID, List<String> vars) {
        StringBuilder res = new StringBuilder();

        // A null vars list means every variable ID in v is written.
        if (vars == null) vars = v.getIDs();

        for (String id : vars) {
            Variable var = v.getVariable(id);
            int numValues = var.getValues().size();

            String safeID = StringUtils.safeName(moduleID, id, this.parameter.recursive);

            if (numValues == 1) {
                String value = var.getValues().get(0);
                // A single-valued ListFilename variable gets a single ID, X1, and index 1. Unless
                // its direction is OUTPUT, its LIST holds a backquoted cat of the file, which the
                // shell expands when a recipe uses it.
                if (var.getType().equals("ListFilename")) {
                    res.append(String.format("%sNUM = $(words\t%sLIST)\n", safeID, safeID));
                    res.append(String.format("%sIDS = %s1\n", safeID, safeID));
                    res.append(String.format("%sIDX = 1\n", safeID));
                    if (var.getDirection() != Port.PortType.OUTPUT) value = String.format("`cat %s`", value);
                    res.append(String.format("%sLIST = %s\n", safeID, value));
                } else {
                    res.append(String.format("%s = %s\n", safeID, value));
                }
            } else {
                // For safe name X with values [p, q], this writes XNUM = 2, XIDS = X0 X1, the IDX
                // list, X0 = 0, X1 = 1, XLIST0 = 'p', XLIST1 = 'q', and XLIST with the quoted
                // values. $($@) on target X1 therefore yields 1.
                res.append(String.format("%sNUM = %d\n", safeID, numValues));

                StringBuilder IDS = new StringBuilder();
                for (int i = 0; i < numValues; i++) {
                    if (i != 0) IDS.append(' ');
                    IDS.append(safeID).append(Integer.toString(i));
                }
                res.append(String.format("%sIDS = %s\n", safeID, IDS.toString()));
                res.append(String.format("%sIDX = %s\n", safeID, StringUtils.joinList(StringUtils.rangeString(numValues), " ")));

                for (int i = 0; i < numValues; i++)
                res.append(String.format("%s%d = %d\n", safeID, i, i));

                for (int i = 0; i < numValues; i++)
                res.append(String.format("%sLIST%d = '%s'\n", safeID, i, var.getValues().get(i)));

                res.append(String.format("%sLIST = %s\n", safeID,
                        StringUtils.dependencyList(StringUtils.quoteList(var.getValues()))
                ));
            }

            // The FILE line is written only when the variable names a non-empty list file.
            if (var.getListFile() != null && !var.getListFile().equals("")) {
                res.append(String.format("%sFILE = '%s'\n", safeID, var.getListFile()));
            }
        }
        return res.toString();
    }


    @Override
    protected String scriptString(String list_var, String var, Variables variables) {
        // For Values, the per-index variable is read directly: with list_var XLIST and var X at 1,
        // $(XLIST$(X)) reads XLIST1. Other types pick a word from the space-separated list through
        // the 0-based nth helper.
        if (variables.getVariable(var).getType().equals("Values"))
            return String.format("$(%s$(%s))", list_var, var);
        else
            return String.format("$(call nth,$(%s),$(%s))", var, list_var);
    }

    @Override
    protected String scriptValue(String variable) {
        // For X this gives X$(X), the per-index LIST name pattern used by the expansion code.
        return String.format("%s$(%s)", variable, variable);
    }

    @Override
    protected String valueListVar(String modID, String value) {
        // The result is the safe name plus LIST, which matches the LIST variables written by
        // toScript(Variables, ...).
        return String.format("%sLIST", StringUtils.safeName(modID, value, this.parameter.recursive));
    }


    @Override
    protected List<String> iterativeExpansions(String rewriteRule, List<String> listVars,
                                               Variables workflowVariables) {

        // An empty list of list variables means nothing is substituted, so the rule comes back as
        // the only element.
        if (listVars.isEmpty()) {
            List<String> noChange = new ArrayList<String>(1);
            noChange.add(rewriteRule);
            return noChange;
        }

        List<String> result = new ArrayList<String>();

        String v = listVars.get(0);
        List<String> remainingListVars = new ArrayList<String>();
        for (int i = 1; i < listVars.size(); i++) remainingListVars.add(listVars.get(i));
        List<String> vValues = workflowVariables.getVariable(v).getValues();

        // Only Values variables are expanded here; other types are passed on and left for make to
        // handle. For A = [x,y], the rule out_$(A): $(ALIST$(A)) becomes out_0: x and out_1: y.
        if (workflowVariables.getVariable(v).getType().equals("Values")) {
            // This following section makes rewriteRule contain the v-th value of V when necessary.
            // To help prevent same-named variables, the pattern "*VLIST$(v)" is used
            // when performing looking for values.
            String valuePattern = String.format("\\$\\([^$]*%sLIST\\$\\(%s\\)\\)", v, v);
            String varPattern = String.format("\\$\\(%s\\)", v);
            for (int i = 0; i < vValues.size(); i++) {
                String iValue = String.format("%d", i);
                String vValue = Matcher.quoteReplacement(vValues.get(i));
                // In other words, escape dollar-signs and backslashes to prevent them from being seen as back-references or escapes by 'replaceAll()'
                String placeholder = rewriteRule.replaceAll(valuePattern, vValue);
                String substitutedString = placeholder.replaceAll(varPattern, iValue);
                // A text is expanded further only the first time it appears in this instance. A
                // rule that does not mention A gives the same text for every index and so yields
                // one copy; a text already produced by an earlier call yields none.
                if (!this.existingValues.contains(substitutedString)) {
                    this.existingValues.add(substitutedString);
                    result.addAll(iterativeExpansions(substitutedString, remainingListVars, workflowVariables));
                }
            }
        } else result.addAll(iterativeExpansions(rewriteRule, remainingListVars, workflowVariables));

        return result;
    }


    /**
     * will contain a list of values so far found when working through possible interations of values.
     */
    private List<String> existingValues = new LinkedList<String>();
}
