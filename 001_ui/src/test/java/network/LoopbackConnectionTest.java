/*
 * The outer test runs the nested Scenario with JUnitCore in a new JVM on the same class path, and
 * passes only if that process exits with 0 within two minutes; the child's combined output is the
 * failure message. Inside the scenario, two Recorder managers are each paired with a
 * NetworkManager by mutual subscription and by their own threads. A message broadcast by a
 * recorder reaches its network manager, and replies land in the recorder's queue. The steps run in
 * a fixed order: server start, client connect, a message each way, a file fetch, then two refused
 * logins.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.Crypt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;
import network.net.ConnectionStatus;
import network.net.FileTransferProgress;
import pipeline.Constants;
import security.PipelineAuthenticator;

/**
 * A server and a client NetworkManager on loopback in one process: the client logs in through
 * the password authenticator, a message goes each way, a file comes from the server, and a
 * wrong password is refused (the refusal is the last state the connection manager's listeners
 * hear). The scenario runs in a JVM of its own: the anonymous TLS suite the sockets use must be
 * allowed before the first TLS use of the process, which another test (an HTTPS stand-in) may
 * already have made in the shared test JVM.
 */
public class LoopbackConnectionTest {

    @Test
    public void clientAndServerExchangeMessagesAndFiles() throws Exception {
        // Uses the java binary of the running JVM, so the child runs on the same runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // A new empty directory as user.home keeps whatever the child stores under its home out of
        // the real one.
        File home = Files.createTempDirectory("loopback-home").toFile();
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", Scenario.class.getName());
        File log = File.createTempFile("loopback", ".log");
        log.deleteOnExit();
        // Standard error is merged into standard output, and both go to one log file.
        pb.redirectErrorStream(true);
        pb.redirectOutput(log);
        Process p = pb.start();
        // waitFor returns false if the child is still running after 120 s, and the child is then
        // killed.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // destroyForcibly does not wait, so a child killed just now may still be alive; it then
        // counts as -1, which fails against 0 with the log as the message.
        assertEquals(output, 0, p.isAlive() ? -1 : p.exitValue());
    }

    public static class Scenario {

        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();

        /** A manager that keeps what it gets. */
        static class Recorder extends AbstractManager {
            /**
             * An unbounded queue, so offer never blocks; the manager's thread fills it, and the
             * test thread drains it.
             */
            final BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

            Recorder(String name) {
                super(name);
            }

            @Override
            protected void executeMessage(Message m) {
                got.offer(m);
            }

            /**
             * Polls in one-second steps for up to 30 s, drops every message with other text, and
             * returns null on timeout; a dropped message cannot be awaited later.
             */
            Message await(String text) throws InterruptedException {
                long end = System.currentTimeMillis() + 30000;
                while (System.currentTimeMillis() < end) {
                    Message m = got.poll(1, TimeUnit.SECONDS);
                    if (m != null && m.getMessage().equals(text)) {
                        return m;
                    }
                }
                return null;
            }
        }

        @Before
        public void setUp() throws Exception {
            // not the server interface: the connection registry then stays out of the database
            System.setProperty("pipeline.interface", Constants.cli);
            // The servers bind only to loopback.
            System.setProperty("pipeline.bindAddress", "127.0.0.1");
            File passwd = tmp.newFile("passwd");
            // One password line for alice, hashed with Commons Codec's crypt, which is the form
            // the authenticator checks.
            Files.write(passwd.toPath(), ("alice:" + Crypt.crypt("secret", "$6$testsalt") + "\n").getBytes(StandardCharsets.UTF_8));
            // The authenticator finds the file through this system property.
            System.setProperty(PipelineAuthenticator.PASSWORD_FILE_PROPERTY, passwd.getPath());
        }

        /**
         * Subscribes each manager to the other, then runs both on daemon threads named after them,
         * so they do not hold the JVM open.
         */
        private static void join(AbstractManager a, AbstractManager b) {
            a.addSubscriber(b);
            b.addSubscriber(a);
            for (AbstractManager m : new AbstractManager[]{a, b}) {
                Thread t = new Thread(m, m.getName());
                t.setDaemon(true);
                t.start();
            }
        }

        @SuppressWarnings("unchecked")
        private static Object value(Message m, MessageKeys key) {
            // Assumes that the attachment is a map keyed by MessageKeys; any other object makes
            // the cast fail.
            return ((Map<MessageKeys, Object>) m.getObject()).get(key);
        }

