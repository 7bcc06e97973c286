/*
 * Fills each terminal table model with blank rows, attaches a listener that records events, clears
 * the model, then checks that it is empty and that exactly one deletion event covering every
 * former row was fired.
 */
package server.terminal.gui.models;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.junit.Test;

/**
 * The server terminal's tables: clearing the users and workflows tells the table that shows
 * them.
 */
public class TerminalTableModelsTest {

    @Test
    public void clearingAllRowsTellsTheTable() {
        UsersOnlineModel users = new UsersOnlineModel();
        users.addRow(new Object[UsersOnlineModel.NUM_COLUMNS]);
        users.addRow(new Object[UsersOnlineModel.NUM_COLUMNS]);
        List<TableModelEvent> events = listen(users);
        users.clearAllRows();
        assertDeleted(users, events, 2);

        WorkflowModel workflows = new WorkflowModel();
        workflows.addRow(new Object[WorkflowModel.COLUMN_COUNT]);
        events = listen(workflows);
        workflows.clearAllRows();
        assertDeleted(workflows, events, 1);
    }

    private static List<TableModelEvent> listen(AbstractTableModel model) {
        final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
        // Records every event in order; a model that fired one event per removed row would fail
        // the size check.
        model.addTableModelListener(e -> events.add(e));
        return events;
    }

    /**
     * The single DELETE event must end at index rows - 1: clearing two rows gives a last row of 1,
     * and clearing one gives 0.
     */
    private static void assertDeleted(AbstractTableModel model, List<TableModelEvent> events, int rows) {
        assertEquals(0, model.getRowCount());
        assertEquals(1, events.size());
        assertEquals(TableModelEvent.DELETE, events.get(0).getType());
        assertEquals(rows - 1, events.get(0).getLastRow());
    }
}
