/*
 * The constructor picks two free loopback ports and starts an in-process HSQLDB server on one of
 * them. It writes the Pipeline server's preferences and password file into a new home, starts
 * server.Main on the other port, and polls the server's output until it reports that it has
 * started. Last, it writes the client home. stop kills the Pipeline process and shuts down the
 * database; the constructor calls stop itself when the server process dies during startup.
 */
package server;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.Crypt;
import org.hsqldb.server.Server;

/**
 * For tests: an HSQLDB server and a Pipeline server (server.Main, its own process) on loopback,
 * with the account tester/secret (an administrator), and a client home whose saved connection
 * holds that account.
 */
public class LoopbackServer {

    public final int port;
    public final File clientHome;
    private final Server db;
    private final Process server;

    public static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    public static void write(File f, String text) throws Exception {
        // Creates missing parent directories first, so callers can write to new paths.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Binding to port 0 makes the system pick an unused port, which is released when the socket
     * closes so a server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts both servers with their files under root and waits until the Pipeline server is up.
     * @param serverProperties "-Dname=value" settings of the Pipeline server
     */
    public LoopbackServer(File root, String... serverProperties) throws Exception {
        int dbPort = freePort();
        port = freePort();
        db = new Server();
        // Silences the database's logging.
        db.setLogWriter(null);
        db.setErrWriter(null);
        db.setSilent(true);
        db.setAddress("127.0.0.1");
        db.setPort(dbPort);
        db.setDatabaseName(0, "pl");
        // The database files sit under root/db, in the test's own tree.
        db.setDatabasePath(0, "file:" + new File(root, "db/pl"));
        db.start();

        File serverHome = new File(root, "server");
        // The persistence URL points at the database port chosen above, tester is listed as an
        // administrator, and job files go under root/jobs.
        write(new File(serverHome, ".pipeline/8001/preferences.xml"), "<preferences><Hostname>127.0.0.1</Hostname>"
            + "<ServerAdmins>tester</ServerAdmins>"
            + "<PersistenceURL>jdbc:hsqldb:hsql://127.0.0.1:" + dbPort + "/pl</PersistenceURL>"
            + "<TempFileLocation>" + new File(root, "jobs") + "</TempFileLocation></preferences>");
        // The server's password file: tester's password "secret" in crypt form.
        write(new File(serverHome, ".pipeline/8001/passwd"), "tester:" + Crypt.crypt("secret", "$6$saltsalt") + "\n");
        File serverOut = new File(root, "server.txt");
        // Extra settings go before -cp, so they reach the child as JVM system properties, not as
        // program arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(java(), "-Duser.home=" + serverHome));
        command.addAll(Arrays.asList(serverProperties));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "server.Main", "-port", String.valueOf(port)));
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(serverOut).start();
        // Up to 120 checks, 500 ms apart, which is about a minute of waiting for "Server started"
        // in the output.
        for (int i = 0; i < 120 && !read(serverOut).contains("Server started"); i++) {
            // If the process exits while starting, the database is stopped and the output goes
            // into the exception.
            if (!server.isAlive()) {
                stop();
                throw new IllegalStateException("The server did not start:\n" + read(serverOut));
            }
            Thread.sleep(500);
        }

        clientHome = new File(root, "client");
        // The saved connection points at the server's port and holds the password as Base64 of
        // "secret".
        write(new File(clientHome, ".pipeline/userdata.xml"), "<userdata><connections><connection name=\"test\" address=\"127.0.0.1:"
            + port + "\" username=\"tester\" password=\"" + Base64.getEncoder().encodeToString("secret".getBytes("UTF-8"))
            + "\"/></connections></userdata>");
    }

    public void stop() throws Exception {
        // Waits up to 10 s for the killed process to end, then stops the database.
        server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        db.shutdown();
    }
}
