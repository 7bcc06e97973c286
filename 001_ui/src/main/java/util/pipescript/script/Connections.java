/*
 * Turns a workflow's connection and module-group XML tags into a module dependency graph and an
 * execution order. The constructor records module-group port bindings and which module owns each
 * port. It then normalises each connection's endpoints, follows the bindings, and records
 * module-to-module edges plus per-port source-to-sinks and sink-to-sources lists. From the edges
 * it builds an adjacency matrix indexed by position in moduleIDs, its transitive closure and a
 * precedence order, in that order. Finally dueDiligence logs the results and may end the process;
 * getters hand out the internal maps and array directly.
 */
package util.pipescript.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nu.xom.Node;

import util.pipescript.util.Logger;
import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

public class Connections {
    /**
     * Module indices into moduleIDs in execution order: entry r is the index of the module ranked
     * r, as produced by topologicalSort.
     */
    private int[] precedenceOrder;
    /**
     * Entry [i][j] is 1 when some connection runs from an output port of moduleIDs[i] to an input
     * port of moduleIDs[j], else 0.
     */
    private int[][] moduleConnectionMatrix;
    private HashMap<String,String> filenameRewriting;

    /**
     * Module id to the ids of modules fed by it; a pair joined by several connections appears once
     * per connection.
     */
    private HashMap<String, List<String>> moduleConnections;
    /**
     * Output port id to every sink port named by a connection from it, including sinks that match
     * no known input port.
     */
    private HashMap<String, List<String>> sourceConnections;
    /**
     * Input port id to every source port named by a connection into it; more than one entry is
     * reported by dueDiligence.
     */
    private HashMap<String, List<String>> sinkConnections;
    private boolean abort;

    private  List<Module> modules;
    private  List<String> moduleIDs;
    /**
     * Port id to owning module id, filled from every module's input ports; if two modules declare
     * the same port id, the later module wins.
     */
    private HashMap<String, String> inputModule;
    private HashMap<String, String> outputModule;
    /**
     * Normalised module-group port id to the normalised id of the port it links to, followed by
     * moduleGroupRenaming.
     */
    private HashMap<String, String> moduleGroupBinding;

    /**
     * Transitive closure of moduleConnectionMatrix: [i][j] is 1 when module j is reachable from
     * module i, so a 1 on the diagonal means module i lies on a cycle.
     */
    private int[][] precedenceMatrix;

