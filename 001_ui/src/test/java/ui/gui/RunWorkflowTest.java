/*
 * Starts the whole client through Main.main on a sort workflow written into a temporary home
 * directory, then polls until the main window shows that very file. It fires the Run action, waits
 * for the workflow animator to report the run finished, and then checks three things: the control
 * bar's status label, the Sort module's state, and the sorted file under the animator's base path.
 * Every wait goes through waitFor, which evaluates its condition on the event thread and sleeps
 * between tries.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

import ui.gui.workflow.WorkflowGUI;

/**
 * Runs a workflow from the client's own Run action (under Xvfb), on this computer: the status the
 * execution manager sends back brings the control bar and the workflow to the completed state.
 */
public class RunWorkflowTest {

	/** A source file, then sort into a .txt file; @IN@ is the file sorted. */
	private static final String SORT =
		"<pipeline version=\"1.0\">\n"
		+ " <connections><connection source=\"Src_1.Output\" sink=\"Sort_1.Input\"/></connections>\n"
		+ " <moduleGroup id=\"sort_1\" name=\"sort\">\n"
		+ "  <dataModule id=\"Src_1\" name=\"Src\" type=\"File\" source=\"true\" posX=\"60\" posY=\"40\">\n"
		+ "   <output id=\"Src_1.Output\" name=\"Output\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></output>\n"
		+ "   <values><value>pipeline://localhost/@IN@</value></values>\n  </dataModule>\n"
		+ "  <module id=\"Sort_1\" name=\"Sort\" location=\"pipeline://localhost//usr/bin/sort\" posX=\"60\" posY=\"220\">\n"
		+ "   <input id=\"Sort_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"1\"><format type=\"File\" cardinality=\"1\"/></input>\n"
		+ "   <output id=\"Sort_1.Output\" name=\"Output\" required=\"true\" enabled=\"true\" order=\"0\" prefix=\"-o\"><format type=\"File\" cardinality=\"1\">"
		+ "<fileTypes><filetype name=\"Text\" extension=\"txt\"/></fileTypes></format></output>\n  </module>\n"
		+ " </moduleGroup>\n</pipeline>\n";

	@Test
	public void runOnThisComputerReachesCompleted() throws Exception {
		File home = Files.createTempDirectory("pipeline-home").toFile();
		// Code that resolves paths from the user.home property sees the fresh temporary directory
		// rather than the real home of whoever runs the tests.
		System.setProperty("user.home", home.getPath());
		File in = new File(home, "in.txt");
		// Three unsorted lines; the final assertion expects them back in alphabetical order as
		// apple, fig, pear.
		Files.write(in.toPath(), "pear\napple\nfig\n".getBytes(StandardCharsets.UTF_8));
		final File pipe = new File(home, "sort.pipe");
		Files.write(pipe.toPath(), SORT.replace("@IN@", in.getPath()).getBytes(StandardCharsets.UTF_8));

		Main.main(new String[] { pipe.getPath() });
		final AtomicReference<WorkflowGUI> workflow = new AtomicReference<WorkflowGUI>();
		// The frame is not read at once but polled for. The condition only accepts a showing frame
		// whose current workflow was loaded from this sort.pipe, so another workflow in the window
		// does not end the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PipelineFrame f = PipelineFrame.getPipelineFrame();
				// A missing or hidden frame yields null, so getWorkflowArea is only called on a
				// showing frame.
				WorkflowGUI w = f == null || !f.isShowing() ? null : f.getWorkflowArea().getCurrentWorkflow();
				if (w != null && pipe.equals(w.getFile())) {
					workflow.set(w);
				}
				return workflow.get() != null;
			}
		});
		// The Run action is fired on the event thread, as a menu click would be, with the test
		// class as the event source.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				PipelineFrame.getPipelineFrame().getMenus().getExecuteWorkflowAction().actionPerformed(
						new ActionEvent(RunWorkflowTest.class, ActionEvent.ACTION_PERFORMED, "Run"));
			}
		});
		final WorkflowGUI w = workflow.get();
		// Finishing alone says nothing about success. The asserts below add the status label text,
		// the absence of an error, and that nothing is still executing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getWorkflowAnimator().executionIsFinished();
			}
		});
		final AtomicReference<String> status = new AtomicReference<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				status.set(PipelineFrame.getPipelineFrame().getControlBar().getWorkflowStatusLabel().getText());
			}
		});
		assertTrue(status.get(), status.get().startsWith("Execution Completed"));
		assertTrue(!w.isExecuting() && !w.getWorkflowAnimator().executionHasError());
		assertEquals(8, w.getModuleGUIByID("Sort_1").getState());
		assertNotNull(w.getWorkflowAnimator().getBasePath());
		// The expected name is built from Sort's output id and the txt extension declared by that
		// output's file type in SORT.
		File sorted = new File(w.getWorkflowAnimator().getBasePath(), "Sort_1.Output_1.txt");
		assertEquals("apple\nfig\npear\n", new String(Files.readAllBytes(sorted.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Makes at most 120 tries, each run through invokeAndWait, and sleeps 500 ms after every
	 * failed try, so a condition that never holds fails with "timed out" after about 60 seconds.
	 * An exception thrown by the condition is wrapped in a RuntimeException on the event thread
	 * and comes back out of invokeAndWait as an InvocationTargetException.
	 */
	static void waitFor(final Callable<Boolean> condition) throws Exception {
		// A one-element array lets the anonymous Runnable store its result, since a local boolean
		// could not be assigned from inside it.
		final boolean[] done = new boolean[1];
		for (int i = 0; i < 120 && !done[0]; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						done[0] = condition.call();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			if (!done[0]) {
				Thread.sleep(500);
			}
		}
		assertTrue("timed out", done[0]);
	}
}
