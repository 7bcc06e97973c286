/*
 * Action that calls downloadFileFromServer with false on the module reference it was built with.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.util.ModuleSQLReference;

public class DownloadFromServerAction extends AbstractAction{
    
    private ModuleSQLReference modRef;
    
    static final long serialVersionUID = 1L;
    
    public DownloadFromServerAction(ModuleSQLReference modRef) {
        putValue(AbstractAction.NAME, "Download from server");
        // No null check is done here, so a null reference fails only when the action fires.
        this.modRef = modRef;
    }
    
    public void actionPerformed(ActionEvent e) {
        modRef.downloadFileFromServer(false);
    }

}