    Connections(List<Node> connection_tags, List<Node> moduleGroup_tags, 
            List<String> moduleIDs, List<Module> modules, boolean abort) {
        this.modules = modules;
        this.moduleIDs = moduleIDs;
     
        inputModule = new HashMap<>();
        outputModule = new HashMap<>();
        moduleConnections = new HashMap<>();
        sourceConnections = new HashMap<>();
        sinkConnections = new HashMap<>();
        moduleGroupBinding = new HashMap<>();
        
        filenameRewriting = new HashMap<>();

        this.abort = abort;

        for (Node moduleGroup : moduleGroup_tags) {
            List<Node> inputNodes = XOMUtils.getChildrenWithName(moduleGroup, "input");
            List<Node> outputNodes = XOMUtils.getChildrenWithName(moduleGroup, "output");

            if (inputNodes != null) {
                List<Node> mgPorts = inputNodes;
                // mgPorts is the same list object as inputNodes, so output nodes are appended to
                // it and processed in the same loop; this happens only when the input list is
                // non-null.
                mgPorts.addAll(outputNodes);
                for (Node moduleGroupPort : mgPorts) {
                    String id = XOMUtils.getAttributeValue(moduleGroupPort, "id");
                    String link = XOMUtils.getAttributeValue(moduleGroupPort, "link");
                    // Both sides are normalised the same way as connection endpoints below, so
                    // lookups by normalised names match.
                    moduleGroupBinding.put(StringUtils.reasonableIdentifier(id), StringUtils.reasonableIdentifier(link));
                }
            }
        }

        for (Module module : this.modules) {
            String moduleID = module.getModuleID();
            List<Port> inputPortList = module.getInputPorts();
            List<Port> outputPortList = module.getOutputPorts();
            for (Port inputPort : inputPortList) {
                String portID = inputPort.getID();
                inputModule.put(portID,moduleID);
            }
            for (Port outputPort : outputPortList) {
                String portID = outputPort.getID();
                outputModule.put(portID,moduleID);
            }
        }

        // Every module id gets an empty list up front, which adjacencyMatrix relies on when it
        // calls contains for each id.
        for (String moduleName : this.moduleIDs) {
            moduleConnections.put(moduleName,new ArrayList<>());
        }
        // Lists exist only for known ports, so the null checks below skip connection ends that no
        // module declares.
        Set<String> keySet = outputModule.keySet();
        for (String p : keySet) {
            sourceConnections.put(p,new ArrayList<>());
        }
        keySet = inputModule.keySet();
        for (String p : keySet) {
            sinkConnections.put(p,new ArrayList<>());
        }
        for (Node connectionNode : connection_tags) {

            // rewrite names: connections are made with reasonable names
            // bindings are made with reasonable names, and module group names

            String sourcePort = XOMUtils.getAttributeValue(connectionNode, "source");
            // Normalise, then resolve module-group bindings, so a connection to a group port is
            // recorded against the module port it links to.
            sourcePort = StringUtils.reasonableIdentifier(sourcePort);
            sourcePort = moduleGroupRenaming(sourcePort);

            String sinkPort = XOMUtils.getAttributeValue(connectionNode, "sink");
            sinkPort = StringUtils.reasonableIdentifier(sinkPort);
            sinkPort = moduleGroupRenaming(sinkPort);

            // A module edge needs both ends to be known ports, while the per-port lists below are
            // updated whenever just the keyed end is known.
            if (outputModule.containsKey(sourcePort) && inputModule.containsKey(sinkPort)) {
                String sourceModule = outputModule.get(sourcePort);
                String sink_module = inputModule.get(sinkPort);

                List<String> moduleList = moduleConnections.get(sourceModule);
                moduleList.add(sink_module);
                moduleConnections.put(sourceModule,moduleList);
            }

            if (!sourceConnections.isEmpty()) {
                List<String> sinkPortList = sourceConnections.get(sourcePort);
                if (sinkPortList != null) {
                    sinkPortList.add(sinkPort);
                    sourceConnections.put(sourcePort,sinkPortList);
                }
            }

            if (!sinkConnections.isEmpty()) {
                List<String> sourcePortList = sinkConnections.get(sinkPort);
                if (sourcePortList != null) {
                    sourcePortList.add(sourcePort);
                    sinkConnections.put(sinkPort,sourcePortList);
                }
            }

        }

        // Order matters: the closure is computed from the adjacency matrix, the sort from the
        // closure, and dueDiligence reads the closure and the order, so it must run last.
        moduleConnectionMatrix = adjacencyMatrix(moduleIDs, moduleConnections);
        precedenceMatrix = transitiveClosure(moduleConnectionMatrix);
        precedenceOrder = topologicalSort(precedenceMatrix);
        
        dueDiligence(abort);
    }

    /**
     * Follows the binding chain from x for at most 11 steps, so a binding loop such as a to b to a
     * still ends; an unbound name comes back unchanged, and a bound to b with b unbound returns b.
     */
    private String moduleGroupRenaming(String x) {
        String t = x;
        int rewrites = 0;
        // follow module group bindings, with a bounded number of rewrites
        while (moduleGroupBinding.containsKey(t) && rewrites <= 10) {
            t = moduleGroupBinding.get(t);
            rewrites++;
        }
        return t;
    }

    /**
     * Logs the modules, their dependencies, the closure matrix in two orders and the execution
     * order, then checks for cycles and for ports with several connections; with abort set, either
     * problem ends the process with exit status 1.
     */
    private void dueDiligence(boolean abort) {
        
        // remark with modules
        
        int n = moduleIDs.size();
        Logger.logger.remark("modules:");
        for (String moduleName : moduleIDs) {
            Logger.logger.remark("   " + moduleName);
        }
        Logger.logger.remark("");
        
        Logger.logger.remark("module dependencies:");
        for (String sourceName : moduleIDs) {
            String sourceModule = sourceName;
            for (String sinkName : moduleIDs) {
                String sinkModule = sinkName;

                List<String> tempList = moduleConnections.get(sourceModule);
                if (tempList != null) {
                    if (tempList.contains(sinkModule)) {
                        Logger.logger.remark(String.format("   %-20s  ->   %-20s  ",sourceModule,sinkModule));
                    }
                }
            }
        }
        Logger.logger.remark("");

        // precedence matrix in precedenceOrder of modules
        
        String[] precedenceOrderModules = new String[n];
        // Rows and columns are permuted by precedenceOrder, so cell [i][j] shows whether the
        // module ranked j is reachable from the module ranked i.
        int[][] precedenceOrderPrecedenceMatrix = new int[n][n];

        for (int i = 0; i < n; i++) {
            precedenceOrderModules[i] = moduleIDs.get(precedenceOrder[i]);

            for (int j = 0; j < n; j++) {
                precedenceOrderPrecedenceMatrix[i][j]
                        = precedenceMatrix[precedenceOrder[i]][precedenceOrder[j]];
            }
        }

        Logger.logger.remark("transitive closure matrix, in precedence order:");
        // Labels 0..n-1 serve both tables: ranks in the first, positions in moduleIDs in the
        // second.
        int[] numArray = new int[n];
        for (int i = 0; i < numArray.length; i++) {
            numArray[i] = i;
        }
        matrixRemark(numArray, precedenceOrderPrecedenceMatrix, precedenceOrderModules);
        Logger.logger.remark("");

        // precedence matrix in their original order, but named
        Logger.logger.remark("transitive closure matrix, in lexical order of name:");
        // Same closure with rows in moduleIDs order, each named by its id.
        matrixRemark(numArray, precedenceMatrix, moduleIDs.toArray(new String[moduleIDs.size()]));
        Logger.logger.remark("");

        // remark execution order
        int[] commandOrder = precedenceOrder.clone();
        String header = "ordering of modules for execution:";

        List<String> orderArray = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            orderArray.add(moduleIDs.get(commandOrder[i]));
        }
        String body = StringUtils.remarkList(orderArray);
        Logger.logger.remark(header + body);
        Logger.logger.remark("");

