/*
 * Holds one graph node's name, type byte, instance number and depth, with equality and hashing
 * keyed on name and instance only, while sorting also uses depth. Sorted collections therefore
 * place shallower nodes first, and two objects that are equal may still compare as non-zero when
 * their depths differ.
 */
package execution.util;

/**
 * Class to contain node name, node type and instance count for individual graph
 * elements.
 *
 */
public class NodeInstance implements Comparable<NodeInstance>{
    private String nodeName;
    private byte nodeType;
    private int instance;
    private int depth;

    /**
     * Depth stays at its default of 0 with this constructor; callers that sort by depth can set it
     * later through setDepth.
     */
    public NodeInstance(String node, byte nodeType, int instance){
        this.nodeName = node;
        this.nodeType = nodeType;
        this.instance = instance;
    }
    public NodeInstance(String node, byte nodeType, int instance, int depth){
        this.nodeName = node;
        this.nodeType = nodeType;
        this.instance = instance;
        this.depth = depth;
    }

    public void setNode(String node){
        this.nodeName = node;
    }
    public String getNode(){
        return this.nodeName;
    }
    public byte getNodeType(){
        return this.nodeType;
    }
    public void setInstance(int instance){
        this.instance = instance;
    }
    public int getInstance(){
        return this.instance;
    }
    public void setDepth(int depth){
    	this.depth=depth;
    }
    public int getDepth(){
    	return this.depth;
    }
    @Override
    public boolean equals(Object obj){
        if (this == obj){
            return true;
        }
        if (obj != null && obj.getClass() == this.getClass()){
            NodeInstance niObj = (NodeInstance)obj;
            return (this.instance == niObj.getInstance() &&
                    this.nodeName.equals(niObj.getNode()));
        }else{
            return false;
        }
    }

    @Override
    public int hashCode(){
        // Uses the same two fields as equals, so equal objects share a hash; node "a" with
        // instance 2 gives "a".hashCode() + 26.
        return this.nodeName.hashCode() + (this.instance * 13);
    }

    @Override
    public String toString(){
        return this.nodeName + " " + this.instance;
    }
    @Override
    public int compareTo(NodeInstance that) {
        if (this==that){
        	return 0;
        }
        else{
        	// Order is depth, then name, then instance number: depth 1 sorts before depth 2, and
        	// at equal depth "a" 3 sorts before "a" 4.
        	if (this.getDepth()!=that.getDepth()){
        		return this.getDepth()-that.getDepth();
        	}
        	else {
        		if (this.getNode().compareTo(that.getNode())!=0){
        			return this.getNode().compareTo(that.getNode());
        		}
        		else{
        			return this.getInstance()-that.getInstance();
        		}
        	}
        }
	}
}
