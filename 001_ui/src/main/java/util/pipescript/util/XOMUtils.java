package util.pipescript.util;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;

/**
 * Navigation helpers over XOM nodes of a pipeline document. Only element children are considered,
 * so the whitespace between tags never shows up as a child. Element names are compared by local
 * name. Every method accepts a null or non-element node and then finds nothing.
 */
public class XOMUtils {

    private XOMUtils() {
    }

    /**
     * All elements with the given name anywhere in the document, in document order.
     */
    public static List<Node> getNodesWithName(Document doc, String name) {
        List<Node> result = new ArrayList<Node>();
        if (doc != null)
            collect(doc.getRootElement(), name, result);
        return result;
    }

    private static void collect(Element e, String name, List<Node> result) {
        if (e.getLocalName().equals(name))
            result.add(e);
        for (Node child : getChildren(e))
            collect((Element) child, name, result);
    }

    /**
     * The element children of the node.
     */
    public static List<Node> getChildren(Node node) {
        List<Node> result = new ArrayList<Node>();
        if (node == null)
            return result;
        for (int i = 0; i < node.getChildCount(); i++) {
            Node child = node.getChild(i);
            if (child instanceof Element)
                result.add(child);
        }
        return result;
    }

    /**
     * The element children with the given name; a new list the caller may change.
     */
    public static List<Node> getChildrenWithName(Node node, String name) {
        List<Node> result = new ArrayList<Node>();
        for (Node child : getChildren(node))
            if (((Element) child).getLocalName().equals(name))
                result.add(child);
        return result;
    }

    /**
     * The first element child with the given name, or null.
     */
    public static Node getFirstChildWithName(Node node, String name) {
        for (Node child : getChildren(node))
            if (((Element) child).getLocalName().equals(name))
                return child;
        return null;
    }

    /**
     * The element children of the first child with the given name, e.g. the value elements of a
     * values element; null when there is no such child.
     */
    public static List<Node> getChildrenOf(Node node, String name) {
        Node child = getFirstChildWithName(node, name);
        if (child == null)
            return null;
        return getChildren(child);
    }

    public static boolean hasChild(Node node, String name) {
        return getFirstChildWithName(node, name) != null;
    }

    public static boolean hasAttributes(Node node) {
        return node instanceof Element && ((Element) node).getAttributeCount() > 0;
    }

    public static boolean hasAttribute(Node node, String name) {
        return node instanceof Element && ((Element) node).getAttribute(name) != null;
    }

    /**
     * The attribute's value, or null when the node has no such attribute.
     */
    public static String getAttributeValue(Node node, String name) {
        if (!(node instanceof Element))
            return null;
        Attribute a = ((Element) node).getAttribute(name);
        return a == null ? null : a.getValue();
    }
}
