package ui.gui.table;

import javax.swing.JButton;

/**
 * A button stored as a table cell value. Tables draw it through a cell renderer, so it is never
 * added to a container and does not take the focus.
 */
public class JTableButton extends JButton {

    static final long serialVersionUID = 1L;

    public JTableButton(String text) {
        super(text);
        setFocusable(false);
    }
}
