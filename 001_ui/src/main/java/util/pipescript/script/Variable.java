/*
 * Holds one workflow variable: its values, a type string, a port direction and an optional list
 * file name; the single-value constructor leaves the direction and list file null.
 */
package util.pipescript.script;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Variable {

    private List<String> values;
    private String type;
    private Port.PortType direction;
    private String listFile;

    public Variable(String value, String type) {
        values = new LinkedList<String>();
        values.add(value);
        this.type = type;
    }

    public Variable(List<String> values, String type,
                    Port.PortType direction, String list_file) {
        // The given list is stored as it is, so later changes the caller makes to it show through
        // getValues.
        this.values = values;
        this.type = type;
        this.direction = direction;
        this.listFile = list_file;
    }

    public List<String> getValues() {
        return values;
    }


    public String getType() {
        return type;
    }

    public Port.PortType getDirection() {
        return direction;
    }

    public String getListFile() {
        return listFile;
    }

    /**
     * The wrapper is a read-only view over the same list, so changes made through the original
     * instance still appear in it.
     */
    Variable makeUnmodifiable() {
        return new Variable(Collections.unmodifiableList(values), type, direction,
                listFile);
    }

    public String toString() {
        StringBuilder r = new StringBuilder();

        r.append(String.format("Values: %s\n", values));
        r.append(String.format("Type: %s\n", type));
        r.append(String.format("Direction: %s\n", direction));
        r.append(String.format("ListFile: %s\n", listFile));

        return r.toString();
    }
}
