/*
 * Builds one required variable with an empty value and presses OK on EnterRequiredVariablesDialog.
 * It checks that the dialog stays open, shows the prompt label, and leaves the value empty. It
 * then types a value into the field named after the variable and presses OK again, expecting the
 * dialog disposed and the value stored. The work runs on the event thread with failures carried
 * back to the test thread.
 */
package ui.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import data.Variable;
import data.module.ModuleGroup;

/**
 * The prompt for required variables before a run (under Xvfb) refuses OK while a field is empty,
 * and stores the values once all are given.
 */
public class EnterRequiredVariablesDialogTest {

	@Test
	public void emptyRequiredValueIsRefused() throws Exception {
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Variable var = new Variable(new ModuleGroup((ModuleGroup) null));
					var.setName("subject");
					var.setValue("");
					var.setRequired(true);
					// The dialog is constructed but never shown; doClick drives its OK handler
					// directly.
					EnterRequiredVariablesDialog dialog = new EnterRequiredVariablesDialog(Collections.singleton(var));
					AbstractButton ok = (AbstractButton) find(dialog, "okButton");

					ok.doClick();
					// isDisplayable stays true until the dialog is disposed, which is how "still
					// open" is told apart from "closed".
					assertTrue("the dialog stays open", dialog.isDisplayable());
					assertEquals("", var.getRawValue());
					assertNotNull(findLabel(dialog, "Please enter a value for subject."));

					((JTextField) find(dialog, "subject")).setText("s01");
					ok.doClick();
					assertFalse("the dialog is closed", dialog.isDisplayable());
					assertEquals("s01", var.getRawValue());
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/**
	 * Matches component names only, unlike the search in WorkflowActionsTest, which also matches
	 * class names and button text.
	 */
	private static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName())) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Finds a JLabel whose text equals the given text exactly, depth first, or returns null.
	 */
	private static JLabel findLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())) {
				return (JLabel) child;
			}
			if (child instanceof Container) {
				JLabel found = findLabel((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
