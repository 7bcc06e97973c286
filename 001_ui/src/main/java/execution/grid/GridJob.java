/*
 * Pairs a grid job id with the GridJobTemplate that launched it; the template supplies the node,
 * instance number, engine and listener that event handling needs, and GridEngine keys its
 * activeJobs map by the id.
 */
package execution.grid;

public class GridJob {
    
    private final String jobID;
    private final GridJobTemplate gridJobTemplate;

    public GridJob(String jobID, GridJobTemplate gridJobTemplate) {
        this.jobID = jobID;
        this.gridJobTemplate = gridJobTemplate;
    }

    public String getJobID() {
        return jobID;
    }

    public GridJobTemplate getGridJobTemplate() {
        return gridJobTemplate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GridJob other = (GridJob) obj;
        // Ids match when both are the same reference or equal strings, so two null ids count as
        // equal; the templates must be equal as well.
        if (this.jobID != other.jobID && (this.jobID == null || !this.jobID.equals(other.jobID))) {
            return false;
        }
        if (!this.gridJobTemplate.equals(other.gridJobTemplate)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Starting from 7 and multiplying by 17 at each step, the hash folds in the id, the
        // template's node and its instance number.
        hash = 17 * hash + (this.jobID != null ? this.jobID.hashCode() : 0);
        hash = 17 * hash + (this.gridJobTemplate.getExecutableNode() != null ? this.gridJobTemplate.getExecutableNode().hashCode() : 0);
        hash = 17 * hash + this.gridJobTemplate.getInstance();
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GridJob ");
        sb.append("[executableNode=");
        // Reads the node's name, so the template must hold a node.
        sb.append(this.gridJobTemplate.getExecutableNode().getName());
        sb.append(" instance=");
        sb.append(this.gridJobTemplate.getInstance());
        sb.append(" jobID=");
        sb.append(this.jobID);
        sb.append("]");
        return sb.toString();
    }

}
