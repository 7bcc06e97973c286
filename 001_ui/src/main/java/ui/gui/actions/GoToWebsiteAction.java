/*
 * Opens the URI given at construction in the system browser through NativeCalls. A null URI is
 * rejected in the constructor, before the action can fire.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import util.NativeCalls;

public class GoToWebsiteAction extends AbstractAction {
    private String uri;

    static final long serialVersionUID = 1L;

    public GoToWebsiteAction(String uri) {
        if(uri == null)
            throw new IllegalArgumentException("Must provide in a non-null uri");
        putValue(AbstractAction.NAME, "Visit Website");

        this.uri = uri;
    }

    public void actionPerformed(ActionEvent e) {
       NativeCalls.openBrowser(uri);
    }
}
