/*
 * Keeps variables in a HashMap keyed by id, plus a list of ids in insertion order that getIDs,
 * display and toString follow. Named variables come from XML tags with type Values; list variables
 * get generated names and can also be registered with a module and a port. getVariable hands out
 * read-only wrappers.
 */
package util.pipescript.script;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nu.xom.Node;

import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

/**
 * Variables are identified by a unique string id.
 * No two variables have the same string id.
 * Each variable has one or more values, a type, direction, and perhaps a
 * list file.
 * <p/>
 * we never modify a variable already created
 * we can get variables and call display on them
 * we can add new list var
 */
public class Variables {

    private Map<String, Variable> variables;
    private List<String> ids;
    private int varnnum;

    public Variables() {
        variables = new HashMap<String, Variable>();
        ids = new LinkedList<String>();
        varnnum = 0;
    }

    public List<String> getIDs() {
        return Collections.unmodifiableList(ids);
    }

    /**
     * The assertion runs only when assertions are enabled; otherwise a missing id makes
     * variables.get return null, and makeUnmodifiable then throws a NullPointerException.
     */
    public Variable getVariable(final String id) {
        assert variables.containsKey(id) : "getVariable: No such key: " + id;
        return variables.get(id).makeUnmodifiable();
    }

    public List<String> getValues(final String id) {
        return getVariable(id).getValues();
    }

    /**
     * Unlike getVariable, this reads the map directly, without the assertion or the wrapper.
     */
    public String getType(final String id) {
        return variables.get(id).getType();
    }

    public void display() {
        display(System.out);
    }

    private void display(PrintStream out) {
        for (String id : ids) {
            Variable var = variables.get(id);
            out.printf("new variable %s with value %s and type %s.\n",
                    id,
                    var.getValues(),
                    var.getType());
        }
    }

    /**
     * Reusing a name replaces the stored Variable but appends the id again, so iteration over ids
     * visits it twice.
     */
    public void addVariable(final Node tag) {
        String name = XOMUtils.getAttributeValue(tag, "name");
        String value = tag.getValue();
        assert name != null : "add_variable: name == null";
        assert value != null : "add_variable: value == null";
        Variable var = new Variable(value, "Values");
        variables.put(name, var);
        this.ids.add(name);
    }

    public String addListVariable(String listFile,
                                  List<String> values,
                                  Module module,
                                  Port port,
                                  String type) {

        // All three steps use the same generated id, so the module and the port refer to the same
        // new variable.
        String nextVar = addListVariable(listFile, values, port.direction(), type);
        module.addVariable(nextVar);
        port.addVariable(nextVar);
        return nextVar;
    }

    public String addListVariable(String listFile,
                                  List<String> values,
                                  Port.PortType direction,
                                  String type) {


        Variable var = new Variable(values, type, direction, listFile);
        String nextVar = generateNewVariable();
        this.ids.add(nextVar);
        variables.put(nextVar, var);

        return nextVar;

    }

    /**
     * Counts up from 1 and writes the count in base 27, with digits _ and A–Z, wrapped in
     * underscores: 1 gives _A_, 26 gives _Z_, 27 gives _A__ and 28 gives _AA_. Distinct counts
     * give distinct names, because the leading digit is never _.
     */
    String generateNewVariable() {
        String varchars = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int id = ++this.varnnum;
        int len = varchars.length();
        String varname = new String();
        while (id > 0) {
            varname = varchars.charAt(id % len) + varname;
            id = id / len;
        }
        return "_" + varname + "_";
    }

    /**
     * The type, direction, list file and id sections join their entries with no separator between
     * them.
     */
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("'Variables.value'\n");
        List<String> allIds = this.getIDs();
        for (String anID : allIds) {
            output.append(StringUtils.print(this.getValues(anID)));
        }

        output.append("'Variables.type'\n");
        for (String anID : allIds) {
            output.append(this.getType(anID));
        }

        output.append("'Variables.direction'\n");
        for (String anID : allIds) {
            output.append(this.getVariable(anID).getDirection());
        }

        output.append("'Variables.name_of_list_file'\n");
        for (String anID : allIds) {
            output.append(this.getVariable(anID).getListFile());
        }

        output.append("'Variables.ids'\n");
        for (String anID : allIds) {
            output.append(anID);
        }
        return output.toString();
    }
}