        boolean cyclic = false;
        for (int i = 0; i < n; i++) {
            // A self-reachable module means at least one dependency cycle.
            if (precedenceMatrix[i][i] == 1) {
                cyclic = true;
            }
        }

        if (cyclic) {
            Logger.logger.remark("*** cyclic dependencies detected ***");
            Logger.logger.remark("modules in cyclic dependencies:");
            for (int i = 0; i < n; i++) {
                if (precedenceMatrix[i][i] == 1) {
                    Logger.logger.remark("    " + moduleIDs.get(i));
                }
            }
            Logger.logger.remark("");
            if (abort) {
                // Exits before the connection checks below run.
                System.exit(1);
            }
        }

        // remark multiple source/sink errors

        boolean manyConnections = false;

        Set<String> keySet = sourceConnections.keySet();
        for (String k : keySet) {
            // An output port feeding several sinks is logged as a remark, not an error, yet still
            // counts towards the abort exit below.
            if (sourceConnections.get(k).size() > 1) {
                manyConnections = true;
                Logger.logger.remark(String.format("*** %s is connected to more than one sink ***", k));
                List<String> moreConnections = sourceConnections.get(k);
                for (String x : moreConnections) {
                    Logger.logger.remark(String.format("    %-40s  ->    %-40s",k,x));
                }
                Logger.logger.remark("");
            }
        }

        keySet = sinkConnections.keySet();
        for (String k : keySet) {
            // An input port fed by several sources is logged as an error.
            if (sinkConnections.get(k).size() > 1) {
                manyConnections = true;
                Logger.logger.error(String.format("*** more than one source is connected to %s ***", k));
                List<String> moreConnections = sinkConnections.get(k);
                for (String x : moreConnections) {
                    Logger.logger.error(String.format("    %-40s  ->    %-40s",x,k));
                }
                Logger.logger.error("");
            }
        }

