/*
 * Two dialog tests run through onEDT. The first saves an EditConnectionDialog without showing it
 * and checks that the connection's usage statistics flag stays false. The second shows an
 * EditImageAnnotationDialog and uses queued event-thread tasks to pick a new PNG in the file
 * chooser and then press Cancel. It then checks that the annotation keeps the image and height it
 * had before.
 */
package ui.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ui.gui.actions.WorkflowActionsTest.find;
import static ui.gui.actions.WorkflowActionsTest.onEDT;
import static ui.gui.actions.WorkflowActionsTest.search;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.Annotation;
import network.ConnectionInfo;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

/**
 * Edit dialogs (under Xvfb) that leave what they edit as it was: a saved connection keeps its
 * usage statistics choice, and an image annotation whose new image is cancelled keeps its image.
 */
public class EditDialogsTest {

	/**
	 * The PNG lives in a folder that JUnit deletes after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void editedConnectionKeepsItsUsageStatisticsChoice() throws Exception {
		onEDT(() -> {
			ConnectionInfo conn = new ConnectionInfo();
			conn.name = "Lab";
			conn.address = "127.0.0.1:8020";
			conn.username = "alice";
			conn.sendUsageStats = false;
			// There is no owner window, and the save button's handler is called directly, so the
			// dialog never needs to be shown.
			new EditConnectionDialog((JDialog) null, conn).saveButtonAction();
			assertFalse(conn.sendUsageStats);
		});
	}

	@Test
	public void cancelledImageLeavesTheAnnotationsImage() throws Exception {
		final File png = tmp.newFile("new.png");
		// A 4 by 4 RGB image is written as PNG so the chooser is given a readable image file.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		onEDT(() -> {
			if (PipelineFrame.getPipelineFrame() == null) {
				GUIManager.getGUIManager().openPLFrame(new PipelineFrame(GUIManager.getGUIManager()));
			}
			Annotation annotation = new Annotation();
			// These values are what the annotation must still hold after the cancelled edit.
			annotation.setEncodedImage("", 2, 3);
			EditImageAnnotationDialog dialog = new EditImageAnnotationDialog(annotation);
			// once the dialog shows: pick the new image in the chooser, then press Cancel
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (!dialog.isShowing()) {
						SwingUtilities.invokeLater(this);
						return;
					}
					// Queued before the add button is clicked. It keeps reposting itself until a
					// showing window contains a JFileChooser, then selects the PNG and approves
					// it, so the chooser opened by the click gets an answer.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							for (Window w : Window.getWindows()) {
								JFileChooser chooser = w.isShowing() ? (JFileChooser) search(w, JFileChooser.class.getName()) : null;
								if (chooser != null) {
									chooser.setSelectedFile(png);
									chooser.approveSelection();
									return;
								}
							}
							SwingUtilities.invokeLater(this);
						}
					});
					((AbstractButton) find(dialog, "Click here to add an image")).doClick();
					((AbstractButton) find(dialog, "Cancel")).doClick();
				}
			});
			// showDialog returns false here because the dialog was left with Cancel.
			assertFalse(dialog.showDialog());
			assertEquals("", annotation.getEncodedImage());
			assertEquals(3, annotation.getHeight());
		});
	}
}
