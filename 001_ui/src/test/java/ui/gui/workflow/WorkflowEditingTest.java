/*
 * Each test loads the bundled sort-a-file.pipe into a fresh WorkflowGUI through open, which keeps
 * the workflow and its canvas in fields for the check methods. Edits go through the workflow's
 * UICommandManager. The tests then step undo and redo, checking the module group, the parameters'
 * connections and the canvas lines after each step. The helpers module, input and output find by
 * name or by direction and throw AssertionError when nothing matches.
 */
package ui.gui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ui.gui.actions.WorkflowActionsTest.onEDT;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import data.Annotation;
import data.loaders.Loader;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;
import ui.common.UICommandManager;
import ui.gui.commands.AddAnnotationCommand;
import ui.gui.AnnotationGUI;
import ui.gui.commands.AddModuleCommand;
import ui.gui.commands.CreateModuleGroupCommand;
import ui.gui.commands.DeleteAnnotationCommand;
import ui.gui.commands.DisableParameterCommand;
import ui.gui.commands.ModifyAnnotationCommand;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Editing a loaded workflow on its canvas: inserting a module and connecting it go through the
 * workflow's command history, and undo and redo change the model back and forth, as they do for
 * making a group; an edited text annotation stays text, and a deleted one comes back whole.
 */
public class WorkflowEditingTest {

	/**
	 * Set by open; every test opens its own workflow, so no state carries over between tests.
	 */
	private WorkflowGUI workflow;
	private ModuleGroupPainter canvas;

	@Test
	public void insertConnectUndoRedo() throws Exception {
		final File pipe = new File(getClass().getResource("/ui/gui/sort-a-file.pipe").toURI());
		onEDT(() -> check(pipe));
	}

	private void check(File pipe) {
		ModuleGroup mg = open(pipe);
		UICommandManager history = workflow.getCommandManager();
		// The resource has three modules and two connection lines.
		assertEquals(3, canvas.getModuleGUIs().size());
		assertEquals(2, canvas.getModuleConnectLines().size());

		// insert a second data source
		DataModule source = new DataModule(mg);
		source.setName("Second file");
		source.setSource(true);
		source.setType("File");
		source.setPosition(300, 60);
		// addCommand carries out the command as well as recording it: right after it, the module
		// is in the group and has a GUI on the canvas.
		history.addCommand(new AddModuleCommand(canvas, source));
		assertEquals(4, mg.getModules().size());
		assertNotNull(canvas.getModuleGUI(source));
		// The ID is the name without its space plus a suffix: "Second file" becomes
		// "Secondfile_1".
		assertEquals("Secondfile_1", source.getID());
		assertTrue(workflow.isModified());

		// connect it to the input of Sort
		Parameter sortInput = input(module(mg, "Sort"));
		ModuleConnectNode from = canvas.getModuleGUI(source).getNode(source.getParameter());
		ModuleConnectNode to = canvas.getModuleGUI(module(mg, "Sort")).getNode(sortInput);
		// connect is never passed to addCommand, yet the first undo below removes this connection,
		// so connecting records itself in the history.
		assertTrue(canvas.connect(from, to));
		assertTrue(sortInput.getConnections().contains(source.getParameter()));
		assertTrue(source.getParameter().getConnections().contains(sortInput));
		assertEquals(3, canvas.getModuleConnectLines().size());

		// an output cannot be connected to an output
		ModuleConnectNode sortOutput = canvas.getModuleGUI(module(mg, "Sort")).getNode(output(module(mg, "Sort")));
		// A refused connection must leave the history alone; otherwise the next undo would not be
		// the one that removes the new line.
		assertFalse(canvas.connect(from, sortOutput));

		history.undoCommand();
		assertFalse(sortInput.getConnections().contains(source.getParameter()));
		assertEquals(2, canvas.getModuleConnectLines().size());

		history.undoCommand();
		assertEquals(3, mg.getModules().size());
		assertNull(canvas.getModuleGUI(source));
		// After both undos nothing is left to undo, so loading the workflow left the history
		// empty.
		assertFalse(history.canUndo());

		history.redoCommand();
		assertEquals(4, mg.getModules().size());
		assertNotNull(canvas.getModuleGUI(source));

		// Redos replay in the original order: the module first, then its connection.
		history.redoCommand();
		assertTrue(sortInput.getConnections().contains(source.getParameter()));
		assertEquals(3, canvas.getModuleConnectLines().size());
		assertFalse(history.canRedo());

		// an edited text annotation stays text
		Annotation note = new Annotation();
		note.setText("first");
		history.addCommand(new AddAnnotationCommand(canvas, note));
		// The copy taken before the text change and a copy taken after it are given to the modify
		// command as the old and new states.
		Annotation before = note.clone();
		note.setText("second");
		history.addCommand(new ModifyAnnotationCommand(canvas.getAnnotations().get(0), before, note.clone()));
		assertTrue(note.isTypeText());
		assertEquals("second", note.getText());

		// a deleted annotation comes back with its buttons
		AnnotationGUI noteGUI = canvas.getAnnotations().get(0);
		// The buttons are shown before the delete, so that undo can be checked to bring back that
		// visible state.
		noteGUI.showButtons();
		history.addCommand(new DeleteAnnotationCommand(canvas, noteGUI));
		assertTrue(canvas.getAnnotations().isEmpty());
		history.undoCommand();
		// Undo puts back the same AnnotationGUI object, not a rebuilt one.
		assertEquals(noteGUI, canvas.getAnnotations().get(0));
		assertTrue(noteGUI.isButtonsVisible());
	}

