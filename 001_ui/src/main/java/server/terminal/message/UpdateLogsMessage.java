/*
 * Carries a list of log lines under a command type chosen by the caller. The final field fixes the
 * list reference at construction, but the list itself can still change through other references to
 * it.
 */
package server.terminal.message;

import java.util.List;

import messaging.AbstractMessage;

public class UpdateLogsMessage extends AbstractMessage {

    public UpdateLogsMessage(String source, String sink, List<String> logs, String commandType) {
        super(source, sink, commandType);
        this.logs=logs;
    }

    public List<String> getLogs() {
        return logs;
    }
    
    private final List<String> logs;
    static final long serialVersionUID = 1;

}
