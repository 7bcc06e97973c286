/*
 * Callback for code that must react whenever the set of reconnect workflow sessions changes.
 */
package ui.gui.common.listeners;

import java.util.List;

import ui.common.ReconnectWorkflowSession;

public interface ReconnectSessionsListener {

    public void reconnectSessionsChanged(List<ReconnectWorkflowSession> reconnectWorkflowSessions);

}
