/*
 * Swing action bound to one workflow session key and a file name. When fired, it asks the
 * singleton GUI terminal for that workflow's XML under that file name.
 */
package server.terminal.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import server.terminal.gui.GUITerminal;

public class DownloadXMLAction extends AbstractAction {
    static final long serialVersionUID = 1L;
    private String sessionKey;
    private String filename;

    public DownloadXMLAction(String sessionKey, String filename) {
        this.sessionKey = sessionKey;
        this.filename = filename;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GUITerminal.getGUITerminal().getWorkflowXML(sessionKey, filename);
    }
}
