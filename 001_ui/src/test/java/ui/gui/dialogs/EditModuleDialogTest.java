/*
 * Builds small modules in memory and opens EditModuleDialog on each inside onEDT: a web service
 * with three parameters, a study data source, a web service read from a bundled WSDL, and a
 * gzipped file source. The dialog's table, panels and combo boxes are reached through the two tree
 * walkers at the bottom. Dialogs are closed by dispatching WINDOW_CLOSING, after which the tests
 * check what the module holds.
 */
package ui.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ui.gui.actions.WorkflowActionsTest.onEDT;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import data.Variable;
import data.module.DataModule;
import data.module.ModuleGroup;
import data.module.StudyProperties;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import ui.gui.panels.EditDataModulePanel;
import ui.gui.panels.EditWebServicePanel;
import ui.gui.table.ParameterTableModel;
import web.webservices.WebServiceUI;

/**
 * The module definition dialog (under Xvfb): a web service parameter keeps its input or output
 * side unless it is flow control, closing the window of a study switched to a data source
 * cancels the switch once, and a value such as scan.gz gives the data source its file types.
 */
public class EditModuleDialogTest {

	@Test
	public void webServiceParametersAndStudySwitch() throws Exception {
		onEDT(() -> {
			// A group with no parent holds each module, and the module is added to it before the
			// dialog opens.
			ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
			WebServiceModule ws = new WebServiceModule(mg);
			mg.addModule(ws);
			// Every parameter starts as an input, and its name equals its type.
			for (String type : new String[] { "File", "Number", "Flow Control" }) {
				ConcreteParameter p = new ConcreteParameter();
				p.setName(type);
				p.setParameterType(type);
				p.setInput(true);
				ws.addParameter(p);
			}
			EditModuleDialog dialog = new EditModuleDialog(ws, 1);
			TableModel parameters = parameterTable(dialog).getModel();
			assertEquals(3, parameters.getRowCount());
			for (int row = 0; row < parameters.getRowCount(); row++) {
				// Only the Flow Control row may have column 4 editable; the File and Number rows
				// must not.
				boolean flowControl = "Flow Control".equals(parameters.getValueAt(row, 1));
				assertEquals(flowControl, parameters.isCellEditable(row, 4));
			}
			dialog.dispose();

			// a study switched to a plain data source, then the window closed: the study is back
			DataModule study = new DataModule(mg);
			study.setType("File");
			study.setSource(true);
			study.setStudyProperties(new StudyProperties(study));
			mg.addModule(study);
			EditModuleDialog studyDialog = new EditModuleDialog(study, 0);
			// Turns the study into a plain data source, which drops its study properties at once.
			studyDialog.metadataButtonAction(false);
			assertNull(study.getStudyProperties());
			// The window is disposed on closing, and the study properties come back.
			studyDialog.dispatchEvent(new WindowEvent(studyDialog, WindowEvent.WINDOW_CLOSING));
			assertFalse(studyDialog.isDisplayable());
			assertNotNull(study.getStudyProperties());
		});
	}

	@Test
	public void savedInterfaceShowsItsOperationsAndCancelKeepsThem() throws Exception {
		// The WSDL is read on the test thread, and init must succeed before any dialog is built on
		// it.
		WebServiceUI service = new WebServiceUI(getClass().getResource("/ui/gui/two-interfaces.wsdl").toString());
		assertTrue(service.init());
		onEDT(() -> {
			ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
			WebServiceModule ws = new WebServiceModule(mg);
			ws.setWebService(service);
			// The module starts as saved with interface Arithmetic, operation negate, and negate's
			// input parameters.
			ws.setSelectedInterface("Arithmetic");
			ws.setSelectedOperation("negate");
			for (ConcreteParameter p : service.getInputParameters("Arithmetic", "negate")) {
				ws.addParameter(p);
			}
			mg.addModule(ws);
			EditModuleDialog dialog = new EditModuleDialog(ws, 1);
			EditWebServicePanel panel = (EditWebServicePanel) components(dialog, EditWebServicePanel.class).get(0);
			// Without tabActivated the panel's combo boxes would not be checked; the operations
			// box is the second JComboBox the walker finds.
			panel.tabActivated();
			JComboBox<?> operations = (JComboBox<?>) components(panel, JComboBox.class).get(1);
			assertEquals(2, operations.getItemCount());
			assertEquals("negate", operations.getSelectedItem());

			// another operation picked, then the dialog cancelled by its window
			operations.setSelectedItem("add");
			assertEquals(2, ws.getParameters().size());
			// Closing the window restores negate and its single parameter x.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			assertEquals("negate", ws.getSelectedOperation());
			assertEquals(1, ws.getParameters().size());
			assertEquals("x", ws.getParameters().get(0).getName());
		});
	}

	@Test
	public void fileTypesOfAGzippedValueWithNoOtherExtension() throws Exception {
		onEDT(() -> {
			ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
			DataModule source = new DataModule(mg);
			source.setType("File");
			source.setSource(true);
			Variable value = new Variable(mg);
			value.setValue("pipeline://localhost/data/scan.gz");
			source.setValues(new LinkedList<Variable>(Arrays.asList(value)));
			mg.addModule(source);
			EditModuleDialog dialog = new EditModuleDialog(source, 0);
			EditDataModulePanel panel = (EditDataModulePanel) components(dialog, EditDataModulePanel.class).get(0);
			// There is no assertion: the test passes as long as applying file types to a value
			// whose only extension is gz throws nothing.
			panel.applyFileTypeAction();
			dialog.dispose();
		});
	}

	// The components of that type, depth first
	private static List<Component> components(Container c, Class<?> type) {
		List<Component> found = new LinkedList<Component>();
		for (Component child : c.getComponents()) {
			// A match's own children are not searched, so a component of the type nested inside
			// another match is not returned.
			if (type.isInstance(child)) {
				found.add(child);
			} else if (child instanceof Container) {
				found.addAll(components((Container) child, type));
			}
		}
		return found;
	}

	/**
	 * Finds the first JTable, depth first, whose model is a ParameterTableModel, and returns null
	 * when there is none.
	 */
	private static JTable parameterTable(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable && ((JTable) child).getModel() instanceof ParameterTableModel) {
				return (JTable) child;
			}
			if (child instanceof Container) {
				JTable found = parameterTable((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
