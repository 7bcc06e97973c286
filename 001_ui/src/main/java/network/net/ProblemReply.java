package network.net;

import java.io.Serializable;

/**
 * A failed network operation: what went wrong (the problem), its detail (a path, an exception
 * text) and the connection it happened on.
 */
public class ProblemReply implements Serializable {

    static final long serialVersionUID = 1L;

    private final String problem;
    private final String detail;
    private final String communicatorID;

    public ProblemReply(String problem, String detail, String communicatorID) {
        this.problem = problem;
        this.detail = detail;
        this.communicatorID = communicatorID;
    }

    public String getProblem() {
        return problem;
    }

    public String getDetail() {
        return detail;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    @Override
    public String toString() {
        return problem + ": " + detail;
    }
}
