/*
 * Runs small workflows end to end through the server's ExecutionManager and checks the instance
 * records, stream files and processes they leave. startServer starts an HSQLDB server on a free
 * local port and points the preferences at it and at a temporary directory. It then constructs a
 * ServerManager before taking the ExecutionManager. All tests share that one manager, database and
 * directory, so each test uses its own prefix for module IDs and file names. A test builds a
 * ModuleGroup in memory, flattens and submits it, and polls SessionDAO until the session ends. It
 * then reads InstanceDAO records and the session's streams directory.
 */
package execution;

import data.Filetype;
import data.MetadataAction;
import data.PreferencesConstants;
import data.Variable;
import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.SessionRAM;
import execution.message.RestartModuleMessage;
import execution.status.ExecutionError;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.ws.Endpoint;

import org.hsqldb.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

import server.ServerManager;
import server.terminal.gui.panels.WorkflowPanel;

import translation.WorkflowFlattener;

import ui.gui.dialogs.NewWebServiceFromWSDL;

import util.ModuleUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs small workflows through the server's execution engine, with its records in an HSQLDB
 * server: a data source of two text files, "sort" on each, then "wc -l" on each sorted file.
 */
public class ExecutionManagerTest {

    private static String previousInterface;
    private static File work;
    private static ExecutionManager em;
    private static final Filetype TEXT = new Filetype("Text", "txt", "Text file");

    @BeforeClass
    public static void startServer() throws Exception {
        // One directory holds the database, the temp file location and every input file of the
        // tests.
        work = Files.createTempDirectory("exec-test").toFile();
        // The interface property is set before ServerManager is constructed. Its earlier value is
        // kept for restoreInterface.
        previousInterface = System.getProperty("pipeline.interface");
        System.setProperty("pipeline.interface", "server.ServerManager");
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so that
        // HSQLDB can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Server hsqldb = new Server();
        hsqldb.setLogWriter(null);
        hsqldb.setErrWriter(null);
        hsqldb.setSilent(true);
        hsqldb.setAddress("127.0.0.1");
        hsqldb.setPort(port);
        hsqldb.setDatabaseName(0, "pipeline");
        hsqldb.setDatabasePath(0, "file:" + new File(work, "db").getPath());
        hsqldb.start();

        Preferences prefs = Preferences.getPreferences();
        // Host, port and database name in this URL must match what the HSQLDB server was given
        // above.
        prefs.setPref(PreferencesConstants.KEY_PersistenceURL, "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/pipeline", false);
        prefs.setPref(PreferencesConstants.KEY_TempFileLocation, new File(work, "tmp").getPath() + File.separator, false);
        prefs.setPref(PreferencesConstants.KEY_Hostname, "127.0.0.1", false);
        // The ServerManager instance is not kept; the ExecutionManager is fetched only after it
        // has been constructed.
        new ServerManager(new String[0]);
        em = ExecutionManager.getExecutionManager();
    }

    /**
     * The database server is left running: the server's connection pool is made once per JVM and
     * later tests in this JVM go on using it.
     */
    @AfterClass
    public static void restoreInterface() {
        // Only a non-null earlier value is restored. When none was set before, the property stays
        // server.ServerManager.
        if (previousInterface != null) {
            System.setProperty("pipeline.interface", previousInterface);
        }
    }

    /**
     * Each argument becomes one line, so textFile(name, "zebra", "apple", "pear") gives a
     * three-line file for sort.
     */
    private static File textFile(String name, String... lines) throws Exception {
        File f = new File(work, name);
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return f;
    }

    /**
     * IDs follow module ID, dot, name, so sort's input under prefix L is LSort.Input. Every
     * parameter made here is enabled and typed as a Text file with extension txt.
     */
    private static ConcreteParameter param(Module m, String name, boolean input, String prefix, int order) {
        ConcreteParameter p = new ConcreteParameter();
        p.setName(name);
        p.setID(m.getID() + "." + name);
        p.setInput(input);
        p.setCLPrefix(prefix);
        p.setOrder(order);
        p.setEnabled(true);
        p.setFileTypes(new LinkedList<Filetype>(Arrays.asList(TEXT)));
        m.addParameter(p);
        return p;
    }

