/*
 * Each test writes a workflow file into a temporary folder and launches the command-line client as
 * a separate JVM on the same class path, with its home redirected. It then waits for the client to
 * exit and checks its exit status and merged output. Tests that need a server start a
 * LoopbackServer, point the workflow's S placeholders at its port and stop it in finally. The
 * SORT_WC template is shared by the run, upload and two-workflow tests.
 */
package ui.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static server.LoopbackServer.java;
import static server.LoopbackServer.read;
import static server.LoopbackServer.write;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.LoopbackServer;

/**
 * Runs the command-line client (ui.cli.Main) as its own process: a workflow of two modules (sort,
 * then wc) runs on a server started here, and a workflow with a required input left empty is
 * refused by validation.
 */
public class CLIMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sort_1.Input is required but has no values element, so validation reports one error naming
     * that parameter.
     */
    static final String MISSING_INPUT =
        "<pipeline version=\"1.0\">\n <moduleGroup id=\"wf_1\" name=\"wf\">\n"
        + "  <module id=\"Sort_1\" name=\"Sort\" location=\"pipeline://localhost//usr/bin/sort\">\n"
        + "   <input id=\"Sort_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></input>\n"
        + "  </module>\n </moduleGroup>\n</pipeline>\n";

    /** Source file, sort into a .txt file, wc of that file; S is the server. */
    static final String SORT_WC =
        "<pipeline version=\"1.0\">\n"
        + " <connections><connection source=\"Src_1.Output\" sink=\"Sort_1.Input\"/><connection source=\"Sort_1.Output\" sink=\"Wc_1.Input\"/></connections>\n"
        + " <moduleGroup id=\"sortwc_1\" name=\"sortwc\">\n"
        + "  <dataModule id=\"Src_1\" name=\"Src\" type=\"File\" source=\"true\">\n"
        + "   <output id=\"Src_1.Output\" name=\"Output\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></output>\n"
        + "   <values><value>S//IN</value></values>\n  </dataModule>\n"
        + "  <module id=\"Sort_1\" name=\"Sort\" location=\"S//usr/bin/sort\">\n"
        + "   <input id=\"Sort_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"1\"><format type=\"File\" cardinality=\"1\"/></input>\n"
        + "   <output id=\"Sort_1.Output\" name=\"Output\" required=\"true\" enabled=\"true\" order=\"0\" prefix=\"-o\"><format type=\"File\" cardinality=\"1\">"
        + "<fileTypes><filetype name=\"Text\" extension=\"txt\"/></fileTypes></format></output>\n  </module>\n"
        + "  <module id=\"Wc_1\" name=\"Wc\" location=\"S//usr/bin/wc\">\n"
        + "   <input id=\"Wc_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></input>\n"
        + "  </module>\n </moduleGroup>\n</pipeline>\n";

    /** Runs ui.cli.Main with its home in home; returns its exit status, its output goes to out. */
    private static int runCLI(File home, File out, String... args) throws Exception {
        // The child gets this JVM's class path so it sees the same classes, and its user.home
        // points at the given folder so it reads that folder's client data.
        List<String> command = new ArrayList<String>(Arrays.asList(java(), "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout and both go to the out file, so the assertions and failure
        // messages see every line the client printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // A client that hangs is killed after 120 s, and the test fails with whatever it printed
        // instead of blocking.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("ui.cli.Main did not end:\n" + read(out));
        }
        return p.exitValue();
    }

    @Test
    public void missingRequiredValueIsAValidationError() throws Exception {
        File wf = new File(tmp.getRoot(), "missing.pipe");
        write(wf, MISSING_INPUT);
        File out = new File(tmp.getRoot(), "out.txt");
        // No server is started here; the non-zero status has to come from validation alone.
        int status = runCLI(tmp.getRoot(), out, wf.getPath());
        String printed = read(out);
        assertNotEquals(printed, 0, status);
        assertTrue(printed, printed.contains("found 1 error"));
        assertTrue(printed, printed.contains("paramID=\"Sort_1.Input\""));
    }

    @Test
    public void sortThenWcRunsOnTheServer() throws Exception {
        File root = tmp.getRoot();
        LoopbackServer server = new LoopbackServer(root);
        try {
            File in = new File(root, "in.txt");
            write(in, "pear\napple\nfig\n");
            File wf = new File(root, "sortwc.pipe");
            write(wf, SORT_WC.replace("S/", "pipeline://127.0.0.1:" + server.port + "/").replace("/IN", in.getPath()));

            File out = new File(root, "out.txt");
            int status = runCLI(server.clientHome, out, wf.getPath());
            String printed = read(out);
            assertEquals(printed, 0, status);
            assertTrue(printed, printed.contains("Starting the workflow on the server"));
            assertTrue(printed, printed.contains("2 of 2 instances completed"));
            assertTrue(printed, printed.contains("completed successfully"));
        } finally {
            server.stop();
        }
    }

    /** Writes in (three lines) and a sort-then-count workflow on server that reads it from this client. */
    private static File clientInputWorkflow(File in, LoopbackServer server) throws Exception {
        write(in, "pear\napple\nfig\n");
        File wf = new File(in.getParentFile(), "sortwc.pipe");
        // Order matters: S//IN is replaced first with a localhost URI for the input, and the later
        // S/ replacement then rewrites only the two module locations. In the reverse order S//IN
        // would already be rewritten and would no longer match.
        write(wf, SORT_WC.replace("S//IN", "pipeline://localhost/" + in.getPath())
            .replace("S/", "pipeline://127.0.0.1:" + server.port + "/"));
        return wf;
    }

    /** The input is on the client (localhost): the server uploads it and its modules read the copy. */
    @Test
    public void clientInputIsUploadedToTheServer() throws Exception {
        File root = tmp.getRoot();
        LoopbackServer server = new LoopbackServer(root);
        try {
            File in = new File(root, "in.txt");
            File wf = clientInputWorkflow(in, server);

            File out = new File(root, "out.txt");
            int status = runCLI(server.clientHome, out, wf.getPath());
            String printed = read(out);
            assertEquals(printed, 0, status);
            // 15 B is the size of the three lines written: pear, apple and fig with their newlines
            // come to 5 + 6 + 4 bytes.
            assertTrue(printed, printed.contains("Src_1: files transferred: 15 B / 15 B (100%)"));
            assertTrue(printed, printed.contains("2 of 2 instances completed"));
            // The upload area is jobs/tmp_upload/tester under the server's root, and exactly one
            // folder is expected there. Inside it the file keeps its full client path, hence new
            // File(uploads[0], in.getPath()).
            File[] uploads = new File(root, "jobs/tmp_upload/tester").listFiles();
            assertEquals(1, uploads.length);
            assertEquals("pear\napple\nfig\n", read(new File(uploads[0], in.getPath())));
        } finally {
            server.stop();
        }
    }

    /** Two workflows on one command line: the second prints its own transfer note as well. */
    @Test
    public void secondWorkflowPrintsItsNotesToo() throws Exception {
        File root = tmp.getRoot();
        LoopbackServer server = new LoopbackServer(root);
        try {
            File wf = clientInputWorkflow(new File(root, "in.txt"), server);

            File out = new File(root, "out.txt");
            // The same workflow path is given twice as arguments to one client process.
            int status = runCLI(server.clientHome, out, wf.getPath(), wf.getPath());
            String printed = read(out);
            assertEquals(printed, 0, status);
            String note = "Src_1: files transferred: 15 B / 15 B (100%)";
            // Different first and last indexes show the note was printed at least twice; a single
            // occurrence, or none at all (-1 and -1), gives equal indexes.
            assertNotEquals(printed, printed.indexOf(note), printed.lastIndexOf(note));
        } finally {
            server.stop();
        }
    }
}
