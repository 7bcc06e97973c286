package data;

/*
 * An item of a workflow that has a position.
 */
public interface WorkflowItem {
    /**
     * Implementations keep an x/y position for the item within the workflow.
     */
    public void setPosition(int x, int y);
    public Position getPosition();
}
