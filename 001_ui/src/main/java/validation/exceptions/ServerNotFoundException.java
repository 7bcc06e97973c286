package validation.exceptions;

import java.util.LinkedList;
import java.util.List;

/**
 * A server that modules of the workflow run on could not be reached.
 */
public class ServerNotFoundException extends ValidationException {

    private static final long serialVersionUID = 1L;

    /** host:port of the server */
    private String serverPort;

    /** IDs of the modules that run on the server */
    private List<String> moduleIDList;

    public ServerNotFoundException(String message, String serverPort, List<String> moduleIDList) {
        super(message);
        this.serverPort = serverPort;
        this.moduleIDList = new LinkedList<String>(moduleIDList);
    }

    public String getServerPort() {
        return serverPort;
    }

    public List<String> getModuleIDList() {
        return moduleIDList;
    }
}
