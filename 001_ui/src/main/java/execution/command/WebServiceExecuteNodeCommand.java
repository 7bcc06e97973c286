/*
 * Invokes a web service operation once for each instance of an executable node, from a chosen
 * starting instance (or 1) up to the node's dynamic cardinality, and reports running, complete and
 * error events to the listener. The constructor checks its arguments and prepares the streams
 * directory. execute() first initializes the web service if needed. It then builds, for each
 * instance, a map of input parameter names to argument strings taken from that instance's
 * command-line process, and passes it to the service's invoke along with the module's selected
 * interface, operation and output preferences. stopSubmitting() lets another thread end the loop
 * before the next instance.
 */
package execution.command;

import data.module.WebServiceModule;
import data.parameter.Parameter;

import execution.SchedulerCommand;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionRunningEvent;
import execution.node.ExecutableNode;
import execution.util.ExecutionUtil;
import execution.webservice.WebServiceEngine;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import translation.ParameterArgument;
import translation.matrix.ParameterArgumentMatrix;

import web.webservices.WebServiceUI;

public class WebServiceExecuteNodeCommand extends SchedulerCommand {
    private ExecutableNode execNode;
    private ExecutionListener executionListener;
    /**
     * Volatile so that a false written by stopSubmitting on another thread is seen by the loop in
     * execute.
     */
    private volatile boolean continueSubmitting;
    private WebServiceEngine gridEngine;
    private String streamPathSuffix;
    /**
     * A positive value sets the first instance to run; the loop still continues through every
     * later instance up to the cardinality.
     */
    private int instance;

    public WebServiceExecuteNodeCommand(final ExecutableNode node,
            final WebServiceEngine engine,
            final ExecutionListener executionListener, final int instance) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        if (engine == null) {
            throw new IllegalArgumentException();
        }
        if (executionListener == null) {
            throw new IllegalArgumentException();
        }
        this.instance = instance;
        continueSubmitting = true;
        execNode = node;
        this.gridEngine = engine;
        this.executionListener = executionListener;
        // make sure the directory for the output streams exists
        String streamsDir = node.getBasePath() + "streams";
        ExecutionUtil.createStreamsDir(streamsDir, node.getUsername());
        // For example, base path "/tmp/wf/" and name "Align" give "/tmp/wf/streams/Align_", to
        // which execute appends the instance number and ".out".
        streamPathSuffix = streamsDir + File.separator + node.getName() + "_";
    }

    @Override
    public void execute() {
        // Read once, before the loop, so the number of instances is fixed for this run.
        int cardinality = execNode.getDynamicCardinality();

        int i = 1;
        if (instance > 0) {
            i = instance;
        }

        // Both casts require the node's module to be a WebServiceModule holding a WebServiceUI;
        // any other type throws ClassCastException before any event is sent.
        WebServiceModule module = (WebServiceModule) execNode.getModule();
        WebServiceUI webService = (WebServiceUI) module.getWebService();
        // If init fails, one error event without an instance number is sent and no instance is
        // invoked.
        if (!(webService.isInitialized())) {
            // then attempt to initialize it.
            if (!webService.init()) {
                // If the Web Service could not be initialized, report the
                // error and stop.
                ExecutionErrorEvent evt = new ExecutionErrorEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId());
                evt.setError("Failed to parse WSDL document "
                        + webService.getWsdlLocation());
                executionListener.executionError(evt);
                return;
            }
        }
        /*
         * Loop over all of the instances of this job (depending on
         * cardinality).
         */
        while (true) {
            try {
                // Checked at the start of each pass, so a stop request skips the remaining
                // instances but does not interrupt an invoke already in progress.
                if (i > cardinality || !continueSubmitting) {
                    break;
                }
                ExecutionRunningEvent event = new ExecutionRunningEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId(), i, "");
                executionListener.executionRunning(event);
                // For each of the web service parameters, need to come up with
                // a list of associated inputs, which should then be linked to
                // the inputParameters
                Map<String, List<String>> inputs = new HashMap<String, List<String>>();
                {
                    for (Parameter p : execNode.getParameters()) {
                        // For both web services and web service operations, we
                        // want to find all the input parameters and nodes.
                        if (p.isInput()) {
                            List<String> pInputs = new LinkedList<String>();
                            // Instances count from 1 while command-line processes are indexed from
                            // 0, so instance 3 uses process 2.
                            ParameterArgumentMatrix paMatrix = execNode.getCLProcess(i - 1)
                                    .getParameterArgumentMatrix();
                            List<ParameterArgument> args = paMatrix.getArguments(p.getID());
                            // parameters without arguments are skipped
                            if (args != null) {
                                for (ParameterArgument pa : args) {
                                    pInputs.add(pa.getString());
                                }
                                // The map is keyed by parameter name, so if two input parameters
                                // share a name, the later one replaces the earlier one's
                                // arguments.
                                inputs.put(p.getName(), pInputs);
                            }
                        }
                    }
                }

                // call the web service/operation
                boolean success = false;
                try {
                    // The boolean result becomes the exit code of the complete event: true gives 0
                    // and false gives 1.
                    success = webService.invoke(
                            module.getSelectedInterface(),
                            module.getSelectedOperation(), inputs,
                            module.getOutputPreferencesMap(), streamPathSuffix
                                    + i + ".out");
                } catch (Exception ex) {
                    ExecutionErrorEvent evt = new ExecutionErrorEvent(
                            execNode.getName(), execNode.getNodeType(),
                            execNode.getSessionId());
                    // notify the scheduler listener
                    evt.setInstance(i);
                    evt.setError(ex.getCause() != null ? ex.getCause() : ex);
                    ex.printStackTrace();
                    executionListener.executionError(evt);
                    // This continue still runs the outer finally, so i advances and the failed
                    // instance is not retried.
                    continue;
                }
                ExecutionCompleteEvent evt = new ExecutionCompleteEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId(), i, (success ? 0 : 1));
                executionListener.executionComplete(evt);
            } catch (Exception ex) {
                // Unlike the inner catch, this handler has no continue, so control falls through
                // to the finally and the loop moves on to the next instance.
                ex.printStackTrace();
                ExecutionErrorEvent evt = new ExecutionErrorEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId());
                evt.setInstance(i);
                evt.setError(ex.getCause() != null ? ex.getCause() : ex);
                executionListener.executionError(evt);
            } finally {
                // The only place i advances; every path through the loop body, including both
                // error paths, passes through here.
                i++;
            }
        }
    }

    /**
     * Only stops instances that have not started yet.
     */
    public void stopSubmitting() {
        continueSubmitting = false;
    }
}
