/*
 * Swing action bound to one workflow session key. Firing it asks the singleton GUI terminal to
 * stop that workflow.
 */
package server.terminal.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import server.terminal.gui.GUITerminal;

public class StopAction extends AbstractAction {
    static final long serialVersionUID = 1L;
    private String sessionKey;

    public StopAction(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GUITerminal.getGUITerminal().stopWorkflow(sessionKey);
    }
}
