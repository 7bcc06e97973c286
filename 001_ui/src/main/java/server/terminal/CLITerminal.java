/*
 * Runs an interactive console that reads commands from standard input on its own thread and sends
 * them through a ServerTerminalManager, while the network layer calls back into this object with
 * connection status changes and command results. Each request that expects an answer blocks the
 * input thread on a semaphore, and the matching callback releases it, so the prompt returns only
 * after the reply is printed or the connection drops. The communicator identifier is set on a
 * "Connected" status and cleared on "Not Connected". It is the shared state that decides which
 * commands do anything and how the prompt and help look.
 */
package server.terminal;

import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import network.NetworkAdapter;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;

public class CLITerminal extends NetworkAdapter implements Runnable, TerminalInterface {

    /**
     * Bytes per megabyte, used to turn the byte counts of a memory report into whole megabytes:
     * 1024 * 1024 = 1048576.
     */
    public static final double megaByte = 1024 * 1024;
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMMMMdd_HH'h'mm'm'ss's'SSS'ms'");
    private String communicatorID = null;
    private final ServerTerminalManager serverTerminal;
    /**
     * Starts with no permits, so a connect attempt blocks until netConnectionStatus reports
     * success or a recognized failure; fairness hands permits to waiting threads in arrival order.
     */
    private Semaphore connectionSemaphore = new Semaphore(0, true);
    /**
     * Created anew for each disconnect and released when the "Not Connected" status arrives; it is
     * null until the first disconnect.
     */
    private Semaphore disconnectSemaphore = null;
    /**
     * Acquired by commands that wait for a server reply; each display callback releases one permit
     * so the waiting prompt can return.
     */
    private Semaphore commandSemaphore = new Semaphore(0, true);
    /**
     * Command words typed at the prompt; run matches them exactly and case-sensitively, and
     * displayHelp lists them.
     */
    private static final String GARBAGE_COLLECTION = "gc";
    private static final String MEMORY_USAGE = "mem";
    private static final String THREAD_COUNT = "thread";
    private static final String CONNECTION_LIST = "con";
    private static final String BREAK_CONNECTION = "break";
    private static final String ACTIVE_WORKFLOW_LIST = "active";
    private static final String STOP_WORKFLOW = "stop";
    private static final String DISCONNECT_TERMINAL = "disconnect";
    private static final String CONNECT_TERMINAL = "connect";
    private static final String HELP = "help";
    private static final String EXIT = "exit";

    public CLITerminal(ServerTerminalManager serverTerminal) {
        this.serverTerminal = serverTerminal;
        // The input loop starts here, so the prompt appears as soon as the terminal is built;
        // serverTerminal is assigned first so the loop never sees it unset.
        Thread selfThread = new Thread(this);
        selfThread.start();
    }

    public boolean isConnected() {
        // The terminal counts as connected exactly while a communicator identifier is held;
        // netConnectionStatus sets and clears it.
        return communicatorID != null;
    }

    /**
     * Synchronized so that callers on different threads each write and flush a whole message
     * before another one begins.
     */
    protected synchronized void print(String text) {
        System.out.print(text);
        System.out.flush();
    }

    protected void disconnect() {
        if (isConnected()) {
            // A fresh zero-permit semaphore for each call makes the acquire below wait for the
            // "Not Connected" status that belongs to this disconnect.
            disconnectSemaphore = new Semaphore(0, true);
            try {
                print("Disconnecting from " + communicatorID + "\n");
                serverTerminal.disconnectFrom(communicatorID, this);
                disconnectSemaphore.acquire();
                print("\n");
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                disconnectSemaphore = null;
            }
        }
    }