        if (manyConnections && abort) {
            System.exit(1);
        }

    }

    /** adjacency_matrix: create adjacency matrix */

    private int[][] adjacencyMatrix(List<String> nodes, Map<String,List<String>> adjacencyList) {
        int n =	nodes.size(); // length of matrix

        int[][] matrix = new int[n][n];
        for (int i = 0; i < n; i++ ) {
            for (int j = 0; j < n; j++ ) {
                matrix[i][j] = 0;
            }
        }

        // Every node must have a list in adjacencyList, else get returns null here; contains makes
        // duplicate connections collapse to a single 1.
        for (int i = 0; i < n; i++ ) {
            String sourceNode = nodes.get(i);
            for (int j = 0; j < n; j++) {
                String sinkNode = nodes.get(j);
                if (adjacencyList.get(sourceNode).contains(sinkNode)) {
                    matrix[i][j] = 1;
                }
            }
        }
        return matrix;
    }

    /** transitive_closure: create transitive closure of an adjacency matrix */

    private int[][] transitiveClosure(int[][] matrix) {
        // Rows are cloned so the caller's adjacency matrix is left unchanged.
        int[][] closure = new int[matrix.length][];
        for (int i = 0; i < matrix.length; i++) {
            closure[i] = matrix[i].clone();
        }
        // Warshall's algorithm: k must be the outer loop, so after pass k a 1 marks a path whose
        // intermediate modules all have index at most k; with edges 0 to 1 and 1 to 2, pass k=1
        // sets [0][2].
        for (int k = 0; k < matrix.length; k++) {
            for (int i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix.length; j++) {
                    if (closure[i][k] == 1 && closure[k][j] == 1) {
                        closure[i][j] = 1;
                    }
                }
            }
        }
        return closure;
    }
    
    /**
     * Starts each module at rank equal to its index and, for every 1 at [i][j] with i ranked after
     * j, swaps their ranks, repeating the full scan n times; the ranks are then inverted into a
     * module-per-position array. With n=2 and only [1][0]=1, ranks become [1,0] and the result
     * [1,0], so module 1 runs first. On a cycle, pairs swap back and forth and some order still
     * results; the cycle itself is reported by dueDiligence.
     */
    private int[] topologicalSort(int[][] matrix) {
        int[] rankInPrecedenceOrder = new int[matrix.length];
        for (int i = 0; i < rankInPrecedenceOrder.length; i++) {
            rankInPrecedenceOrder[i] = i; 
        }
        int[] topsortPrecedenceOrder = rankInPrecedenceOrder.clone();
        
        for (int k = 0; k < matrix.length; k++) {
            for (int i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix.length; j++) {                
                    if (matrix[i][j] == 1) {
                        if (rankInPrecedenceOrder[i] > rankInPrecedenceOrder[j]) {
                            int temp = rankInPrecedenceOrder[i];
                            rankInPrecedenceOrder[i] = rankInPrecedenceOrder[j];
                            rankInPrecedenceOrder[j] = temp;                            
                        }
                    }
                }
            }
        }
        for (int i = 0; i < topsortPrecedenceOrder.length; i++) {
            topsortPrecedenceOrder[rankInPrecedenceOrder[i]] = i;
        }
        return topsortPrecedenceOrder;
    }

    /**
     * Logs a table: a header of indexing labels, a rule, then one row per matrix row with its
     * label, its 3-wide cells and text[i]; indexing and text must hold at least matrix.length
     * entries.
     */
    private void matrixRemark(int[] indexing, int[][] matrix, String[] text) { 
        // remark header
        String line = "#       |";

        int n = matrix.length;
        for (int i = 0; i < n; i++) {
            line = line + String.format("%3d",indexing[i]);
        }
        Logger.logger.remark(line);

        // remark horizontal line
        line = "#  -----+";
        for (int i = 0; i <	 n; i++) { line = line + "---"; }
        Logger.logger.remark(line);

        // remark main body of matrix
        line = "";
        for (int i = 0; i <	 n; i++) {
            line = line + String.format("# %5d |",indexing[i]);
            for (int j = 0; j <	 n; j++) {
                line = line + String.format("%3d",matrix[i][j]);
            }
            line = line + String.format("    %s",text[i]);
            Logger.logger.remark(line);
            line = "";
        }
        Logger.logger.remark("");
    }

    /**
     * Returns the field itself, so callers share the array rather than a copy.
     */
    public int[] getPrecedenceOrder() {
        return precedenceOrder;
    }

    public Map<String,List<String>> getModuleConnections() {
        return moduleConnections;
    }

    public Map<String,List<String>> getSourceConnections() {
        return sourceConnections;
    }
    
    public Map<String,List<String>> getSinkConnections() {
        return sinkConnections;
    }
    
    public Map<String,String> getFilenameRewriting() {
        return filenameRewriting;
    }
    
    /**
     * A later call with the same outputFilename replaces the earlier mapping.
     */
    public void addToFilenameRewriting(String outputFilename, String dataFilename) {
        filenameRewriting.put(outputFilename, dataFilename);
    }

    @Override
    public String toString() {
        // Each map is copied into a TreeMap so keys print in sorted order.
        StringBuilder output = new StringBuilder("Printing Connections\n");

        output.append("'Printing connections.inputModule'\n");
        output.append(StringUtils.print(new TreeMap<>(inputModule)));

        output.append("'Printing connections.outputModule'\n");
        output.append(StringUtils.print(new TreeMap<>(outputModule)));

        output.append("'Printing connections.moduleGroupBinding'\n");
        output.append(StringUtils.print(new TreeMap<>(moduleGroupBinding)));

        output.append("'Printing connections.moduleConnections'\n");
        output.append(StringUtils.printListAsValue(new TreeMap<>(moduleConnections)));

        output.append("'Printing connections.sourceConnections'\n");
        output.append(StringUtils.printListAsValue(new TreeMap<>(sourceConnections)));

        output.append("'Printing connections.sinkConnections'\n");
        output.append(StringUtils.printListAsValue(new TreeMap<>(sinkConnections)));

        output.append("'Printing connections.moduleConnectionMatrix'\n");
        output.append(Arrays.deepToString(moduleConnectionMatrix)).append("\n");

        output.append("'Printing connections.precedenceMatrix'\n");
        output.append(Arrays.deepToString(precedenceMatrix)).append("\n");

        output.append("'Printing connections.precedenceOrder'\n");
        output.append(Arrays.toString(getPrecedenceOrder())).append("\n");

        output.append("\n");
        return output.toString();
    }
}
