package server.terminal;

import static org.junit.Assert.assertTrue;

import static server.LoopbackServer.java;
import static server.LoopbackServer.read;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.LoopbackServer;

/**
 * The console server terminal (server.terminal.Main, its own process) connects as an
 * administrator to a server on loopback; `mem` and `con` print the server's memory and its
 * connections, `stop` stops a session, `break` breaks a connection.
 */
public class CLITerminalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each line is typed after the previous one was read, as a user would (the password is read
     * through a reader of its own).
     */
    private static void type(OutputStream in, File out, String line, String waitFor) throws Exception {
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        for (int i = 0; i < 60 && !read(out).contains(waitFor); i++) {
            Thread.sleep(250);
        }
    }

    /**
     * Starts the console, its output going to out, and connects it to the server as tester.
     */
    private static Process connectedTerminal(LoopbackServer server, File out) throws Exception {
        Process terminal = new ProcessBuilder(java(), "-Duser.home=" + server.clientHome, "-cp", System.getProperty("java.class.path"),
            Main.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
        OutputStream in = terminal.getOutputStream();
        type(in, out, "connect", "Server Address:");
        type(in, out, "127.0.0.1", "Port:");
        type(in, out, String.valueOf(server.port), "Username:");
        type(in, out, "tester", "Password:");
        type(in, out, "secret", "Connected");
        return terminal;
    }

    /**
     * A CLI client runs a workflow of one module sleeping 120 s on the server; returns once the
     * module runs.
     */
    private Process runSleepWorkflow(LoopbackServer server, File clientOut) throws Exception {
        File wf = new File(tmp.getRoot(), "sleep.pipe");
        LoopbackServer.write(wf, "<pipeline version=\"1.0\"><moduleGroup id=\"sl_1\" name=\"sl\">"
            + "<module id=\"Sleep_1\" name=\"Sleep\" location=\"pipeline://127.0.0.1:" + server.port + "//bin/sleep\">"
            + "<input id=\"Sleep_1.Seconds\" name=\"Seconds\" required=\"true\" enabled=\"true\" order=\"0\">"
            + "<format type=\"Number\" cardinality=\"1\"/><values><value>120</value></values></input>"
            + "</module></moduleGroup></pipeline>\n");
        Process client = new ProcessBuilder(java(), "-Duser.home=" + server.clientHome, "-cp", System.getProperty("java.class.path"),
            ui.cli.Main.class.getName(), wf.getPath()).redirectErrorStream(true).redirectOutput(clientOut).start();
        for (int i = 0; i < 240 && !read(clientOut).contains("1 running"); i++) {
            Thread.sleep(250);
        }
        return client;
    }

    @Test
    public void memAndConPrintTheServersFigures() throws Exception {
        LoopbackServer server = new LoopbackServer(tmp.getRoot());
        Process terminal = null;
        try {
            File out = new File(tmp.getRoot(), "terminal.txt");
            terminal = connectedTerminal(server, out);
            OutputStream in = terminal.getOutputStream();
            type(in, out, "mem", "Max:");
            type(in, out, "con", "tester\tlocalhost(127.0.0.1)");
            type(in, out, "exit", "");
            assertTrue(read(out), terminal.waitFor(30, TimeUnit.SECONDS));
            String printed = read(out);
            assertTrue(printed, printed.contains("tester@127.0.0.1:" + server.port + " -> Connected"));
            assertTrue(printed, printed.matches("(?s).*Used:\\s+\\d+MB.*Max:\\s+\\d+MB.*"));
            assertTrue(printed, printed.contains("tester\tlocalhost(127.0.0.1)"));
        } finally {
            if (terminal != null) {
                terminal.destroyForcibly();
            }
            server.stop();
        }
    }

    /**
     * A CLI client runs a workflow on the server; `stop` with its session ID, typed at the
     * console, stops it.
     */
    @Test
    public void stopEndsARunningSession() throws Exception {
        LoopbackServer server = new LoopbackServer(tmp.getRoot());
        Process client = null;
        Process terminal = null;
        try {
            File clientOut = new File(tmp.getRoot(), "client.txt");
            client = runSleepWorkflow(server, clientOut);
            String session = read(clientOut).replaceAll("(?s).*started, session (\\d+).*", "$1");

            File out = new File(tmp.getRoot(), "terminal.txt");
            terminal = connectedTerminal(server, out);
            OutputStream in = terminal.getOutputStream();
            type(in, out, "stop", "ID:");
            type(in, out, session, "");
            assertTrue(read(clientOut), client.waitFor(60, TimeUnit.SECONDS));
            assertTrue(read(clientOut), read(clientOut).contains("sleep.pipe was stopped."));
        } finally {
            if (client != null) {
                client.destroyForcibly();
            }
            if (terminal != null) {
                terminal.destroyForcibly();
            }
            server.stop();
        }
    }

    /**
     * `break` with the connection ID of a CLI client running a workflow, typed at the console,
     * closes that connection: the client says it lost the server and ends.
     */
    @Test
    public void breakClosesAClientsConnection() throws Exception {
        LoopbackServer server = new LoopbackServer(tmp.getRoot());
        Process client = null;
        Process terminal = null;
        try {
            File clientOut = new File(tmp.getRoot(), "client.txt");
            client = runSleepWorkflow(server, clientOut);
            File out = new File(tmp.getRoot(), "terminal.txt");
            terminal = connectedTerminal(server, out);
            OutputStream in = terminal.getOutputStream();
            type(in, out, "con", "tester\tlocalhost(127.0.0.1)");
            // Both rows are tester's; the terminal's own port follows the server's in its prompt.
            String listed = read(out);
            String clientID = null;
            for (String line : listed.split("\n")) {
                String[] cols = line.split("\t");
                if (cols.length == 4 && cols[1].equals("tester") && !listed.contains(":" + server.port + cols[3] + " ->")) {
                    clientID = cols[0];
                }
            }
            type(in, out, "break", "Connection ID:");
            type(in, out, clientID, "");
            assertTrue(read(clientOut), client.waitFor(60, TimeUnit.SECONDS));
            assertTrue(read(clientOut), read(clientOut).contains("Couldn't establish a connection to the server"));
        } finally {
            if (client != null) {
                client.destroyForcibly();
            }
            if (terminal != null) {
                terminal.destroyForcibly();
            }
            server.stop();
        }
    }
}
