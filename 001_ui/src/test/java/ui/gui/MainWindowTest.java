/*
 * Starts the GUI client once for the whole class, in this JVM with a fresh home folder, and waits
 * until its frame shows with at least one tab. One test reads the menu bar's titles on the event
 * thread. The other opens a bundled .pipe resource through OpenWorkflowRunnable, waits for it to
 * become the current tab, and counts its modules and connection lines.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.runnables.OpenWorkflowRunnable;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

/**
 * Starts the client the way ui.gui.Main does (under Xvfb) and opens a .pipe file in it.
 */
public class MainWindowTest {

	@BeforeClass
	public static void startClient() throws Exception {
		// The client keeps its lock, preferences and user data under the home folder; a folder of
		// its own keeps a running client from holding the lock (unless a test before loaded them).
		File home = java.nio.file.Files.createTempDirectory("pipeline-home").toFile();
		System.setProperty("user.home", home.getPath());
		Main.main(new String[0]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PipelineFrame f = PipelineFrame.getPipelineFrame();
				return f != null && f.isShowing() && f.getWorkflowArea().getTabCount() > 0;
			}
		});
	}

	@Test
	public void mainWindowShowsWithItsMenus() throws Exception {
		final AtomicReference<List<String>> menus = new AtomicReference<List<String>>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JMenuBar bar = PipelineFrame.getPipelineFrame().getJMenuBar();
				List<String> names = new LinkedList<String>();
				for (int i = 0; i < bar.getMenuCount(); i++) {
					names.add(bar.getMenu(i).getText());
				}
				menus.set(names);
			}
		});
		// The titles are collected from index 0 upward, so adding, removing or moving a menu fails
		// this check.
		assertEquals(Arrays.asList("File", "Edit", "New", "View", "Workflow", "Tools", "Window", "Help"), menus.get());
	}

	@Test
	public void pipeFileOpensInATabWithItsModulesAndConnections() throws Exception {
		final File pipe = new File(getClass().getResource("/ui/gui/sort-a-file.pipe").toURI());
		SwingUtilities.invokeAndWait(new OpenWorkflowRunnable(new String[] { pipe.getPath() }));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(pipe) != null;
			}
		});
		final AtomicReference<WorkflowGUI> workflow = new AtomicReference<WorkflowGUI>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				workflow.set(find(pipe));
			}
		});
		WorkflowGUI w = workflow.get();
		assertNotNull(w);
		ModuleGroupPainter canvas = w.getCurrentModuleGroupPainter();
		List<String> names = new LinkedList<String>();
		for (ModuleGUI m : canvas.getModuleGUIs()) {
			names.add(m.getModule().getName());
		}
		// containsAll together with a size of three means exactly these modules, in any order, as
		// long as the names are distinct.
		assertTrue(names.containsAll(Arrays.asList("Input file", "Sort", "Output file")));
		assertEquals(3, names.size());
		// Three modules in a chain are expected to be joined by two connection lines.
		assertEquals(2, canvas.getModuleConnectLines().size());
		assertTrue(canvas.isShowing());
	}

	/**
	 * Returns the workflow whose file path matches, but only while it is the current tab. A match
	 * in another tab gives null, so polling continues until that tab is selected.
	 */
	private static WorkflowGUI find(File pipe) {
		WorkflowArea area = PipelineFrame.getPipelineFrame().getWorkflowArea();
		for (int i = 0; i < area.getTabCount(); i++) {
			WorkflowGUI w = area.getWorkflowAt(i);
			if (w.getFile() != null && w.getFile().getPath().equals(pipe.getPath())) {
				return area.getCurrentWorkflow() == w ? w : null;
			}
		}
		return null;
	}

	/**
	 * Polls the condition on the event thread up to 200 times, sleeping 100 ms after each failure,
	 * so it waits about 20 s at most; an exception counts as not yet true. The one-element array
	 * carries the result out of the anonymous Runnable, which can only capture final locals.
	 */
	private static void waitFor(final Callable<Boolean> condition) throws Exception {
		final boolean[] ok = new boolean[1];
		for (int i = 0; i < 200 && !ok[0]; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						ok[0] = condition.call();
					} catch (Exception e) {
						ok[0] = false;
					}
				}
			});
			if (!ok[0]) {
				Thread.sleep(100);
			}
		}
		assertTrue("timed out", ok[0]);
	}
}
