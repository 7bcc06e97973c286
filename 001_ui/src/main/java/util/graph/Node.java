package util.graph;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A named node of a directed graph. It knows the graph it belongs to, its parents and its
 * children, and keeps the index and lowlink numbers that cycle detection (Tarjan's algorithm)
 * assigns to it.
 *
 * @param <G> type of the graph
 * @param <N> type of the nodes of the graph
 */
public class Node<G, N extends Node<G, N>> {

    private final String name;
    private final G graph;

    /** Children in the order they were added; a child is held once */
    private final Set<N> children = new LinkedHashSet<N>();
    private final Set<N> parents = new LinkedHashSet<N>();

    private int index = -1;
    private int lowlink = -1;

    public Node(String name, G graph) {
        this.name = name;
        this.graph = graph;
    }

    public String getName() {
        return name;
    }

    public G getGraph() {
        return graph;
    }

    /**
     * @return a copy of the children, so the graph may be changed while it is iterated
     */
    public List<N> getChildren() {
        return new LinkedList<N>(children);
    }

    public Collection<N> getParents() {
        return new LinkedList<N>(parents);
    }

    public List<String> getChildrenNames() {
        List<String> names = new LinkedList<String>();
        for (N child : children) {
            names.add(child.getName());
        }
        return names;
    }

    /**
     * Adds an edge from this node to the child; the child gets this node as a parent.
     */
    @SuppressWarnings("unchecked")
    public void addChild(N child) {
        children.add(child);
        ((Node<G, N>) child).parents.add((N) this);
    }

    /**
     * Removes the edge from this node to the child.
     */
    @SuppressWarnings("unchecked")
    public void removeChild(N child) {
        children.remove(child);
        ((Node<G, N>) child).parents.remove((N) this);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLowlink() {
        return lowlink;
    }

    public void setLowlink(int lowlink) {
        this.lowlink = lowlink;
    }
}
