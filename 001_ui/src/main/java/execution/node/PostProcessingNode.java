/*
 * Describes a transfer step that copies output files of earlier nodes to the values of a data
 * sink. Preceding outputs are appended through addParameterArguments. getFileTransferMap then
 * pairs them with the fixed destinations and yields a destination-to-source map.
 * getControllerCommand hands the node to the bridge as a transfer command, and host and port come
 * from the first destination. toXML writes the node's attributes, destinations and sources, and
 * fromXML rebuilds the node inside a fresh ExecutionGraph that carries only the session id and
 * user name.
 */
package execution.node;

import data.URL;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.SchedulerCommand;
import execution.controllers.ExecutionController;
import execution.event.ExecutionListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

import translation.ParameterArgument;

/**
 * A node run after the nodes whose outputs it takes: it copies those outputs to the values of a
 * data sink (BoundValues: the i-th output to the i-th value; DirectoryDump: every output into the
 * sink's directory). A linked node's outputs were written in place, so it has nothing to copy.
 */
public class PostProcessingNode extends ExecutionNode {

    /**
     * Selects how getFileTransferMap maps sources to destinations: by matching position, or all
     * into the directory of the first destination.
     */
    public enum TYPE {
        BoundValues, DirectoryDump
    }

    private final List<ParameterArgument> destinations;
    /**
     * Grows as preceding nodes report their outputs. Order matters, because BoundValues pairs
     * entries with destinations by index.
     */
    private final List<ParameterArgument> sources = new LinkedList<ParameterArgument>();
    private final TYPE type;
    /**
     * When true, getFileTransferMap returns an empty map, whatever the sources and destinations
     * are.
     */
    private final boolean linked;
    private final boolean needsProvenance;

    public PostProcessingNode(String nodeName, ExecutionGraph graph, List<ParameterArgument> destinations, TYPE type,
            boolean linked, boolean needsProvenance) {
        super(nodeName, graph);
        // Destinations are fixed at construction and must not be null. An empty list is allowed:
        // the host then falls back to localhost and getFileTransferMap maps no files in either
        // mode.
        if (destinations == null) {
            throw new IllegalArgumentException("Destinations can't be null");
        }
        this.destinations = destinations;
        this.type = type;
        this.linked = linked;
        this.needsProvenance = needsProvenance;
    }

    public boolean isLinked() {
        return linked;
    }

    /**
     * Adds outputs of a preceding node to copy.
     */
    public synchronized void addParameterArguments(List<ParameterArgument> arguments) {
        if (arguments != null) {
            sources.addAll(arguments);
        }
    }

    public synchronized List<ParameterArgument> getSources() {
        // Returns a copy, so callers can iterate over it without holding this node's lock.
        return new LinkedList<ParameterArgument>(sources);
    }

    /**
     * Destination -> source of each file to copy. A linked node copies nothing.
     */
    public synchronized Map<URL, URL> getFileTransferMap() {
        Map<URL, URL> transferMap = new HashMap<URL, URL>();
        if (linked) {
            return transferMap;
        }
        for (int i = 0; i < sources.size(); i++) {
            ParameterArgument src = sources.get(i);
            // Non-URL arguments are skipped but still use up their index. With BoundValues, the
            // source at position 2 still pairs with destination 2 even when source 1 was a plain
            // string.
            if (!src.isURL()) {
                continue;
            }
            URL dst;
            if (type == TYPE.DirectoryDump) {
                if (destinations.isEmpty()) {
                    break;
                }
                // Example: a destination path /data/out and a source whose getFile gives a.nii
                // produce /data/out/a.nii. The slash is added only when the directory does not
                // already end with one. The path is set on a clone of the first destination's URL.
                dst = destinations.get(0).getURL().clone();
                String dir = dst.getPath();
                dst.setPath(dir + (dir.endsWith("/") ? "" : "/") + src.getURL().getFile());
            } else {
                // Sources past the last destination are dropped. For example, three sources and
                // two destinations map only the first two.
                if (i >= destinations.size()) {
                    break;
                }
                dst = destinations.get(i).getURL();
            }
            // The map is keyed by destination, so when two sources resolve to equal destination
            // URLs, for example the same file name under DirectoryDump, only the later source is
            // kept.
            transferMap.put(dst, src.getURL());
            URL srcMeta = src.getMetadataURL();
            // Metadata is paired only for BoundValues, and only when both the source and its
            // matching destination have a metadata URL.
            URL dstMeta = (type == TYPE.BoundValues) ? destinations.get(i).getMetadataURL() : null;
            if (srcMeta != null && dstMeta != null) {
                transferMap.put(dstMeta, srcMeta);
            }
        }
        return transferMap;
    }

