/*
 * Drives ScriptEngine's main in a child JVM that uses the test class path. It writes .pipe
 * workflow XML into a temporary folder and captures the Makefile or bash script that main prints.
 * The generated output is then run with make or bash in the same folder, and the result files are
 * compared with what sort and uniq produce. Other cases check that a script built with -f runs
 * each pair of input values once, and that a link to a nested group's port whose id has a space
 * still connects. Two more check the error messages for a File to Directory connection and for a
 * file that is not a workflow.
 */
package util.pipescript.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs pipe_script's main on a workflow of two connected modules (sort, then uniq) and runs the
 * Makefile and the bash script it prints.
 */
public class ScriptEngineTest {

    /**
     * A fresh folder for each test, because every test writes fixed names such as err.txt and
     * Makefile.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sort_1 reads in.txt and writes its output with the -o prefix; that output feeds Uniq_1,
     * whose value out.txt is the final file. For in.txt holding b, a, b, c, a the chain leaves a,
     * b, c in out.txt.
     */
    static final String PIPE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<pipeline version=\".2\">\n"
        + "  <connections><connection source=\"Sort_1.Output\" sink=\"Uniq_1.Input\" /></connections>\n"
        + "  <moduleGroup id=\"two_1\" name=\"two\">\n"
        + "    <module id=\"Sort_1\" name=\"Sort\" description=\"Sorts lines\" location=\"pipeline://localhost//usr/bin/sort\">\n"
        + "      <input id=\"Sort_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"1\">\n"
        + "        <format type=\"File\" cardinality=\"1\" /><values><value>in.txt</value></values></input>\n"
        + "      <output id=\"Sort_1.Output\" name=\"Output\" required=\"true\" enabled=\"true\" order=\"0\" prefix=\"-o\">\n"
        + "        <format type=\"File\" cardinality=\"1\"><fileTypes><filetype name=\"Text\" extension=\"txt\" /></fileTypes></format></output>\n"
        + "    </module>\n"
        + "    <module id=\"Uniq_1\" name=\"Uniq\" description=\"Drops repeated lines\" location=\"pipeline://localhost//usr/bin/uniq\">\n"
        + "      <input id=\"Uniq_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"0\">\n"
        + "        <format type=\"File\" cardinality=\"1\"><fileTypes><filetype name=\"Text\" extension=\"txt\" /></fileTypes></format></input>\n"
        + "      <output id=\"Uniq_1.Output\" name=\"Output\" required=\"true\" enabled=\"true\" order=\"1\">\n"
        + "        <format type=\"File\" cardinality=\"1\" /><values><value>out.txt</value></values></output>\n"
        + "    </module>\n"
        + "  </moduleGroup>\n"
        + "</pipeline>\n";

    /** A source of two files, then the sort and uniq above (without their values) on each file. */
    static final String SOURCE_PIPE =
        "<pipeline version=\".2\">\n"
        + "  <connections><connection source=\"Src_1.Output\" sink=\"Sort_1.Input\"/><connection source=\"Sort_1.Output\" sink=\"Uniq_1.Input\"/></connections>\n"
        + "  <moduleGroup id=\"three_1\" name=\"three\">\n"
        + "    <dataModule id=\"Src_1\" name=\"Src\" type=\"File\" source=\"true\">\n"
        + "      <output id=\"Src_1.Output\" name=\"Output\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></output>\n"
        + "      <values><value>a.txt</value><value>b.txt</value></values></dataModule>\n"
        + PIPE.substring(PIPE.indexOf("    <module id=\"Sort_1\""), PIPE.indexOf("  </moduleGroup>")).replaceAll("<values>.*?</values>", "")
        + "  </moduleGroup>\n"
        + "</pipeline>\n";

