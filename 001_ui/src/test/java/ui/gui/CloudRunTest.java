/*
 * Builds a local folder holding the source file and an empty output folder, starts a
 * LoopbackServer that is told where that folder is, and launches the GUI client in this JVM on a
 * workflow pointing at that server. Once the workflow is the current tab, the test stores an
 * access token in the client and fires the Run action on the event thread. It then polls until the
 * animator reports that execution has finished, and checks that there was no error and that the
 * sorted file is in the output folder.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static server.LoopbackServer.read;
import static server.LoopbackServer.write;
import static ui.gui.RunWorkflowTest.waitFor;

import cloud.AccessToken;
import cloud.CloudStorage;

import entity.dao.CloudDAO;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.LoopbackServer;

import ui.gui.workflow.WorkflowGUI;

/**
 * Runs a cloud source, sort on a server started here and a cloud sink from the client's Run
 * action (under Xvfb): the client hands the server the Dropbox account linked in it, and the
 * server downloads the source's file and uploads sort's result into the sink's folder.
 */
public class CloudRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** S is the server. */
	private static final String CLOUD =
		"<pipeline version=\"1.0\">\n"
		+ " <connections><connection source=\"In_1.Output\" sink=\"Sort_1.Input\"/><connection source=\"Sort_1.Output\" sink=\"Out_1.Input\"/></connections>\n"
		+ " <moduleGroup id=\"cloud_1\" name=\"cloud\">\n"
		+ "  <cloudModule id=\"In_1\" name=\"In\" source=\"true\" vendor=\"DROPBOX\"><values><value>dropbox:/in.txt</value></values>\n"
		+ "   <output id=\"In_1.Output\" name=\"Output\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></output></cloudModule>\n"
		+ "  <module id=\"Sort_1\" name=\"Sort\" location=\"S//usr/bin/sort\" posY=\"200\">\n"
		+ "   <input id=\"Sort_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"1\"><format type=\"File\" cardinality=\"1\"/></input>\n"
		+ "   <output id=\"Sort_1.Output\" name=\"Output\" required=\"true\" enabled=\"true\" order=\"0\" prefix=\"-o\"><format type=\"File\" cardinality=\"1\">"
		+ "<fileTypes><filetype name=\"Text\" extension=\"txt\"/></fileTypes></format></output>\n  </module>\n"
		+ "  <cloudModule id=\"Out_1\" name=\"Out\" source=\"false\" vendor=\"DROPBOX\" posY=\"400\"><values><value>dropbox:/out</value></values>\n"
		+ "   <input id=\"Out_1.Input\" name=\"Input\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"-1\"/></input></cloudModule>\n"
		+ " </moduleGroup>\n</pipeline>\n";

	@Test
	public void cloudSourceToSinkRunsOnTheServer() throws Exception {
		File dropbox = tmp.newFolder("dropbox");
		// Apps/Pipeline is where the test places in.txt and the out folder, and the final read of
		// out/Sort_1.Output_1.txt expects the sink's result there.
		File account = new File(dropbox, "Apps/Pipeline");
		write(new File(account, "in.txt"), "pear\napple\nfig\n");
		new File(account, "out").mkdirs();
		// The extra argument is a -D system property for the server that names the local folder.
		LoopbackServer server = new LoopbackServer(tmp.getRoot(), "-Dpipeline.dropbox.folder=" + dropbox);
		try {
			System.setProperty("user.home", server.clientHome.getPath());
			final File pipe = new File(tmp.getRoot(), "cloud.pipe");
			write(pipe, CLOUD.replace("S/", "pipeline://127.0.0.1:" + server.port + "/"));
			Main.main(new String[] { pipe.getPath() });
			final AtomicReference<WorkflowGUI> workflow = new AtomicReference<WorkflowGUI>();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					PipelineFrame f = PipelineFrame.getPipelineFrame();
					// On each poll the frame must exist and be showing, and its current tab must
					// hold this pipe file; otherwise the reference is reset to null and polling
					// goes on.
					WorkflowGUI w = f == null || !f.isShowing() ? null : f.getWorkflowArea().getCurrentWorkflow();
					workflow.set(w != null && pipe.equals(w.getFile()) ? w : null);
					return workflow.get() != null;
				}
			});
			// linked in the client, as the link dialog does
			CloudDAO.putToken(new AccessToken("key", "secret", CloudStorage.Vendor.DROPBOX));
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The Run action is invoked directly with a synthetic event, on the event
					// thread, instead of through a menu click.
					PipelineFrame.getPipelineFrame().getMenus().getExecuteWorkflowAction().actionPerformed(
							new ActionEvent(CloudRunTest.class, ActionEvent.ACTION_PERFORMED, "Run"));
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return workflow.get().getWorkflowAnimator().executionIsFinished();
				}
			});
			assertTrue(!workflow.get().getWorkflowAnimator().executionHasError());
			// sort puts pear, apple and fig in alphabetical order, and the sink's copy is named
			// after sort's output parameter and instance.
			assertEquals("apple\nfig\npear\n", read(new File(account, "out/Sort_1.Output_1.txt")));
		} finally {
			server.stop();
		}
	}
}