    /**
     * Each side lists the other, so the link is recorded on both the output and the input.
     */
    private static void connect(Parameter out, Parameter in) {
        out.addConnection(in);
        in.addConnection(out);
    }

    private static ConcreteModule program(ModuleGroup mg, String id, String executable) {
        ConcreteModule m = new ConcreteModule(mg);
        m.setID(id);
        m.setName(id);
        m.setExecLocation("pipeline://localhost/" + executable);
        mg.addModule(m);
        return m;
    }

    /**
     * Source (files) -> sort (input, -o output) -> wc (-l input).
     */
    private static ModuleGroup sortThenCount(String prefix, File... files) {
        // The source's values are the files' absolute paths as pipeline URIs. With two files, the
        // tests expect two instances each of sort and wc.
        ModuleGroup mg = new ModuleGroup(null);
        DataModule source = new DataModule(mg);
        source.setID(prefix + "Source");
        source.setSource(true);
        List<Variable> values = new LinkedList<Variable>();
        for (File f : files) {
            Variable v = new Variable(mg);
            v.setValue("pipeline://localhost/" + f.getAbsolutePath());
            values.add(v);
        }
        source.setValues(values);
        // The source output gets the same prefix-plus-.Output ID pattern that param gives the
        // other parameters.
        source.getParameter().setID(source.getID() + ".Output");
        source.getParameter().setEnabled(true);
        mg.addModule(source);

        ConcreteModule sort = program(mg, prefix + "Sort", "/usr/bin/sort");
        ConcreteParameter sortIn = param(sort, "Input", true, "", 1);
        // Sort's output is given no value. checkSortedAndCounted learns the sorted file's path
        // from what wc prints.
        ConcreteParameter sortOut = param(sort, "Output", false, "-o", 2);
        ConcreteModule wc = program(mg, prefix + "Count", "/usr/bin/wc");
        // wc gets its single input with the -l prefix.
        ConcreteParameter wcIn = param(wc, "Input", true, "-l", 1);
        connect(source.getParameter(), sortIn);
        connect(sortOut, wcIn);
        return mg;
    }

    private static String run(ModuleGroup mg) {
        // run passes an empty string as the last argument, where later tests pass the workflow's
        // XML.
        ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(mg, false);
        return em.submitWorkflow(graph, System.getProperty("user.name"), "test.pipe", "");
    }

