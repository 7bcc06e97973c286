package translation.clObject;

import java.util.LinkedList;
import java.util.List;

import translation.matrix.ParameterArgumentMatrix;

/**
 * The command line of one execution instance of a node: the executable followed by the node's
 * parameters with their arguments, in order.
 */
public class CLProcess {

    private List<CLObject> objects = new LinkedList<CLObject>();

    public CLProcess() {
    }

    public void addObject(CLObject object) {
        objects.add(object);
    }

    /**
     * @return the parts of the command line, the executable first
     */
    public List<CLObject> getCommandParts() {
        return objects;
    }

    /**
     * @return the path of the executable, or null when none was added
     */
    public String getExecutable() {
        for (CLObject o : objects) {
            if (o.getExecutable() != null) {
                return o.getExecutable().getPath();
            }
        }
        return null;
    }

    /**
     * @return the words of the command line, the executable's path first
     */
    public LinkedList<String> getCommandAsList() {
        LinkedList<String> command = new LinkedList<String>();
        for (CLObject o : objects) {
            command.addAll(o.getCommandParts());
        }
        return command;
    }

    /**
     * @return the arguments of each parameter of this instance, by parameter ID
     */
    public ParameterArgumentMatrix getParameterArgumentMatrix() {
        ParameterArgumentMatrix matrix = new ParameterArgumentMatrix();
        for (CLObject o : objects) {
            if (o.getParameter() != null) {
                matrix.appendArguments(o.getParameter().getID(), o.getParameterArguments());
            }
        }
        return matrix;
    }
}