	@Test
	public void makeGroupUndoRedo() throws Exception {
		final File pipe = new File(getClass().getResource("/ui/gui/sort-a-file.pipe").toURI());
		onEDT(() -> checkGroup(pipe));
	}

	// Edit > Make a Group on the source and Sort of a loaded workflow: the sink keeps its ID
	private void checkGroup(File pipe) {
		ModuleGroup mg = open(pipe);
		UICommandManager history = workflow.getCommandManager();
		// The sink is given a fixed ID before grouping, to show that making a group does not
		// change the IDs of modules outside it.
		module(mg, "Output file").setID("Sink");
		List<ModuleGUI> selected = new LinkedList<ModuleGUI>();
		selected.add(canvas.getModuleGUI(module(mg, "Input file")));
		selected.add(canvas.getModuleGUI(module(mg, "Sort")));

		history.addCommand(new CreateModuleGroupCommand(selected, new LinkedList<AnnotationGUI>()));
		// The group now holds the new group and the output file; the group gets the default name
		// New Module Group.
		assertEquals(2, mg.getModules().size());
		assertTrue(module(mg, "New Module Group") instanceof ModuleGroup);
		assertEquals("Sink", module(mg, "Output file").getID());
		assertTrue(workflow.isModified());
		assertTrue(history.canUndo());

		history.undoCommand();
		assertEquals(3, mg.getModules().size());
		// Undo restores both the three modules and their three GUIs on the canvas.
		assertEquals(3, canvas.getModuleGUIs().size());

		history.redoCommand();
		assertEquals(2, mg.getModules().size());
		assertEquals(2, ((ModuleGroup) module(mg, "New Module Group")).getModules().size());
	}

	@Test
	public void disableParameterUndoRedoUndo() throws Exception {
		final File pipe = new File(getClass().getResource("/ui/gui/sort-a-file.pipe").toURI());
		onEDT(() -> checkDisable(pipe));
	}

	// Disabling Sort's input drops its line; undo, redo and undo again leave exactly one line back
	private void checkDisable(File pipe) {
		ModuleGroup mg = open(pipe);
		UICommandManager history = workflow.getCommandManager();
		ModuleConnectNode sortIn = canvas.getModuleGUI(module(mg, "Sort")).getNode(input(module(mg, "Sort")));
		// Disabling Sort's input drops its incoming line, leaving one.
		history.addCommand(new DisableParameterCommand(canvas, sortIn));
		assertEquals(1, canvas.getModuleConnectLines().size());
		history.undoCommand();
		history.redoCommand();
		// Redo after undo must again leave a single line, neither keeping the restored one nor
		// adding a second.
		assertEquals(1, canvas.getModuleConnectLines().size());
		history.undoCommand();
		// The last undo must bring back exactly one line, for two in all.
		assertEquals(2, canvas.getModuleConnectLines().size());
	}

	// Loads the workflow into a WorkflowGUI and keeps it and its canvas
	private ModuleGroup open(File pipe) {
		ModuleGroup mg = Loader.loadWorkflow(pipe);
		// No third argument is given; the cast picks the constructor that takes a String.
		workflow = new WorkflowGUI(mg, pipe.getPath(), (String) null);
		canvas = workflow.getCurrentModuleGroupPainter();
		return mg;
	}

	private static Module module(ModuleGroup mg, String name) {
		for (Module m : mg.getModules()) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		throw new AssertionError("no module " + name);
	}

	/**
	 * Takes the first input in getParameters order, which for Sort is its single input.
	 */
	private static Parameter input(Module m) {
		for (Parameter p : m.getParameters()) {
			if (p.isInput()) return p;
		}
		throw new AssertionError("no input on " + m.getName());
	}

	private static Parameter output(Module m) {
		for (Parameter p : m.getParameters()) {
			if (!p.isInput()) return p;
		}
		throw new AssertionError("no output on " + m.getName());
	}
}