    private static SessionRAM waitForEnd(String sessionId) throws Exception {
        // Polls every 200 ms for up to 60 s. A session counts as ended only when its completion
        // time is set and the manager no longer has a controller for it.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            SessionRAM s = SessionDAO.get(sessionId);
            if (s.getTime_completed() > 0 && em.getController(sessionId) == null) {
                return s;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("session " + sessionId + " did not end");
    }

    private static List<InstanceRAM> instances(String sessionId, String node) {
        // Asks InstanceDAO for the node's executable-module instances in the session.
        return InstanceDAO.getInstances(EntityRequest.create(sessionId, node, Module.TYPE_EXECUTABLE), true);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private void checkSortedAndCounted(String sessionId, String prefix) throws Exception {
        SessionRAM s = waitForEnd(sessionId);
        // Two input files give two instances per node, and each of them must reach status 3.
        for (String node : new String[]{prefix + "Sort", prefix + "Count"}) {
            List<InstanceRAM> list = instances(sessionId, node);
            assertEquals(node, 2, list.size());
            for (InstanceRAM i : list) {
                assertEquals(node + " #" + i.getNumber(), 3, i.getStatus());
            }
        }
        // each wc -l reads the file that sort wrote, sorted
        String counts = read(s.getBasepath() + "streams/" + prefix + "Count_1.out")
                + read(s.getBasepath() + "streams/" + prefix + "Count_2.out");
        // Each wc -l line is a padded count, a space and a path. The first file has three lines
        // and the second two, so the counts read 3 then 2.
        assertTrue(counts, counts.matches("(?s)\\s*3 \\S+\\n\\s*2 \\S+\\n"));
        // After trim, token 0 is the first count and token 1 is the first sorted file's path. That
        // file must hold apple, pear, zebra in order.
        String sortedFirst = counts.trim().split("\\s+")[1];
        assertEquals("apple\npear\nzebra\n", read(sortedFirst));
    }

    @Test
    public void runsSortThenCountOnLocalProcesses() throws Exception {
        String id = run(sortThenCount("L", textFile("l1.txt", "zebra", "apple", "pear"), textFile("l2.txt", "b", "a")));
        checkSortedAndCounted(id, "L");
    }

    @Test
    public void fileNamesWithSpacesReachTheCommandWhole() throws Exception {
        // The input paths contain a space. They must reach sort as single arguments for the same
        // checks to pass as in the L test.
        String id = run(sortThenCount("S", textFile("s 1.txt", "zebra", "apple", "pear"), textFile("s 2.txt", "b", "a")));
        checkSortedAndCounted(id, "S");
    }

    @Test
    public void runsSortThenCountOnTheGridPlugin() throws Exception {
        Preferences prefs = Preferences.getPreferences();
        // The grid plugin class and its JAR location are set for this test only and cleared in
        // finally, so later tests run without the plugin even after a failure.
        prefs.setPref(PreferencesConstants.KEY_GridPluginClass, "plgrid.LocalProcessGridPlugin", false);
        prefs.setPref(PreferencesConstants.KEY_GridPluginJARFiles, work.getPath(), false);
        try {
            String id = run(sortThenCount("G", textFile("g1.txt", "zebra", "apple", "pear"), textFile("g2.txt", "b", "a")));
            checkSortedAndCounted(id, "G");
            for (InstanceRAM i : instances(id, "GSort")) {
                // Each sort instance must have been given a non-empty job ID.
                assertFalse(((ConcreteInstanceRAM) i).getJobId().isEmpty());
            }
        } finally {
            prefs.setPref(PreferencesConstants.KEY_GridPluginClass, "", false);
            prefs.setPref(PreferencesConstants.KEY_GridPluginJARFiles, "", false);
        }
    }

    @Test
    public void metadataOutputIsGeneratedWithNoDataToExtract() throws Exception {
        // A single plain text file gives one sort instance and nothing to extract as metadata.
        ModuleGroup mg = sortThenCount("M", textFile("m1.txt", "b", "a"));
        ConcreteModule sort = (ConcreteModule) mg.getModules().get(1);
        // A third parameter, an output marked as metadata with an xml file type, is added. Sort
        // also gets a MODIFY action on //subject.
        ConcreteParameter metadata = param(sort, "Metadata", false, "", 3);
        metadata.setIsMetadata(true);
        metadata.setFileTypes(new LinkedList<Filetype>(Arrays.asList(new Filetype("Metadata", "xml", "Metadata file"))));
        sort.setMetadataActions(Arrays.asList(new MetadataAction(MetadataAction.Action.MODIFY, "//subject", null, null, null, "Specified", "s02", null)));
        String id = run(mg);
        SessionRAM s = waitForEnd(id);
        // the metadata actions ran for the instance and left their log
        assertTrue(new File(s.getBasepath() + "streams/MSort_1.meta").exists());
    }

    @Test
    public void failedCommandEndsInErrorWithItsError() throws Exception {
        // missing.txt is never written, so the first sort instance fails while the second one, on
        // f2.txt, still runs.
        File missing = new File(work, "missing.txt");
        String id = run(sortThenCount("F", missing, textFile("f2.txt", "b", "a")));
        waitForEnd(id);
        InstanceRAM failed = instances(id, "FSort").get(0);
        // The failed instance has status 4, while its sibling gets 3. Exactly one error is
        // recorded: its message holds the exit-code text and its stack trace names the missing
        // file.
        assertEquals(4, failed.getStatus());
        List<ExecutionError> errors = ((ConcreteInstanceRAM) failed).getErrors();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("exited with code"));
        assertTrue(errors.get(0).getStackTrace(), errors.get(0).getStackTrace().contains("missing.txt"));
        assertEquals(3, instances(id, "FSort").get(1).getStatus());
    }

    @Test
    public void stoppedSessionStopsItsProcesses() throws Exception {
        ModuleGroup mg = new ModuleGroup(null);
        ConcreteModule sleep = program(mg, "Sleep", "/bin/sleep");
        // Sleep's only input is the number 127, which also lets sleeping() pick out this test's
        // processes from any other sleep.
        ConcreteParameter seconds = param(sleep, "Seconds", true, "", 1);
        seconds.setParameterType(Parameter.TYPE_NUMBER);
        Variable v = new Variable(mg);
        v.setValue("127");
        seconds.setValue(v);
        String id = run(mg);

        long deadline = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for the process to start, before asserting there is exactly one.
        while (sleeping().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        List<ProcessHandle> running = sleeping();
        assertEquals(1, running.size());

        em.stopWorkflow(id);
        // Waits up to 10 s for the process to exit, so the next checks see it gone.
        running.get(0).onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(sleeping().isEmpty());
        // The stopped instance reads status 8, and the session gets a completion time.
        assertEquals(8, instances(id, "Sleep").get(0).getStatus());
        assertTrue(SessionDAO.get(id).getTime_completed() > 0);

        // a paused session is stopped as well
        String paused = run(mg);
        deadline = System.currentTimeMillis() + 30000;
        while (sleeping().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The session is paused once its sleep is running, and is later stopped from the paused
        // state.
        em.pauseWorkflow(paused);
        // the server terminal's Workflows tab, showing all workflows, shows it paused, with Resume
        WorkflowPanel panel = new WorkflowPanel(null);
        // runningOnlyCheckbox is private, so reflection unticks it to list every session. The row
        // whose column 17 holds the session ID supplies column 2's text and column 15's button
        // label.
        java.lang.reflect.Field box = WorkflowPanel.class.getDeclaredField("runningOnlyCheckbox");
        box.setAccessible(true);
        ((JCheckBox) box.get(panel)).setSelected(false);
        panel.update(SessionDAO.getSessions(false));
        String shown = null;
        for (int row = 0; row < panel.getWorkflowModel().getRowCount(); row++) {
            if (paused.equals(panel.getWorkflowModel().getValueAt(row, 17))) {
                shown = panel.getWorkflowModel().getValueAt(row, 2) + " " + ((JButton) panel.getWorkflowModel().getValueAt(row, 15)).getText();
            }
        }
        assertEquals("Paused Resume", shown);
        em.stopWorkflow(paused);
        assertEquals(8, instances(paused, "Sleep").get(0).getStatus());
        assertTrue(SessionDAO.get(paused).getTime_completed() > 0);

        // resumed, it keeps its start; paused again with no controller left (as after a server
        // restart), a stop still cancels its instances
        String resumed = em.submitWorkflow(WorkflowFlattener.flattenWorkflow(mg, false), System.getProperty("user.name"),
                "test.pipe", data.loaders.WorkflowWriter.toXML(mg));
        // This deadline is not reset again below, so the pause, resume and reset waits all share
        // these 30 s.
        deadline = System.currentTimeMillis() + 30000;
        while (sleeping().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        long started = SessionDAO.get(resumed).getTime_started();
        em.pauseWorkflow(resumed);
        // Waits for the paused sleep to exit before resuming, then for the resumed sleep to
        // appear.
        while (!sleeping().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        em.resumeWorkflowExecution(resumed, true);
        while (sleeping().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(sleeping().isEmpty());
        // Resuming must keep the session's original start time.
        assertEquals(started, SessionDAO.get(resumed).getTime_started());
        em.pauseWorkflow(resumed);
        // Removing the entry from the private pausedControllers map leaves a paused session with
        // no controller. stopWorkflow must still set its instance to status 8.
        java.lang.reflect.Field f = ExecutionManager.class.getDeclaredField("pausedControllers");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(em)).remove(resumed);
        em.stopWorkflow(resumed);
        assertEquals(8, instances(resumed, "Sleep").get(0).getStatus());

        // a session stopped with Reset has ended as well
        String reset = run(mg);
        while (sleeping().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // resetWorkflow must also give the session a completion time.
        em.resetWorkflow(reset);
        assertTrue(SessionDAO.get(reset).getTime_completed() > 0);
    }

    @Test
    public void moduleOfAFinishedSessionRestarts() throws Exception {
        ModuleGroup mg = sortThenCount("R", textFile("r1.txt", "b", "a"));
        String id = em.submitWorkflow(WorkflowFlattener.flattenWorkflow(mg, false), System.getProperty("user.name"),
                "test.pipe", data.loaders.WorkflowWriter.toXML(mg));
        // Waits for the first run to end, then records when RSort's instance started.
        long started = instances(waitForEnd(id).getId(), "RSort").get(0).getTime_started();
        // RSort is restarted inside the same session by a message, not a new submission. Its
        // instance must start later than before and end with status 3 again.
        em.executeMessage(new RestartModuleMessage("GUIManager", ExecutionManager.NAME, id, "RSort", "GUIManager"));
        waitForEnd(id);
        InstanceRAM again = instances(id, "RSort").get(0);
        assertTrue(again.getTime_started() > started);
        assertEquals(3, again.getStatus());
    }

    /** The service of the web-service test: it adds two numbers. */
    @WebService(targetNamespace = "http://example.org/add")
    public static class Adder {
        /**
         * The parameter names a and b become the input names that the test later matches to fill
         * in values.
         */
        public int add(@WebParam(name = "a") int a, @WebParam(name = "b") int b) {
            return a + b;
        }
    }

    @Test
    public void webServiceModuleFromAWSDLCallsTheService() throws Exception {
        int port;
        // The same free-port step as in startServer, this time for the JAX-WS endpoint.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Endpoint service = Endpoint.publish("http://127.0.0.1:" + port + "/add", new Adder());
        // New > Web Service...: the dialog reads the WSDL (Load) and makes the module (OK)
        WebServiceModule ws = new WebServiceModule(null);
        NewWebServiceFromWSDL dialog = new NewWebServiceFromWSDL(ws);
        Map<String, JButton> buttons = new HashMap<String, JButton>();
        // Component 0 of the content pane holds the URL field and the buttons. Every text field
        // gets the WSDL URL, and buttons are indexed by their label.
        for (Component c : ((Container) dialog.getContentPane().getComponent(0)).getComponents()) {
            if (c instanceof JTextField) {
                ((JTextField) c).setText("http://127.0.0.1:" + port + "/add?wsdl");
            } else if (c instanceof JButton) {
                buttons.put(((JButton) c).getText(), (JButton) c);
            }
        }
        // Both clicks run on the Swing event thread. OK is polled for up to 30 s until it becomes
        // enabled.
        SwingUtilities.invokeAndWait(() -> buttons.get("Load").doClick());
        long deadline = System.currentTimeMillis() + 30000;
        while (!buttons.get("OK").isEnabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> buttons.get("OK").doClick());
        ModuleGroup mg = new ModuleGroup(null);
        mg.addModule(ws);
        // After idWorkflow assigns IDs, the return output's ID is add_1.return.
        ModuleUtils.idWorkflow(mg);
        assertEquals("add_1.return", ws.getOutputs().get(0).getID());
        for (Parameter p : ws.getInputs()) {
            Variable v = new Variable(mg);
            // a = 2 and b = 3, so the service returns 5, which the stream file must show inside
            // return tags.
            v.setValue(p.getName().equals("a") ? "2" : "3");
            p.setValue(v);
        }

        String id = run(mg);
        SessionRAM s = waitForEnd(id);
        EntityRequest add = EntityRequest.create(id, "add_1", Module.TYPE_WEBSERVICE);
        assertEquals(3, InstanceDAO.getInstances(add, false).get(0).getStatus());
        assertTrue(read(s.getBasepath() + "streams/add_1_1.out").contains("<return>5</return>"));

        // an unreachable service ends the module in an error
        service.stop();
        // After service.stop, the same workflow runs again and the web-service instance must end
        // in status 4.
        id = run(mg);
        waitForEnd(id);
        add = EntityRequest.create(id, "add_1", Module.TYPE_WEBSERVICE);
        assertEquals(4, InstanceDAO.getInstances(add, false).get(0).getStatus());
    }

    private static List<ProcessHandle> sleeping() {
        List<ProcessHandle> ret = new LinkedList<ProcessHandle>();
        // Only live descendants of this JVM count, and only those whose command ends in sleep and
        // whose command line holds 127.
        ProcessHandle.current().descendants().filter(p -> p.isAlive()
                && p.info().command().orElse("").endsWith("sleep")
                && p.info().commandLine().orElse("").contains("127")).forEach(ret::add);
        return ret;
    }
}