    @Override
    public SchedulerCommand getControllerCommand(ExecutionController executionController,
            ExecutionListener executionListener, ExecutionBridge executionBridge) {
        return executionBridge.createTransferCommand(this);
    }

    /**
     * The host of the first destination, where the files go.
     */
    @Override
    public String getHostName() {
        // A missing first destination, a null URL, or a null or empty host all resolve to
        // localhost.
        if (destinations.isEmpty() || destinations.get(0).getURL() == null) {
            return "localhost";
        }
        String host = destinations.get(0).getURL().getHost();
        return (host == null || host.isEmpty()) ? "localhost" : host;
    }

    @Override
    public int getPort() {
        if (destinations.isEmpty() || destinations.get(0).getURL() == null) {
            return URL.DEFAULT_PORT;
        }
        return destinations.get(0).getURL().getPort();
    }

    @Override
    public boolean isLocal() {
        String host = getHostName();
        // Only the two literal names are compared, with no address lookup, so a host that names
        // this machine in any other way counts as remote.
        return host.equals("localhost") || host.equals("127.0.0.1");
    }

    @Override
    public boolean needsProvenance() {
        return needsProvenance;
    }

    @Override
    public String toXML() {
        Element root = new Element("executionnode");
        root.addAttribute(new Attribute("type", PostProcessingNode.class.getName()));
        root.addAttribute(new Attribute("name", getName()));
        root.addAttribute(new Attribute("nodeType", String.valueOf(getNodeType())));
        root.addAttribute(new Attribute("sessionId", String.valueOf(getSessionId())));
        root.addAttribute(new Attribute("ppnType", type.name()));
        root.addAttribute(new Attribute("linked", String.valueOf(linked)));
        root.addAttribute(new Attribute("provenance", String.valueOf(needsProvenance)));
        if (getUsername() != null) {
            root.addAttribute(new Attribute("username", getUsername()));
        }
        for (ParameterArgument pa : destinations) {
            root.appendChild(argumentElement("destination", pa));
        }
        for (ParameterArgument pa : getSources()) {
            root.appendChild(argumentElement("source", pa));
        }
        return root.toXML();
    }

    private static Element argumentElement(String name, ParameterArgument pa) {
        Element e = new Element(name);
        e.addAttribute(new Attribute("parameterId", pa.getParameterId()));
        e.addAttribute(new Attribute("parameterType", pa.getParameterType()));
        // The element's text is the URL string or the plain string value, depending on what the
        // argument holds.
        e.appendChild(pa.isURL() ? pa.getURL().toString() : pa.getString());
        return e;
    }

    private static List<ParameterArgument> readArguments(Elements elements) {
        List<ParameterArgument> ret = new LinkedList<ParameterArgument>();
        for (int i = 0; i < elements.size(); i++) {
            Element e = elements.get(i);
            // Every element is read back through URL.makeURL, whatever kind of value it held when
            // it was written.
            ret.add(new ParameterArgument(URL.makeURL(e.getValue()), e.getAttributeValue("parameterId"),
                    e.getAttributeValue("parameterType")));
        }
        return ret;
    }

    public static ExecutionNode fromXML(Element root) {
        // The rebuilt node lives in a new graph that holds only the session id and user name, not
        // the graph it was written from.
        ExecutionGraph graph = new ExecutionGraph(root.getAttributeValue("sessionId"), root.getAttributeValue("username"));
        PostProcessingNode node = new PostProcessingNode(root.getAttributeValue("name"), graph,
                readArguments(root.getChildElements("destination")), TYPE.valueOf(root.getAttributeValue("ppnType")),
                Boolean.parseBoolean(root.getAttributeValue("linked")),
                Boolean.parseBoolean(root.getAttributeValue("provenance")));
        node.setNodeType(Byte.parseByte(root.getAttributeValue("nodeType")));
        if (root.getAttributeValue("username") != null) {
            node.setUsername(root.getAttributeValue("username"));
        }
        // Sources are re-added after construction in the order they were written, which keeps the
        // by-index pairing of BoundValues intact.
        node.addParameterArguments(readArguments(root.getChildElements("source")));
        graph.addPostProcessingNode(node);
        return node;
    }
}