    protected void connectToServer() {
        if (isConnected()) {
            // Only one connection is kept: an existing one is closed, and its close waited out,
            // before the user is asked for a new server.
            disconnect();
        }
        
        print("Server Address: ");
        String address = readLine();
        
        print("Port: ");
        String port = readLine();
        Integer portNumber = null;
        try{
            // parseInt throws on non-numeric text, and the range check rejects values outside 0 to
            // 65535 (2^16 - 1). So "8080" passes, while "70000" or "abc" prints the error and
            // abandons the connect.
            portNumber = Integer.parseInt(port);
            if (portNumber == null || 
                    0 > portNumber || 
                    portNumber > (Math.pow(2, 16) -1))
            throw new NumberFormatException();
        } catch(NumberFormatException ex){
            print(port + " is not a valid port number. Please use a number (0 - 65535)\n");
            return;
        }
        
        
        print("Username: ");
        String userName = readLine();
        // The password goes through the masking reader, so typed characters are overwritten on the
        // console instead of staying visible.
        String password = PasswordField.readPassword("Password: ");
        
        serverTerminal.connectTo(address, portNumber, userName, password, this);
        
        try {
            // Blocks until netConnectionStatus releases a permit, either on success or on one of
            // the failure statuses it lists.
            connectionSemaphore.acquire();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        print("\n");
    }

    @Override
    public void run() {
        // This is for command 
        String userInput = null;
        // Each pass prints the prompt, reads one line and runs one command, until end of input or
        // exit stops the process.
        while (true) {

            // THIS will display the current connection.
            displayPrompt();

            // Read the next command
            userInput = readLine();

            // A single "c" connects with built-in server and user settings and asks only for the
            // password. Unlike connectToServer, it does not close an existing connection first,
            // but it waits for the outcome the same way.
            if ("c".equals(userInput)) {

                // Shortcut that connects to a fixed server and user
                String password = PasswordField.readPassword("Password: ");

                serverTerminal.connectTo("pipeline-server.example", 9876, "demo-user", password, this);
                try {
                    connectionSemaphore.acquire();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                print("\n");

            } else if (userInput == null || userInput.equals(EXIT)) {
                // A null line means standard input ended or failed, so the JVM is stopped just as
                // it is for exit.
                System.exit(0);
            } else if (userInput.equals(CONNECT_TERMINAL)) {                
                connectToServer();
                
            } else if (userInput.equals(DISCONNECT_TERMINAL)) {
                disconnect();
            } else if (userInput.equals(GARBAGE_COLLECTION)) {
                garbageCollection();
            } else if (userInput.equals(MEMORY_USAGE)) {
                memoryUsage();
            } else if (userInput.equals(THREAD_COUNT)) {
                threadUsage();
            } else if (userInput.equals(CONNECTION_LIST)) {
                listConnections();
            } else if (userInput.equals(HELP)) {
                displayHelp();
            } else if (userInput.equals(BREAK_CONNECTION)) {
                breakConnection();
            } else if (userInput.equals(ACTIVE_WORKFLOW_LIST)) {
                activeInstances();
            } else if (userInput.equals(STOP_WORKFLOW)) {
                stopWorkflow();
            } else {
                print("Invalid Command\n");
            }
        }
    }

    protected String readLine() {
        try {
            // An IOException is printed and turned into null, which run treats like end of input
            // and exits on.
            return PasswordField.readLineUnbuffered();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected void memoryUsage() {
        if (isConnected()) {
            // Asks for the memory report and waits until displayMemoryFootprint prints it or the
            // connection drops; nothing is sent while not connected.
            serverTerminal.getMemoryFootprint(communicatorID);

            try {
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void threadUsage() {
        if (isConnected()) {
            // Waits until displayThreadUsage prints the counts or the connection drops.
            serverTerminal.getThreadUsage(communicatorID);

            try {
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void garbageCollection() {
        if (isConnected()) {
            // Garbage collection has no printed reply, so no permit is awaited.
            serverTerminal.gc(communicatorID);
        }
    }

    protected void displayHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("Commands\n");
        // Server commands are listed only while connected; connect, help and exit always appear.
        if (isConnected()) {
            sb.append("\t").append(GARBAGE_COLLECTION).append(" -> run garbage collection\n");
            sb.append("\t").append(MEMORY_USAGE).append(" -> display memory usage\n");
            sb.append("\t").append(THREAD_COUNT).append(" -> display thread count\n");
            sb.append("\t").append(CONNECTION_LIST).append(" -> display the current connections\n");
            sb.append("\t").append(BREAK_CONNECTION).append(" -> breaks a connection to the server\n");
            sb.append("\t").append(ACTIVE_WORKFLOW_LIST).append(" -> display the active workflows\n");
            sb.append("\t").append(STOP_WORKFLOW).append(" -> stops an active workflow\n");
            sb.append("\t").append("-\n");
            sb.append("\t").append(DISCONNECT_TERMINAL).append("\n");
        }
        sb.append("\t").append(CONNECT_TERMINAL).append("\n");
        sb.append("\t").append(HELP).append("\n");
        sb.append("\t").append(EXIT).append("\n");
        sb.append("\n");

        print(sb.toString());
    }

    protected void displayPrompt() {
        StringBuilder sb = new StringBuilder();
        if (isConnected()) {
            // The prompt is the held identifier followed by " -> ", or "NOT CONNECTED -> " when
            // there is none.
            sb.append(communicatorID);
        } else {
            sb.append("NOT CONNECTED");
        }
        sb.append(" -> ");
        print(sb.toString());
    }

    /**
     * This will get the status of the connection.
     *
     * @param status the current status of the connection.
     */
    @Override
    public void netConnectionStatus(ConnectionStatus status) {
        String currentStatus = status.getCurrentStatus();

        StringBuilder sb = new StringBuilder();
        // Prints one line in the form user@address:port -> status for every status change,
        // whatever the status.
        sb.append(status.getUsername());
        sb.append("@");
        sb.append(status.getAddress());
        sb.append(":");
        sb.append(status.getPort());
        sb.append(" -> ");

        sb.append(currentStatus);
        sb.append("\n");
        print(sb.toString());

        if (currentStatus.equals("Connected")) {
            // The new identifier is stored before the connect wait is released, so the next prompt
            // already shows it.
            communicatorID = status.getCommunicatorID();
            connectionSemaphore.release();
        } else if (currentStatus.equals("Not Connected")) {
            // Clearing the identifier disables every server command. The disconnect wait is
            // released if one was ever set up.
            communicatorID = null;
            if (disconnectSemaphore != null) {
                disconnectSemaphore.release();
            }
            // A command dropped with the connection gets no reply: its wait ends here.
            if (commandSemaphore.hasQueuedThreads()) {
                commandSemaphore.release();
            }
        } else if (currentStatus.equals("Authentication failed")
                || currentStatus.equals("Authentication rejected")
                || currentStatus.equals("Handshake failed")
                || currentStatus.equals("Incompatible versions")
                || currentStatus.equals("Server not found")
                || currentStatus.equals("Bad hostname")) {
            // These failure statuses end a connect wait without setting an identifier, so the
            // terminal stays not connected. Any other status only prints its line.
            connectionSemaphore.release();
        }

    }

    /**
     * Connection state here comes from communicatorID alone, so this callback keeps nothing.
     */
    @Override
    public void setConnected(boolean b) {
    }

    @Override
    public void getWorkflowXMLCallback(String sessionKey, String xml, String filename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This is the memory usage of the server.
     *
     * @param smu
     */
    @Override
    public void displayMemoryFootprint(ServerMemoryUsage smu) {
        Double usedDouble = Double.longBitsToDouble(smu.used);
        Double committedDouble = Double.longBitsToDouble(smu.committed);
        Double maxDouble = Double.longBitsToDouble(smu.max);
        
        Double percentage = null;

        StringBuilder sb = new StringBuilder();
        sb.append("Init:\t\t");
        // Each byte count is divided by 1048576 and cut down by intValue, so 268435456 bytes
        // prints as 256MB and 1.5 MB prints as 1MB.
        Double initMB = smu.init/megaByte;
        sb.append(initMB.intValue());
        sb.append("MB\n");
        
        sb.append("Used:\t\t");
        Double usedMB = smu.used/megaByte;
        sb.append(usedMB.intValue());
        sb.append("MB\t\t");
        percentage = usedDouble / committedDouble * 100;
        sb.append(percentage.intValue());
        sb.append("% of commited\t\t");
        percentage = usedDouble / maxDouble * 100;
        sb.append(percentage.intValue());
        sb.append("% of the max\n");
        
        sb.append("Commited:\t");
        Double committedMB = smu.committed/megaByte;
        sb.append(committedMB.intValue());
        sb.append("MB\t\t");
        percentage = committedDouble / maxDouble * 100;
        sb.append(percentage.intValue());
        sb.append("% of the max\n");
        
        sb.append("Max:\t\t");
        Double maxMB = smu.max/megaByte;
        sb.append(maxMB.intValue());
        sb.append("MB\n");
        
        sb.append("\n");

        print(sb.toString());
        // Releasing after printing lets the waiting memoryUsage call return to the prompt.
        commandSemaphore.release();
    }

    @Override
    public void displayThreadUsage(Integer threadCount, Integer threadPeak) {
        StringBuilder sb = new StringBuilder();
        sb.append("Current Thread Count:\t");
        sb.append(threadCount);
        sb.append("\n");

        sb.append("Peak Thread Count:\t");
        sb.append(threadPeak);
        sb.append("\n");

        sb.append("\n");

        print(sb.toString());
        // Releases the permit that threadUsage waits on, after the counts are printed.
        commandSemaphore.release();
    }

    /**
     * This will display all of the log messages that was received from the
     * server. This is not live time update.
     *
     * @param logs are the logs that need to be displayed.
     */
    @Override
    public void displayServerLogs(List<String> logs) {
        StringBuilder sb = new StringBuilder();
        sb.append("======== Logs received from server ========");
        for (String log : logs) {
            sb.append(log);
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());

        // Releases one command permit after printing, like the other display callbacks.
        commandSemaphore.release();
    }

    @Override
    public void displayServerPreferences(Map<String, String> prefs, String versionToken) {
    }

    protected void listConnections() {
        if (isConnected()) {
            // Waits until displayConnectionList prints the list or the connection drops.
            serverTerminal.getConnectionList(communicatorID);
            try {
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void displayConnectionList(List<CommunicatorInfo> connections) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID\tUsername\tDNS Name(IP)\tPort\n");
        sb.append("==\t========\t============\t====\n");
        // One tab-separated row per connection, with the remote name followed by its IP in
        // parentheses.
        for (CommunicatorInfo ci : connections) {
            sb.append(ci.getId());
            sb.append("\t");
            sb.append(ci.getUsername());
            sb.append("\t");
            sb.append(ci.getRemoteName());
            sb.append("(");
            sb.append(ci.getRemoteIP());
            sb.append(")\t");
            sb.append(ci.getRemotePort());
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void displayUserUsage(List<UserUsageItem> uuil) {
        StringBuilder sb = new StringBuilder();
        sb.append("Username\tSessionID\tNodeName\tInstance\n");
        sb.append("========\t=========\t=========\t=======\n");
        // One tab-separated row per usage item: username, session, node and instance.
        for (UserUsageItem ci : uuil) {
            sb.append(ci.username);
            sb.append("\t");
            sb.append(ci.sessionId);
            sb.append("\t");
            sb.append(ci.nodeName);
            sb.append("\t");
            sb.append(ci.instance);
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void displayJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs) {
        StringBuilder sb = new StringBuilder();

        // The union of the three sources gives one row per distinct job ID, so a job reported by
        // several sources appears once; rows follow HashSet order.
        Set<String> allJobs = new HashSet<>();
        allJobs.addAll(pluginJobs);
        allJobs.addAll(gridManagerJobs);
        allJobs.addAll(dbJobs);

        sb.append("============= Job Report ===========");
        sb.append("JobID\t\t\tInDB\tInGM\tInPlugin\n");
        for (String jobId : allJobs) {
            boolean inDB = dbJobs.contains(jobId);
            boolean inGM = gridManagerJobs.contains(jobId);
            boolean inPlugin = pluginJobs.contains(jobId);

            // A job known to all three sources gets dashes instead of flags. Any other job gets
            // yes or no in DB, GM, plugin order; a job only in the database and the plugin prints
            // yes, no, yes.
            if (inDB && inGM && inPlugin) {
                sb.append(jobId).append(" -----------\n");
            } else {
                sb.append(jobId).append("\t\t");
                if (inDB) {
                    sb.append("yes");
                } else {
                    sb.append("no");
                }
                sb.append("\t");
                if (inGM) {
                    sb.append("yes");
                } else {
                    sb.append("no");
                }
                sb.append("\t");
                if (inPlugin) {
                    sb.append("yes");
                } else {
                    sb.append("no");
                }
                sb.append("\n");
            }
        }

        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    protected void breakConnection() {
        if (isConnected()) {
            print("Connection ID: ");
            String breakID = readLine();
            // The typed identifier is sent as it was entered, and no reply is awaited.
            serverTerminal.breakConnection(communicatorID, breakID);
        }
    }

    @Override
    public void displaySessions(List<SessionRAM> sessions) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID\tUsername\tFile Name\tStart Time\n");
        sb.append("==\t========\t=========\t==========\n");
        for (SessionRAM session : sessions) {
            sb.append(session.getId());
            sb.append("\t");
            sb.append(session.getUsername());
            sb.append("\t");
            sb.append(session.getFilename());
            sb.append("\t");
            // The start time is read as milliseconds since the epoch and formatted with the shared
            // pattern declared above.
            sb.append(simpleDateFormat.format(new Date(session.getTime_started())));
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    protected void activeInstances() {
        if (isConnected()) {
            // Waits for a reply callback to release the command permit, or for the connection to
            // drop.
            serverTerminal.getActiveInstances(communicatorID, false);
            try {
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void stopWorkflow(){
        if (isConnected()) {
            print("Connection ID: ");
            String stopID = readLine();
            // Sends the typed identifier without waiting for a reply.
            serverTerminal.stopWorkflow(communicatorID, stopID);
        }
    }
}