    /**
     * Runs a command in dir with stdout and stderr redirected to files, which replaces their
     * previous content, and blocks until it exits, returning the exit code.
     */
    private int run(File dir, File stdout, File stderr, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir)
            .redirectOutput(stdout).redirectError(stderr);
        return pb.start().waitFor();
    }

    /**
     * Starts a new JVM from the running java.home with the current class path, so whatever main
     * prints or exits with stays in its own process.
     */
    private int runScriptEngine(File dir, File stdout, File stderr, String... args) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = ScriptEngine.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return run(dir, stdout, stderr, command);
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void makefileAndBashScriptRun() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "two.pipe").toPath(), PIPE.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "in.txt").toPath(), "b\na\nb\nc\na\n".getBytes(StandardCharsets.UTF_8));
        File err = new File(dir, "err.txt");

        File makefile = new File(dir, "Makefile");
        // With only the workflow file as argument, the Makefile is whatever main prints to stdout.
        assertEquals(0, runScriptEngine(dir, makefile, err, "two.pipe"));
        assertEquals(0, run(dir, new File(dir, "make.log"), err, "make", "-f", "Makefile"));
        assertEquals("a\nb\nc\n", read(new File(dir, "out.txt")));

        // out.txt is deleted so the bash run has to recreate it; otherwise the second check would
        // pass on the Makefile's result.
        new File(dir, "out.txt").delete();
        File script = new File(dir, "run.sh");
        // -s asks for a bash script instead, which must begin with a bash shebang.
        assertEquals(0, runScriptEngine(dir, script, err, "-s", "two.pipe"));
        assertTrue(read(script).startsWith("#!/bin/bash"));
        assertEquals(0, run(dir, new File(dir, "bash.log"), err, "bash", "run.sh"));
        assertEquals("a\nb\nc\n", read(new File(dir, "out.txt")));
    }

    @Test
    public void factoredMakefileBuildsWhatThePlainOneBuilds() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "three.pipe").toPath(), SOURCE_PIPE.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a.txt").toPath(), "b\na\nb\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.txt").toPath(), "z\ny\nz\n".getBytes(StandardCharsets.UTF_8));
        File err = new File(dir, "err.txt");
        // Both argument sets must give the same results: each source value goes through sort and
        // uniq on its own, into files named after Uniq_1's output with suffixes _0 and _1 in
        // source order.
        for (String[] args : new String[][] { { "three.pipe" }, { "-f", "three.pipe" } }) {
            assertEquals(0, runScriptEngine(dir, new File(dir, "Makefile"), err, args));
            // The stderr text is the assertion message, so a failing make shows its error.
            assertEquals(read(err), 0, run(dir, new File(dir, "make.log"), err, "make", "-f", "Makefile"));
            // a.txt holding b, a, b becomes a, b, and b.txt holding z, y, z becomes y, z.
            assertEquals("a\nb\n", read(new File(dir, "Uniq_1.Output__A_0")));
            assertEquals("y\nz\n", read(new File(dir, "Uniq_1.Output__A_1")));
            // The clean target must exist and succeed for both outputs before the next pass
            // rewrites the Makefile.
            assertEquals(0, run(dir, new File(dir, "make.log"), err, "make", "-f", "Makefile", "clean"));
        }
    }

    @Test
    public void factoredBashScriptRunsEachPairOfValuesOnce() throws Exception {
        File dir = tmp.getRoot();
        // Echo_1 has input A with two values, input B whose single value names a list file, and a
        // File input C with value c; echo prints them in that order.
        String echo = "<pipeline version=\".2\">\n  <connections />\n  <moduleGroup id=\"g_1\" name=\"g\">\n"
            + "    <module id=\"Echo_1\" name=\"Echo\" location=\"pipeline://localhost//bin/echo\">\n"
            + "      <input id=\"Echo_1.A\" name=\"A\" required=\"true\" enabled=\"true\" order=\"0\">\n"
            + "        <format type=\"String\" cardinality=\"1\" /><values><value>a1</value><value>a2</value></values></input>\n"
            + "      <input id=\"Echo_1.B\" name=\"B\" required=\"true\" enabled=\"true\" order=\"1\">\n"
            + "        <format type=\"String\" cardinality=\"1\" /><values><value>lists/b.list</value></values></input>\n"
            + "      <input id=\"Echo_1.C\" name=\"C\" required=\"true\" enabled=\"true\" order=\"2\">\n"
            + "        <format type=\"File\" cardinality=\"1\" /><values><value>c</value></values></input>\n"
            + "    </module>\n  </moduleGroup>\n</pipeline>\n";
        Files.write(new File(dir, "echo.pipe").toPath(), echo.getBytes(StandardCharsets.UTF_8));
        // the list file is not in lists/, so it is read from the current folder
        Files.write(new File(dir, "b.list").toPath(), "b1\nb2\nb3\n".getBytes(StandardCharsets.UTF_8));
        File err = new File(dir, "err.txt");
        // -s and -f together ask for a bash script.
        assertEquals(0, runScriptEngine(dir, new File(dir, "run.sh"), err, "-s", "-f", "echo.pipe"));
        File out = new File(dir, "out.txt");
        // timeout bounds the run to 20 seconds, so a script that loops fails instead of hanging
        // the test.
        assertEquals(read(err), 0, run(dir, out, err, "timeout", "20", "bash", "run.sh"));
        // Lines starting with a dash are dropped before comparing. What remains is 2 A values
        // times 3 B lines, six lines with each pair once and A varying slowest.
        assertEquals("a1 b1 c\na1 b2 c\na1 b3 c\na2 b1 c\na2 b2 c\na2 b3 c\n", read(out).replaceAll("(?m)^-.*\n", ""));
    }

    @Test
    public void connectionToAGroupPortWithASpaceInItsIdIsKept() throws Exception {
        File dir = tmp.getRoot();
        // Cuts Uniq_1 out of PIPE and wraps it in group Inner_1, whose input port Inner_1.Uniq In
        // links to Uniq_1.Input. Sort_1's connection is redirected to that port, so the result
        // only appears if the id with a space survives.
        String uniq = PIPE.substring(PIPE.indexOf("    <module id=\"Uniq_1\""), PIPE.indexOf("  </moduleGroup>"));
        String nested = PIPE.replace("sink=\"Uniq_1.Input\"", "sink=\"Inner_1.Uniq In\"")
            .replace(uniq, "    <moduleGroup id=\"Inner_1\" name=\"Inner\">\n"
                + "      <input id=\"Inner_1.Uniq In\" name=\"Uniq In\" link=\"Uniq_1.Input\" />\n"
                + uniq + "    </moduleGroup>\n");
        Files.write(new File(dir, "nested.pipe").toPath(), nested.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "in.txt").toPath(), "b\na\nb\nc\na\n".getBytes(StandardCharsets.UTF_8));
        File err = new File(dir, "err.txt");
        assertEquals(0, runScriptEngine(dir, new File(dir, "Makefile"), err, "nested.pipe"));
        assertEquals(read(err), 0, run(dir, new File(dir, "make.log"), err, "make", "-f", "Makefile"));
        // The nested workflow must produce the same a, b, c as the flat one.
        assertEquals("a\nb\nc\n", read(new File(dir, "out.txt")));
    }

    @Test
    public void fileToDirectoryConnectionIsReported() throws Exception {
        File dir = tmp.getRoot();
        // In SOURCE_PIPE this text occurs only at Sort_1's input, so the replace changes just that
        // format, turning the Src to Sort link into File to Directory.
        String sortInput = "id=\"Sort_1.Input\" name=\"Input\" required=\"true\" enabled=\"true\" order=\"1\">\n        <format type=\"";
        String pipe = SOURCE_PIPE.replace(sortInput + "File", sortInput + "Directory");
        Files.write(new File(dir, "dir.pipe").toPath(), pipe.getBytes(StandardCharsets.UTF_8));
        File err = new File(dir, "err.txt");
        // The exit code is not checked; only the message written to stderr matters.
        runScriptEngine(dir, new File(dir, "Makefile"), err, "dir.pipe");
        assertTrue(read(err), read(err).contains("File -> Directory connections are not implemented"));
    }

    @Test
    public void refusesFileThatIsNotAWorkflow() throws Exception {
        File dir = tmp.getRoot();
        // Plain text, not XML.
        Files.write(new File(dir, "notes.pipe").toPath(), "sort then uniq\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "out.txt");
        File err = new File(dir, "err.txt");
        // A refused file must give a nonzero exit and an error naming the file. It must also print
        // nothing to stdout, so no partial Makefile appears.
        assertNotEquals(0, runScriptEngine(dir, out, err, "notes.pipe"));
        assertTrue(read(err).contains("error while reading notes.pipe"));
        assertEquals("", read(out));
    }
}
