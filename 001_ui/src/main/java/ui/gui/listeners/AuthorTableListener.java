/*
 * Lets the user reorder authors by dragging a row of the table. A mouse press records the row
 * under the pointer. Each drag step moves that row's three column values to the row now under the
 * pointer and keeps following it. Release restores the cursor, and settled selection changes tell
 * the owning dialog to refresh.
 */
package ui.gui.listeners;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;

import ui.gui.dialogs.EditAuthorsDialog;

/**
 * Listener for the author table.  Takes care of tracking the highlighted row
 * and doing row movement.
 *
 */
public class AuthorTableListener implements MouseInputListener, 
		ListSelectionListener {
	
	private JTable authorTable;
	private EditAuthorsDialog.AuthorTableModel tableModel;
	private EditAuthorsDialog owner;
	/**
	 * Starts at -1 and is set by each mouse press. It then follows the dragged row through every
	 * move made in mouseDragged.
	 */
	private int clickedRow;
		
	public AuthorTableListener(JTable authorTable,
			EditAuthorsDialog.AuthorTableModel tableModel, EditAuthorsDialog owner) {
		this.authorTable = authorTable;
		this.tableModel = tableModel;
		this.owner = owner;
		clickedRow = -1;
	}

	public void mouseClicked(MouseEvent e) {	}
	public void mousePressed(MouseEvent e) { 
		clickedRow = authorTable.rowAtPoint(e.getPoint());
	}
	public void mouseReleased(MouseEvent e) {
		authorTable.setCursor(Cursor.getDefaultCursor());
	}
	
	public void mouseEntered(MouseEvent e) {	}
	public void mouseExited(MouseEvent e) {	}
	public void mouseDragged(MouseEvent e) {
		authorTable.setCursor(Cursor.getPredefinedCursor(
				Cursor.HAND_CURSOR));
		
		int currRow = authorTable.rowAtPoint(e.getPoint());
		// Moves only when the pointer is over a different real row, since rowAtPoint gives -1
		// outside the rows. For example, pressing row 1 and dragging onto row 3 removes row 1,
		// which shifts the old rows 2 and 3 up, then inserts the saved values at index 3.
		if (currRow != clickedRow
			&& currRow != -1) {
			/* columns: 0 = name, 1 = email, 2 = website */
			String name = (String) tableModel
					.getValueAt(clickedRow, 0);
			String email = (String) tableModel
					.getValueAt(clickedRow, 1);
			String website = (String) tableModel
					.getValueAt(clickedRow, 2);
			tableModel.removeRow(clickedRow);
			tableModel.insertRow(currRow, new Object[] {name, email, website});
			// Tracking the new position makes the next drag step move the row from where it now
			// sits, not from where the press happened.
			clickedRow = currRow;
		}
	}
	public void mouseMoved(MouseEvent e) { }
	public void valueChanged(ListSelectionEvent e) { 
		/* on changes to the table selection, update the fields */
		if (!e.getValueIsAdjusting()) {
			// Skips the intermediate events fired while a selection is still adjusting, so the
			// dialog is told once the selection has settled.
			owner.authorTableRowChanged();
		}
	}
	
}
