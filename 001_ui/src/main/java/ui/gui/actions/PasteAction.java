/*
 * Pastes by delegating to the main frame's pasteAction with a stored start point, which is null
 * when the one-argument constructor is used. When showShortcut is true, the mnemonic P and the
 * menu shortcut key plus V are registered. Both constructors leave the action disabled, so any
 * menu item bound to it stays greyed out until setEnabled(true) is called.
 */
package ui.gui.actions;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class PasteAction extends AbstractAction {

    /**
     * Target location for the paste; it is set only by the two-argument constructor.
     */
    private Point startPoint;
    static final long serialVersionUID = 1L;

    public PasteAction(boolean showShortcut) {
        putValue(AbstractAction.NAME, "Paste");
        if (showShortcut) {
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, GUIManager.MenuShortcutKeyMask));
        }
        setEnabled(false);
    }

    public PasteAction(boolean showShortcut, Point startPoint) {
        putValue(AbstractAction.NAME, "Paste");
        if (showShortcut) {
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, GUIManager.MenuShortcutKeyMask));
        }
        setEnabled(false);
        // The point is stored as given and read again on every paste.
        this.startPoint = startPoint;
    }

    public void actionPerformed(ActionEvent e
    ) {
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        mainFrame.pasteAction(startPoint);
    }
}
