/*
 * Each test starts from a temporary copy of the bundled sort-a-file.pipe, opened as the current
 * workflow of the one main window. The actions are then created directly and fired with a null
 * event, so each one works on whatever workflow and selection the frame holds at that moment. All
 * Swing work passes through onEDT, which runs a Check on the event thread and rethrows its failure
 * on the test thread. find, first and search walk the component tree; onEDT, find and search are
 * also imported by the other GUI tests.
 */
package ui.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import data.Variable;
import data.loaders.Loader;
import data.module.Module;
import data.module.ModuleGroup;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditVariableDescriptionDialog;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * The main window's actions on the open workflow (under Xvfb): saving and opening the file again,
 * undo and redo of a removed connection through the Edit menu actions, disabling a smartline
 * from its connection, and adding a variable in the variables window and describing it.
 */
public class WorkflowActionsTest {

	/**
	 * Reset before every test, so saves write to a throwaway copy and never to the bundled
	 * resource.
	 */
	private File pipe;

	@Before
	public void openWorkflow() throws Exception {
		// The resource is copied rather than opened in place because SaveAction writes back to the
		// path the workflow was opened from.
		File original = new File(getClass().getResource("/ui/gui/sort-a-file.pipe").toURI());
		pipe = File.createTempFile("actions", ".pipe");
		pipe.deleteOnExit();
		Files.copy(original.toPath(), pipe.toPath(), StandardCopyOption.REPLACE_EXISTING);
		onEDT(new Check() {
			public void run() {
				// A frame is built only when none exists, so tests run later in the same JVM reuse
				// the first frame and its open workflows.
				if (PipelineFrame.getPipelineFrame() == null) {
					GUIManager.getGUIManager().openPLFrame(new PipelineFrame(GUIManager.getGUIManager()));
				}
				PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(Loader.loadWorkflow(pipe), pipe.getPath(), null);
				// The actions below take no argument saying which workflow to act on, so this
				// confirms the fresh copy became the current one.
				assertEquals(pipe.getPath(), current().getFile().getPath());
			}
		});
	}

	@Test
	public void saveThenReopen() throws Exception {
		onEDT(new Check() {
			public void run() {
				WorkflowGUI w = current();
				module(w.getModuleGroup(), "Sort").setName("Sort lines");
				w.setModified(true);

				// The save is judged by two effects: the modified flag is cleared, and the rename
				// is visible after reading the file back from disk.
				new SaveAction().actionPerformed(null);

				assertFalse(w.isModified());
				ModuleGroup reopened = Loader.loadWorkflow(pipe);
				// Reloading shows that the renamed Sort still has exactly one incoming and one
				// outgoing connection.
				assertEquals(3, reopened.getModules().size());
				Module sort = module(reopened, "Sort lines");
				assertNotNull(sort);
				assertEquals(1, sort.getInputs().get(0).getConnections().size());
				assertEquals(1, sort.getOutputs().get(0).getConnections().size());
			}
		});
	}

	@Test
	public void undoAndRedoOfARemovedConnection() throws Exception {
		onEDT(new Check() {
			public void run() {
				// The loaded workflow has two connection lines; the first is selected, and
				// DeleteConnectionAction acts on that selection.
				ModuleGroupPainter canvas = current().getCurrentModuleGroupPainter();
				ModuleConnectLine line = canvas.getModuleConnectLines().get(0);
				canvas.setSelectedConnection(line);

				new DeleteConnectionAction().actionPerformed(null);
				assertEquals(1, canvas.getModuleConnectLines().size());
				// Removal is checked in the model as well as on the canvas: the first node's
				// parameter no longer lists the second's among its connections.
				assertFalse(line.getNode1().getParameter().getConnections().contains(line.getNode2().getParameter()));

				new UndoAction().actionPerformed(null);
				assertEquals(2, canvas.getModuleConnectLines().size());
				// Undo must restore the link from both parameters' sides, not only the line on the
				// canvas.
				assertTrue(line.getNode1().getParameter().getConnections().contains(line.getNode2().getParameter()));
				assertTrue(line.getNode2().getParameter().getConnections().contains(line.getNode1().getParameter()));

				new RedoAction().actionPerformed(null);
				assertEquals(1, canvas.getModuleConnectLines().size());
				assertFalse(line.getNode2().getParameter().getConnections().contains(line.getNode1().getParameter()));
			}
		});
	}

