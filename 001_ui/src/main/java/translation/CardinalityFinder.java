package translation;

import data.Variable;
import data.module.CloudStorageModule;
import data.module.DataModule;
import data.module.Module;
import data.parameter.Parameter;

import execution.node.ExecutableNode;
import execution.node.ExecutionNode;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import util.ListReader;
import util.StudyModuleUtils;

/**
 * Finds how many execution instances a node has.
 * <p>
 * Each enabled input parameter that takes a fixed number of values per instance (cardinality
 * above 0) gives rows = (number of its arguments) / (its cardinality). Parameters with one row
 * are given to every instance. When all parameters with more than one row have the same number
 * of rows, their rows are paired and that number is the node's cardinality; otherwise every
 * combination of rows is run and the cardinality is the product of the row counts, which is how
 * the matrix generators lay the rows out. A node with no such parameter runs once.
 */
public class CardinalityFinder {

    /**
     * Finds the cardinality of the node and sets it on the node. The nodes that precede it must
     * have theirs already (the translator visits nodes breadth first).
     */
    public static void findNodeCardinality(ExecutableNode node) {
        if (node.getModule() instanceof CloudStorageModule && ((CloudStorageModule) node.getModule()).isSource()) {
            // a cloud source downloads one listed file per instance
            node.setCardinality(((CloudStorageModule) node.getModule()).getValues().size());
            return;
        }
        int product = 1;
        boolean allEqual = true;
        Integer firstCount = null;

        for (Parameter p : node.getParameters()) {
            if (!p.isInput() || !p.isEnabled() || p.getCardinality() <= 0) {
                continue;
            }
            int rows = countArguments(node, p) / p.getCardinality();
            if (rows <= 1) {
                continue;
            }
            product *= rows;
            if (firstCount == null) {
                firstCount = rows;
            } else if (firstCount != rows) {
                allEqual = false;
            }
        }

        int cardinality = 1;
        if (firstCount != null) {
            cardinality = allEqual ? firstCount : product;
        }
        node.setCardinality(cardinality);
    }

    /**
     * The number of arguments an input parameter gets: the arguments already made for it, or
     * else the values that reach it through its connections, or else its own values. A value
     * naming a .list file counts as the entries of that list.
     */
    static int countArguments(ExecutableNode node, Parameter p) {
        List<ParameterArgument> args = node.getParameterArguments(p.getID());
        if (args != null && !args.isEmpty()) {
            return args.size();
        }

        List<Parameter> connections = p.getConcreteConnections();
        if (connections.isEmpty()) {
            return countValues(p.getValues());
        }

        int count = 0;
        for (Parameter c : connections) {
            Module m = c.getModule();
            if (m instanceof DataModule) {
                DataModule dm = (DataModule) m;
                if (dm.getStudyProperties() != null) {
                    count += countValues(StudyModuleUtils.getValues(dm, c.getName()));
                } else {
                    count += countValues(dm.getValues());
                }
            } else {
                // the output of a preceding node: its instances times the files each one makes
                int predecessorCard = 1;
                ExecutionNode en = node.getGraph().getNode(m.getID());
                if (en instanceof ExecutableNode) {
                    predecessorCard = ((ExecutableNode) en).getCardinality();
                }
                count += predecessorCard * Math.max(1, c.getCardinality());
            }
        }
        return count;
    }

    private static int countValues(List<Variable> values) {
        int count = 0;
        for (Variable v : values) {
            String value = v.getInterpretedValue();
            if (value.endsWith(".list")) {
                try {
                    count += ListReader.readList(value, false).size();
                } catch (IOException ex) {
                    TranslationConstants.logger.log(Level.WARNING, "Unable to read list " + value, ex);
                }
            } else {
                count++;
            }
        }
        return count;
    }
}
