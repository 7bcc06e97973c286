/*
 * Checks the Validation thread on workflows loaded from inline XML. Each test registers a listener
 * that gathers reported exceptions and completion events into lists. It then starts the validation
 * and joins it with a timeout before reading the lists. The shared workflow has A_1 and B_1
 * feeding each other in a loop, and C_1 with a required Level input that has no value.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.loaders.Loader;
import data.module.ModuleGroup;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import network.PLConnection;

import org.junit.Test;

import validation.exceptions.RequiredParameterMissingException;
import validation.exceptions.ServerNotFoundException;
import validation.exceptions.ValidationException;
import validation.exceptions.WorkflowCycleException;

/**
 * Validation finds a cycle in the connections, a required parameter without a value and a server
 * that cannot be connected to.
 */
public class ValidationTest {

    /**
     * Builds a module with one required File input In and one output Out; its name is the id's
     * first letter and its location a localhost path named after the id. extra goes before the
     * closing tag to add parameters.
     */
    private static String module(String id, String extra) {
        return "  <module id=\"" + id + "\" name=\"" + id.substring(0, 1) + "\" location=\"pipeline://localhost//bin/" + id + "\">\n"
            + "   <input id=\"" + id + ".In\" name=\"In\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></input>\n"
            + "   <output id=\"" + id + ".Out\" name=\"Out\" required=\"true\" order=\"1\"><format type=\"File\" cardinality=\"1\"/></output>\n"
            + extra
            + "  </module>\n";
    }

    /**
     * A_1.Out to B_1.In and B_1.Out to A_1.In form the cycle; A_1.Out also feeds C_1, whose
     * required Level input has no value.
     */
    private static final String PIPE =
        "<pipeline version=\"1.0\">\n"
        + " <moduleGroup id=\"wf_1\" name=\"wf\">\n"
        + module("A_1", "") + module("B_1", "")
        + module("C_1", "   <input id=\"C_1.Level\" name=\"Level\" required=\"true\" order=\"2\"><format type=\"Number\" cardinality=\"1\"/></input>\n")
        + "  <connections><connection source=\"A_1.Out\" sink=\"B_1.In\"/><connection source=\"B_1.Out\" sink=\"A_1.In\"/>"
        + "<connection source=\"A_1.Out\" sink=\"C_1.In\"/></connections>\n"
        + " </moduleGroup>\n"
        + "</pipeline>\n";

    /** Collects the exceptions and the completion events of a validation. */
    private static ValidationListener listener(final List<ValidationException> found, final List<ValidationEvent> events) {
        // Only the exception batches and completion events are recorded; the other callbacks are
        // ignored.
        return new ValidationListener() {
            public void validationStarted() {}
            public void validationModule(String moduleId) {}
            public void validationStatusMessage(String message) {}
            public void validationStatusMessage2(String message) {}
            public void validationExceptions(List<ValidationException> valExceptions) {
                found.addAll(valExceptions);
            }
            public void validationComplete(ValidationEvent event) {
                events.add(event);
            }
            public void validationCancel() {}
        };
    }

    @Test
    public void findsACycleAndAMissingRequiredParameter() throws Exception {
        ModuleGroup workflow = Loader.loadWorkflow(PIPE);
        final List<ValidationException> found = new LinkedList<ValidationException>();
        final List<ValidationEvent> events = new LinkedList<ValidationEvent>();
        Validation validation = new Validation(null, workflow, null, "test", null);
        validation.registerValidationListener(listener(found, events));
        validation.start();
        // The join has a timeout; if validation runs longer, the assertions see only what was
        // recorded so far.
        validation.join(10000);

        assertEquals(1, events.size());
        assertTrue(events.get(0).standaloneVal);
        // Exactly two exceptions are expected, the missing parameter first and the cycle second;
        // the cycle's path holds A_1 and B_1 in any order.
        assertEquals(2, found.size());
        WorkflowCycleException cycle = (WorkflowCycleException) found.get(1);
        assertEquals(new HashSet<String>(Arrays.asList("A_1", "B_1")), new HashSet<String>(cycle.getPath()));
        RequiredParameterMissingException missing = (RequiredParameterMissingException) found.get(0);
        assertEquals("C_1.Level", missing.getParameterID());
        assertEquals("C_1", missing.getModuleID());
        assertTrue(missing.isError());
    }

    @Test
    public void reportsAServerThatCannotBeReached() throws Exception {
        // a client: any host it names is a server to connect to
        System.setProperty("pipeline.interface", pipeline.Constants.cli);
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // connecting to it fails.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // Every module's location is pointed at that closed port on 127.0.0.1.
        ModuleGroup workflow = Loader.loadWorkflow(PIPE.replace("pipeline://localhost/", "pipeline://127.0.0.1:" + port + "/"));
        final List<ValidationException> found = new LinkedList<ValidationException>();
        Validation validation = new Validation(listener(found, new LinkedList<ValidationEvent>()), workflow, null, "test", null);
        validation.setConnections(new HashSet<PLConnection>(Arrays.asList(new PLConnection("127.0.0.1", port, "user", "pass", null))));
        validation.start();
        validation.join(30000);

        // The first exception reported must name the closed host and port and list all three
        // modules in workflow order.
        ServerNotFoundException notFound = (ServerNotFoundException) found.get(0);
        assertEquals("127.0.0.1:" + port, notFound.getServerPort());
        assertEquals(Arrays.asList("A_1", "B_1", "C_1"), notFound.getModuleIDList());
    }

    /**
     * A function condition in brackets, joined to another by &&, is a valid condition.
     */
    @Test
    public void acceptsAFunctionConditionInBrackets() throws Exception {
        // The condition is (a.exists()) && b.exists(), with && escaped as &amp;&amp; inside the
        // XML.
        ModuleGroup workflow = Loader.loadWorkflow("<pipeline version=\"1.0\">\n <moduleGroup id=\"wf_1\" name=\"wf\">\n"
            + "  <conditionalModule id=\"K_1\" name=\"K\"><sourceCode>(a.exists()) &amp;&amp; b.exists()</sourceCode>\n"
            + "   <input id=\"K_1.a\" name=\"a\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></input>\n"
            + "   <input id=\"K_1.b\" name=\"b\" order=\"1\"><format type=\"File\" cardinality=\"1\"/></input>\n"
            + "  </conditionalModule>\n </moduleGroup>\n</pipeline>\n");
        final List<ValidationException> found = new LinkedList<ValidationException>();
        final List<ValidationEvent> events = new LinkedList<ValidationEvent>();
        Validation validation = new Validation(listener(found, events), workflow, null, "test", null);
        validation.start();
        validation.join(10000);

        // Validation must complete once, and no exception may name K_1; exceptions about other
        // modules do not fail the test.
        assertEquals(1, events.size());
        for (ValidationException e : found) {
            assertFalse(e.getMessage(), "K_1".equals(e.getModuleID()));
        }
    }
}