	@Test
	public void disableSmartlineOnItsConnection() throws Exception {
		// the same workflow with Sort as the smartline between the two files
		final File smartline = File.createTempFile("smartline", ".pipe");
		smartline.deleteOnExit();
		String text = new String(Files.readAllBytes(pipe.toPath()), StandardCharsets.UTF_8);
		// The smartline attribute is spliced in right after the opening text of Sort's module tag.
		// If the resource spelled that tag differently, replace would change nothing and the
		// isSmartline assertion would fail.
		Files.write(smartline.toPath(), text.replace("<module id=\"Sort_1\"", "<module id=\"Sort_1\" smartline=\"true\"").getBytes(StandardCharsets.UTF_8));
		onEDT(new Check() {
			public void run() {
				// Opening a second workflow makes it the current one, so current() refers to the
				// smartline copy from here on.
				PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(Loader.loadWorkflow(smartline), smartline.getPath(), null);
				ModuleGroupPainter canvas = current().getCurrentModuleGroupPainter();
				ModuleConnectLine line = canvas.getModuleConnectLines().get(0);
				assertTrue(line.isSmartline());
				canvas.setSelectedConnection(line);

				// With Sort gone the group holds two modules, the canvas one line, and the output
				// file's input still has exactly one connection.
				new DisableSmartlineAction().actionPerformed(null);
				ModuleGroup mg = current().getModuleGroup();
				assertEquals(2, mg.getModules().size());
				assertEquals(null, module(mg, "Sort"));
				assertEquals(1, canvas.getModuleConnectLines().size());
				assertEquals(1, module(mg, "Output file").getInputs().get(0).getConnections().size());
			}
		});
	}

	@Test
	public void variablesDialogAddsAVariableToTheWorkflow() throws Exception {
		onEDT(new Check() {
			public void run() {
				ModuleGroup mg = current().getModuleGroup();
				int before = mg.getAllVariables().size();

				new ShowVariablesAction(false).actionPerformed(null);
				Container dialog = PipelineFrame.getPipelineFrame().getVariablesDialog();
				((AbstractButton) find(dialog, "addVariableButton")).doClick();

				assertEquals(before + 1, mg.getAllVariables().size());
				assertTrue(current().isModified());

				// a double click on its description edits it before the table goes on
				final JTable table = (JTable) first(dialog, JTable.class);
				// The last row is taken to be the variable that was just added.
				final int row = table.getRowCount() - 1;
				// This task keeps reposting itself until an EditVariableDescriptionDialog is
				// showing. It then types the description and presses OK, which lets the double
				// click dispatched below return with the description stored.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (Window w : Window.getWindows()) {
							if (w instanceof EditVariableDescriptionDialog && w.isShowing()) {
								((JTextArea) first(w, JTextArea.class)).setText("subject number");
								((AbstractButton) find(w, "OK")).doClick();
								return;
							}
						}
						SwingUtilities.invokeLater(this);
					}
				});
				Rectangle cell = table.getCellRect(row, 2, true);
				// The press lands one pixel inside the top-left corner of the cell in column 2,
				// and a click count of 2 makes it a double click.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 1, cell.y + 1, 2, false));
				assertEquals("subject number", ((Variable) table.getModel().getValueAt(row, 6)).getDescription());
				// Hidden again so that later tests in the same frame do not start with the dialog
				// showing.
				PipelineFrame.getPipelineFrame().getVariablesDialog().setVisible(false);
			}
		});
	}

	private static WorkflowGUI current() {
		return PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
	}

	/**
	 * Returns null when no module has that name; the smartline test relies on this to assert that
	 * Sort is gone.
	 */
	private static Module module(ModuleGroup mg, String name) {
		for (Module m : mg.getModules()) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Unlike search, fails the test with the missing name in its message instead of returning
	 * null.
	 */
	public static Component find(Container c, String name) {
		Component found = search(c, name);
		assertNotNull("no component " + name, found);
		return found;
	}

	// The first component of that type
	private static Component first(Container c, Class<?> type) {
		// The match is on the exact class name, so a subclass of the requested type is not found.
		Component found = search(c, type.getName());
		assertNotNull("no " + type.getSimpleName(), found);
		return found;
	}

	// The component of that name, class name or button text
	public static Component search(Container c, String name) {
		// Depth first: each child is tested before its descendants, and the first match ends the
		// walk. A button also matches by its text, which is how "OK" and "Cancel" are found.
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()) || name.equals(child.getClass().getName())
					|| (child instanceof AbstractButton && name.equals(((AbstractButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = search((Container) child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike Runnable, it allows checked exceptions, so test bodies and lambdas can call methods
	 * that throw.
	 */
	public interface Check {
		void run() throws Exception;
	}

	/**
	 * Must be called off the event thread, since invokeAndWait throws when called from the event
	 * dispatch thread. Any Throwable from the check, assertion failures included, is caught there
	 * and rethrown here wrapped in an AssertionError, so JUnit reports it against the test.
	 */
	public static void onEDT(final Check check) throws Exception {
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					check.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}
}