        @Test
        public void run() throws Exception {
            // Recorder names are addresses: messages created for "ServerManager" and "GUIManager"
            // come to these recorders.
            Recorder server = new Recorder("ServerManager");
            NetworkManager serverNetwork = new NetworkManager();
            join(server, serverNetwork);

            Map<MessageKeys, Object> start = new HashMap<MessageKeys, Object>();
            // Port 0 lets the system choose a free port; the port actually opened is read from the
            // serverBirth reply.
            start.put(MessageKeys.Port, 0);
            server.broadcastMessage(server.createMessage("NetworkManager", "startServer", start));
            Message birth = server.await("serverBirth");
            assertNotNull("the server port opened", birth);
            int port = (Integer) value(birth, MessageKeys.Port);

            Recorder client = new Recorder("GUIManager");
            NetworkManager clientNetwork = new NetworkManager();
            join(client, clientNetwork);

            Map<MessageKeys, Object> connect = new HashMap<MessageKeys, Object>();
            connect.put(MessageKeys.ServerName, "127.0.0.1");
            connect.put(MessageKeys.Port, port);
            connect.put(MessageKeys.Username, "alice");
            connect.put(MessageKeys.Password, "secret");
            // The reply to connect carries the communicator ID, which names this connection in
            // later sends.
            client.broadcastMessage(client.createMessage("NetworkManager", "connect", connect));
            Message found = client.await("findConnectionReply");
            assertNotNull("the client connected", found);
            String commID = (String) value(found, MessageKeys.CommunicatorID);

            // client to server: the server sees the logged in user and where to answer
            client.broadcastMessage(commID, client.createMessage("ServerManager", "hello", "from client"));
            Message hello = server.await("hello");
            assertNotNull(hello);
            assertEquals("from client", hello.getObject());
            assertEquals("alice", hello.getUsername());
            // The source of the message is parsed as a NetworkSourceStruct, and it must mark a
            // remote sender.
            assertTrue(new NetworkSourceStruct(hello.getFrom()).isRemote());

            // server to client, addressed to the source of the request
            server.broadcastMessage(server.createMessage(hello.getFrom(), "welcome", "from server"));
            Message welcome = client.await("welcome");
            assertNotNull(welcome);
            assertEquals("from server", welcome.getObject());

            // a file of the server, bigger than one packet, fetched by the client
            byte[] content = new byte[200000];
            new Random(7).nextBytes(content);
            File source = tmp.newFile("source.bin");
            Files.write(source.toPath(), content);
            // The "down" directory does not exist beforehand, so the fetch has to create it.
            File sink = new File(tmp.getRoot(), "down/sink.bin");
            Map<MessageKeys, Object> get = new HashMap<MessageKeys, Object>();
            get.put(MessageKeys.CommunicatorID, commID);
            // The path list is the source on the server, then the destination on the client.
            get.put(MessageKeys.Path, Arrays.asList(source.getPath(), sink.getPath()));
            client.broadcastMessage(client.createMessage("NetworkManager", "getFile", get));
            FileTransferProgress done = null;
            // Waits on progress messages until one reports all 200000 bytes; a 30 s gap with no
            // progress makes await return null and ends the loop with done still null.
            for (Message m; done == null && (m = client.await("fileTransferProgress")) != null; ) {
                FileTransferProgress p = (FileTransferProgress) value(m, MessageKeys.FileTransferProgress);
                if (p.getBytesTransfered().longValue() == content.length) {
                    done = p;
                }
            }
            assertNotNull("the transfer ended", done);
            // The fetched file must match the source byte for byte.
            assertArrayEquals(content, Files.readAllBytes(sink.toPath()));

            // a wrong password is refused and no connection is made
            final List<String> statuses = new CopyOnWriteArrayList<String>();
            final CountDownLatch ended = new CountDownLatch(1);
            // A one-element array lets the anonymous listener set a flag, since captured locals
            // must be effectively final.
            final boolean[] connected = {false};
            // Calls connect directly, with a listener, instead of going through messages; the
            // fifth argument is null.
            clientNetwork.connect("127.0.0.1", port, "alice", "wrong", null, new NetworkAdapter() {
                @Override
                public void netConnectionStatus(ConnectionStatus status) {
                    statuses.add(status.getCurrentStatus());
                    // "Not Connected" is the final status and releases the waiting test thread.
                    if ("Not Connected".equals(status.getCurrentStatus())) {
                        ended.countDown();
                    }
                }

                @Override
                public void netFoundConnection(String id, network.net.CommunicatorInfo info) {
                    connected[0] = true;
                }
            });
            assertTrue(ended.await(30, TimeUnit.SECONDS));
            // The list of statuses is the failure message, so a failure shows the whole sequence.
            assertTrue(statuses.toString(), statuses.contains("Authentication rejected"));
            assertFalse(connected[0]);

            // through the connection manager the refusal is the last state the windows hear of
            final List<String> heard = new CopyOnWriteArrayList<String>();
            ConnectionManager.getConnectionManager().addNetworkListener(new NetworkAdapter() {
                @Override
                public void netConnectionStatus(ConnectionStatus status) {
                    heard.add(status.getCurrentStatus());
                }
            });
            // A refused login gives null instead of a connection.
            assertNull(ConnectionManager.getConnectionManager().getConnectionAndWait("127.0.0.1", port, "alice", "wrong"));
            // The pause lets late status callbacks arrive before the last one is checked.
            Thread.sleep(1000);
            // The refusal must be the final status heard, not overwritten by a later state.
            assertEquals("Authentication rejected", heard.get(heard.size() - 1));

            // Closes the client connection and then the server, so the child can exit cleanly.
            clientNetwork.disconnect(commID);
            serverNetwork.shutdownServers();
        }
    }
}
