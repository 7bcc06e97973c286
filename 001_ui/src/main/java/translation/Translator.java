/*
 * Prepares an execution graph for running by building the input and output ParameterArgument lists
 * of its nodes, the per-instance process commands, the outcomes of conditional modules and the
 * PostProcessingNodes that take bound output values. translate(ExecutionGraph) works in three
 * passes. It first finds cardinalities for non-data nodes, then builds arguments through
 * translate1 for those nodes and for data modules that need staging, and finally links source data
 * modules to sink data modules. translate(ExecutableNode) later runs translate2 on one node: it
 * expands list files, completes outputs and metadata links, builds processes and records instance
 * dependencies. State is shared through the ExecutableNode's argument lists, keyed by parameter
 * ID, and through the graph's nodes, edges and connection mappings.
 */
package translation;

import data.Filetype;
import data.Transformation;
import data.URL;
import data.Variable;
import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.dao.DependencyDAO;
import entity.dao.InstanceDAO;
import entity.ram.ConditionalInstanceRAM;

import execution.ExecutionGraph;
import execution.ExecutionManager;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionTranslatedEvent;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.PostProcessingNode;
import execution.util.NodeInstance;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import programming.Parser;
import programming.conditions.Condition;

import translation.matrix.ParameterArgumentMatrix;
import translation.matrix.ParameterArgumentMatrixGenerator;
import translation.matrix.ProcessMatrixGenerator;

import util.ListReader;
import util.NativeCalls;
import util.StudyModuleUtils;

import validation.TypeCheck;

/**
 * Translates an ExecutionGraph into an ExecutionGraph which is suitable to be run.
 */
public class Translator {

    /**
     * Translates all ExecutableNode's in an ExecutionGraph.
     * 
     * @param executionGraph ExecutionGraph to translate
     * @throws UnableToTranslateException 
     */
    public void translate(ExecutionGraph executionGraph) throws UnableToTranslateException {
        // Any exception in the three passes, including runtime ones such as casts or null lookups,
        // is logged, set as the cause of an UnableToTranslateException, printed and rethrown.
        try {

            // The nodes come back in breadth-first order. The cast below requires every node to be
            // an ExecutableNode; a ClassCastException is wrapped by the catch block.
            List<ExecutionNode> allNodes = executionGraph.breadthFirstSort();
            // Collects the nodes whose module is none of the four executable kinds. Data modules
            // are among them, and the source-to-sink pass later looks them up by name here.
            List<ExecutionNode> dataNodes = new LinkedList<ExecutionNode>();

            // first round over nodes to determine cardinalities
            // data nodes are queued for after non-data module translation
            for (ExecutionNode node : allNodes) {
                ExecutableNode executableNode = (ExecutableNode) node;

                Module m = executableNode.getModule();
                if (m instanceof ConcreteModule ||
                        m instanceof ViewerModule ||
                        m instanceof ConditionalModule ||
                        m instanceof WebServiceModule) {
                    // Cardinality must be known before translate1, because generateOutputArguments
                    // and generateTempNames size their lists as node cardinality times parameter
                    // cardinality.
                    CardinalityFinder.findNodeCardinality(executableNode);
                } else {
                    // This list keeps every module kind not matched above, not only DataModule, so
                    // the sink search later also checks the module type.
                    dataNodes.add(node);
                }
            }

            // translate all non-data nodes and data nodes that need staging
            
            allNodes = executionGraph.breadthFirstSort();
            // Unlike the first pass, this one checks the node type and reports any non-executable
            // node on standard error instead of failing on the cast.
            for (ExecutionNode eNode : allNodes) {
                if(!(eNode instanceof ExecutableNode)) {
                    System.err.println("You skipped an ExecutionNode in Translator::translate");
                    System.err.println(eNode);
                    continue;
                }
                ExecutableNode executableNode = (ExecutableNode) eNode;
                Module m = executableNode.getModule();
                // Set only for the four executable module kinds, or for a data module whose
                // needsStaging() is true.
                boolean doTranslate = false;

                if (m instanceof ConcreteModule ||
                        m instanceof ViewerModule ||
                        m instanceof ConditionalModule ||
                        m instanceof WebServiceModule) {
                    doTranslate = true;
                } else if (m instanceof DataModule) {

                    DataModule dm = (DataModule) m;

                    // A data module is translated here only when it needs staging. Other data
                    // modules get their arguments through translateSourceToSinks or through the
                    // PostProcessingNodes that translateOutput attaches to their feeding
                    // parameters.
                    if (dm.needsStaging()) {
                        doTranslate = true;
                    }
                }

                if (doTranslate) {
                    // translate1 fills the node's input arguments and runs translateOutput for
                    // each output parameter, which can add PostProcessingNodes, edges and
                    // connection mappings to the graph.
                    this.translate1(executableNode);
                }
            }

            // Find data module pairs that go source -> sink
            // and collect the sinks of each source

            Map<DataModule, List<DataModule>> sourceToSinks = new HashMap<DataModule, List<DataModule>>();
            for (ExecutionNode en : dataNodes) {
                ExecutableNode dataNode = (ExecutableNode) en;
                Module m = dataNode.getModule();
                if (m instanceof DataModule) {
                    DataModule dm = (DataModule) m;
                    // Only source data modules with a parameter connected directly to another data
                    // module are collected. A sink is listed once, however many connections lead
                    // to it.
                    if (dm.isSource()) {
                        for (Parameter p : dm.getParameters()) {
                            for (Parameter c : p.getConnections()) {
                                Module cm = c.getModule(); // DataModule, WebServModule, ConcreteModule
                                if (cm instanceof DataModule) {
                                    // On every matching connection the sink list is fetched,
                                    // created when absent and put back, so the first connection
                                    // registers the source. For example, source A with two
                                    // parameters both connected to data module B gives the single
                                    // entry A -> [B].
                                    List<DataModule> sinks = sourceToSinks.get(dm);
                                    if (sinks == null) {
                                        sinks = new LinkedList<DataModule>();
                                    }
                                    if (!sinks.contains((DataModule) cm)) {
                                        sinks.add((DataModule) cm);
                                    }
                                    sourceToSinks.put(dm, sinks);
                                }
                            }
                        }
                    }
                }
            }

            // When no source feeds a data module directly, no extra work is needed and the graph
            // stays as the first two passes left it.
            if (!sourceToSinks.isEmpty()) {
                // for every source
                // for every sink
                // translate source <-- to --> sink
                this.translateSourceToSinks(executionGraph, sourceToSinks, dataNodes);
            } // end if(! sourceToSinks.isEmpty());
        } catch (Exception ex) {
            // The warning keeps the full cause in the log before the caught exception is replaced
            // by the checked translation exception.
            TranslationConstants.logger.log(Level.WARNING,
                    "UnableToTranslateException was caused by this exception.", ex);
            UnableToTranslateException uttex = new UnableToTranslateException();
            uttex.initCause(ex);
            uttex.printStackTrace();
            throw uttex;
        }
    }

    /*
     * Translates an ExecutableNode into an executable command.
     * @param executableNode The ExecutableNode to translate.
     * @exception UnableToTranslateException 
     */
    public void translate(ExecutableNode executableNode) throws UnableToTranslateException {
        // Wraps any exception from translate2 the same way as the graph version, but without
        // printing the stack trace.
        try {
            this.translate2(executableNode);
        } catch (Exception ex) {
            TranslationConstants.logger.log(Level.WARNING,
                    "UnableToTranslateException was caused by this exception.", ex);
            UnableToTranslateException uttex = new UnableToTranslateException();
            uttex.initCause(ex);
            throw uttex;
        }
    }

    /**
     * Translates the input parameters without a transformation base and all
     * output parameters of the node.
     */
    private void translate1(ExecutableNode executableNode) throws UnableToTranslateException, IOException {

        // Input parameters with a blank transformation base get input arguments from values or
        // connections; inputs with a base are skipped here. Every output parameter goes to
        // translateOutput.
        List<Parameter> parameters = executableNode.getParameters();

        for (Parameter parameter : parameters) {
            if (parameter.isInput() && parameter.getTransformationBase().trim().length() == 0) {

                this.translateInput(executableNode, parameter);

            } else if (!parameter.isInput()) {
                this.translateOutput(executableNode, parameter);
            }
        } // end for (Parameter parameter : parameters)
    }

    /**
     * Runs after the input arguments exist. In order it creates the instance directories, expands
     * list-file inputs, fills output arguments, links metadata URLs, builds the process matrix and
     * then records cancellations and dependencies.
     */
    private void translate2(ExecutableNode executableNode)
            throws IOException {

        // One directory per instance, numbered 1 to cardinality, is made under basepath/nodeName
        // with mode "770" for the node's user. For base "/tmp/run", node "Align" and cardinality 2
        // this gives /tmp/run/Align/1 and /tmp/run/Align/2. generateTempNames places output files
        // in the same directories.
        if (executableNode.isSeparateInstanceDir()) {
            String basepath = executableNode.getBasePath();

            // A separator is added only when the base path does not already end with one of the
            // two tested suffixes, so the node name joins the path exactly once.
            if (!(basepath.endsWith("\\\\") || basepath.endsWith("/"))) {
                basepath += File.separator;
            }
            basepath += executableNode.getName() + File.separator;

            for (int i = 1; i <= executableNode.getCardinality(); i++) {

                NativeCalls.makeDir(basepath + i, executableNode.getUsername(), "770");
            }
        }

        List<Parameter> allParameters = executableNode.getParameters();
        // Sorting in natural order fixes the order of the loops below, and the order in which
        // parameters are appended to the command.
        Collections.sort(allParameters);

        // Cancel Condition
        // no valid parameter arguments for at least one parameter
        Parameter metaOut = null;
        boolean parsedList = false;
        for (Parameter parameter : allParameters) {

            if (parameter.isInput()) {

                // Only inputs with a positive cardinality are checked for list files;
                // zero-cardinality inputs keep their arguments as they are.
                if (parameter.getCardinality() > 0) {

                    List<ParameterArgument> palist = executableNode.getParameterArguments(
                            parameter.getID());

                    if (palist == null) {
                        System.err.println("ERROR: palist is null for node "
                                + executableNode.getName() + " parameter " + parameter.getName()
                                + " session: " + executableNode.getSessionId());
                    }

                    List<ParameterArgument> parsedPAList = new LinkedList<ParameterArgument>();

                    // This first scan stops at the first list file; the argument list is rebuilt
                    // only when one is found.
                    boolean containsListFile = false;
                    for (ParameterArgument pa : palist) {
                        if (pa.isListFile()) {
                            containsListFile = true;
                            break;
                        }
                    }

                    if (containsListFile) {
                        for (ParameterArgument pa : palist) {
                            if (pa.isListFile()) {
                                // Each URL read from the list file becomes a clone of the list
                                // argument, with the list flag cleared and the URL replaced.
                                // Non-list arguments keep their place. For example, [a.nii,
                                // subjects.list holding 3 entries] becomes 4 plain arguments.
                                for (URL url : ListReader.readList(pa.getURL().getPath())) {

                                    ParameterArgument parsed = pa.clone();
                                    parsed.setIsListFile(false);
                                    parsed.setURL(url);
                                    parsedPAList.add(parsed);
                                }
                            } else {
                                parsedPAList.add(pa);
                            }
                        }
                        // An empty expansion, such as a list file with no entries and no plain
                        // arguments, marks the node cancelled. The rest of the translation still
                        // runs.
                        if (parsedPAList.isEmpty()) {
                            executableNode.setCancelled(true);
                        }
                        executableNode.setParameterArguments(parameter.getID(), parsedPAList);
                        // Records that argument counts may have changed so the cardinality is
                        // computed again before the processes are sized.
                        parsedList = true;
                    }
                }

            } else {    // output
                // generateOutputArguments returns the list already stored for the parameter when
                // there is one; otherwise it creates the list and stores it, so this call fills
                // any output not yet translated.
                executableNode.setParameterArguments(parameter.getID(),
                        this.generateOutputArguments(executableNode, parameter));

                // Keeps the last metadata output in sorted order; only that one is paired with
                // data outputs below.
                if (parameter.isMetadata() && !parameter.isInput()) {
                    metaOut = parameter;
                }
            }
        }

        if (parsedList) {
            // The expanded lists can hold more arguments than before, so the node cardinality must
            // be recomputed before the ProcessMatrixGenerator below is sized by it.
            CardinalityFinder.findNodeCardinality(executableNode);
        }

        // Pairs data output arguments with metadata output URLs, but only when the node needs
        // metadata and a metadata output exists.
        if (executableNode.needsMetadata() && metaOut != null) {
            // found a metadata output parameter
            // if get to a cloud storage module
            // associate all previous temporary urls with metaOut urls
            for (Parameter p : allParameters) {
                // Metadata outputs and inputs are skipped; each remaining data output is handled
                // in one of the two branches, and both branches can end the loop early.
                if (!p.isMetadata() && !p.isInput()) {

                    // For cloud storage the metadata URL is derived from the data URL. When the
                    // file part contains a dot, everything after the last dot of the full URL is
                    // replaced with "xml"; otherwise ".xml" is appended. ".../scan.nii" becomes
                    // ".../scan.xml", and ".../scan" becomes ".../scan.xml".
                    if (p.getModule() instanceof CloudStorageModule) {

                        List<ParameterArgument> metadataOutputPAList
                                = executableNode.getParameterArguments(metaOut.getID());
                        List<ParameterArgument> dataOutputPAList
                                = executableNode.getParameterArguments(p.getID());

                        // Arguments are paired by index, so the data list must hold at least as
                        // many arguments as the metadata list.
                        for (int i = 0; i < metadataOutputPAList.size(); i++) {
                            ParameterArgument metapa = metadataOutputPAList.get(i);
                            ParameterArgument datapa = dataOutputPAList.get(i);

                            URL dataurl = datapa.getURL();
                            String datastr = dataurl.getURL();
                            String metastr = "";

                            if (dataurl.getFile().contains(".")) {
                                int index = datastr.lastIndexOf(".");
                                metastr = datastr.substring(0, index) + ".xml";

                            } else {
                                metastr = datastr + ".xml";
                            }
                            URL metaurl = URL.makeURL(metastr);
                            metapa.setURL(metaurl);

                            // The data argument gets a clone, so the metadata argument and the
                            // data argument do not share one URL object.
                            datapa.setMetadataURL(metaurl.clone());
                        }

                        // After the first cloud storage output has been paired, no further output
                        // parameter is visited.
                        break;
                    } else {    // not a cloud storage module

                        List<ParameterArgument> metadataOutputPAList
                                = executableNode.getParameterArguments(metaOut.getID());
                        List<ParameterArgument> dataOutputPAList
                                = executableNode.getParameterArguments(p.getID());

                        // An empty metadata list is only logged at SEVERE level, with the session,
                        // the two parameter IDs and both cardinalities, and then the loop ends.
                        // The temp names generated here are used only for their count in the
                        // message and are not stored.
                        if (metadataOutputPAList.isEmpty()) {
                            // Does the output have a base?
                            boolean needsTransform = metaOut.getTransformationBase().trim().length() > 0;

                            String moreinfo = ", needsTransform=" + needsTransform;
                            if (!needsTransform) {
                                List<ParameterArgument> outputArguments = generateTempNames(executableNode, metaOut);
                                moreinfo += ", generateTempNames().size()=" + outputArguments.size();
                            }

                            TranslationConstants.logger.log(Level.SEVERE,
                                    "Translator.translate2() metadataOutputPAList.size()==0. session={0}, dataP={1}, metaOutP={2}, execNode.cardinality={3}, metaOutP.cardinality={4}{5}",
                                    new Object[]{executableNode.getSessionId(), p.getID(), metaOut.getID(),
                                executableNode.getCardinality(), metaOut.getCardinality(), moreinfo});
                            break;
                        } else {
                            // Integer division decides how many consecutive data arguments share
                            // one metadata URL. With 6 data and 2 metadata arguments the factor is
                            // 3: data 0-2 get metadata 0 and data 3-5 get metadata 1. With 7 and 2
                            // the last data argument gets none.
                            int factor = (dataOutputPAList.size() / metadataOutputPAList.size());
                            for (int i = 0; i < metadataOutputPAList.size(); i++) {
                                for (int j = 0; j < factor; j++) {
                                    dataOutputPAList.get(i * factor + j).setMetadataURL(
                                            metadataOutputPAList.get(i).getURL().clone());
                                }
                            }
                        }
                    }
                }
            }
        }

        // The generator is sized by the cardinality, which may have been recomputed above. The
        // command starts with the executable location, followed by every non-metadata parameter in
        // sorted order.
        ProcessMatrixGenerator pg = new ProcessMatrixGenerator(executableNode.getCardinality());

        pg.appendCommand(executableNode.getExecutableLocation());

        for (Parameter parameter : allParameters) {

            if (!parameter.isMetadata()) {

                List<ParameterArgument> arguments = executableNode.getParameterArguments(
                        parameter.getID());

                // A missing argument list is allowed only for parameters with zero cardinality;
                // otherwise the NullPointerException is wrapped by translate(ExecutableNode).
                if (arguments == null && parameter.getCardinality() != 0) {
                    throw new NullPointerException("Unable to create process, because "
                            + "arguments for " + parameter.getID() + " were not found.");
                }
                pg.appendParameter(arguments, parameter);
            }
        }

        // assigns the FileInputs of each process instance to the output arguments
        Map<String, List<ParameterArgument>> outputArgs = executableNode.getOutputArguments();
        // The i-th argument of each output parameter receives the file inputs the generator
        // reports for index i, counted from 0.
        for (String paramId : outputArgs.keySet()) {
            List<ParameterArgument> paramArgs = outputArgs.get(paramId);
            for (int i = 0; i < paramArgs.size(); i++) {
                ParameterArgument paramArg = paramArgs.get(i);

                paramArg.setFileInputs(pg.getFileInputs(i));
            }
        }

        // The processes are stored on the node before any dependency work, so they are set even
        // for restarted nodes.
        executableNode.setProcesses(pg.getProcesses());

        // For restarted nodes the cancellation check and the dependency write are skipped.
        if (!executableNode.isRestarted()) {

            Map<Integer, Set<NodeInstance>> predecessorMap = pg.getPredecessorMap();

            // determine from the predecessorMap if any predecessor instance is cancelled
            List<Integer> cancelledInstances = new LinkedList<Integer>();
            // Keys are instance numbers of this node; values are the predecessor node instances
            // each depends on. An instance is added once for every cancelled predecessor, so it
            // can appear more than once in the list.
            for (Integer i : predecessorMap.keySet()) {
                Set<NodeInstance> nis = predecessorMap.get(i);

                for (NodeInstance ni : nis) {
                    EntityRequest eReq = EntityRequest.create(executableNode.getSessionId(),
                            ni.getNode(), ni.getNodeType(), ni.getInstance(), 1);
                    // A cancellation time greater than zero in the instance store marks that
                    // predecessor instance as cancelled.
                    long cancelTime = InstanceDAO.getTime_cancelled(eReq);

                    if (cancelTime > 0) {
                        cancelledInstances.add(i);
                    }
                }
            }

            if (!cancelledInstances.isEmpty()) {
                // Instances that depend on any cancelled predecessor instance are cancelled
                // through the ExecutionManager singleton.
                ExecutionManager.getExecutionManager().cancelInstances(
                        executableNode.getSessionId(), executableNode.getName(), cancelledInstances);
            }

            // The full predecessor map is stored whether or not any instance was cancelled.
            DependencyDAO.putInstanceDependents(executableNode.createEntityRequest(), predecessorMap);
        }
    }

    /**
     * Evaluates a conditional module for each instance and routes each enabled input's argument to
     * a true or false output. A stored instance with a start time is resumed with its saved result
     * and command. Otherwise the parsed conditions are evaluated and stored. The listener gets a
     * translated event once, then a completion event for each instance.
     */
    public void translateConditional(ExecutableNode executableNode, ExecutionListener executionListener) {

        ConditionalModule cm = (ConditionalModule) executableNode.getModule();

        List<Parameter> allParameters = executableNode.getParameters();
        Collections.sort(allParameters);

        // every output parameter links to an input parameter
        // need to assign the input arguments to the output
        ParameterArgumentMatrixGenerator cg = new ParameterArgumentMatrixGenerator(executableNode.getCardinality());

        for (Parameter p : allParameters) {

            if (p.isInput()) {

                List<ParameterArgument> arguments = executableNode.getParameterArguments(p.getID());
                cg.appendParameter(arguments, p);
            } else {
                // Output lists are reset to empty lists because the per-instance routing below
                // only appends to them.
                List<ParameterArgument> arguments = new LinkedList<ParameterArgument>();
                executableNode.setParameterArguments(p.getID(), arguments);
            }
        }

        ExecutionTranslatedEvent t_evt = new ExecutionTranslatedEvent(executableNode, executableNode.getBasePath());
        // The translated event is fired before any instance is evaluated, so the listener sees it
        // once per call.
        executionListener.executionTranslated(t_evt);

        String sessionId = executableNode.getSessionId();
        String nodeName = executableNode.getName();

        for (int i = 1; i <= executableNode.getCardinality(); i++) {
            boolean result = true;
            boolean alreadyExisted = false;

            long startTime = System.currentTimeMillis();

            ParameterArgumentMatrix paMatrix = cg.getParameterArgumentMatrix(i - 1);

            String command;

            EntityRequest eReq = executableNode.createEntityRequest(i, 1);
            // The stored instance record decides whether to resume: a start time greater than zero
            // means the result and command were already saved, and the conditions are not
            // evaluated again.
            ConditionalInstanceRAM instance = (ConditionalInstanceRAM) InstanceDAO.get(eReq, false);
            if (instance.getTime_started() > 0) {
                // resume
                alreadyExisted = true;
                result = instance.getResult();
                command = instance.getCommand();
            } else {

                String sourceCode = cm.getSourceCode();
                // A new Parser is built from the module source for each instance, so every
                // instance has its own condition objects before its matrix is attached.
                Parser parser = new Parser(executableNode, sourceCode);
                List<Condition> conditions = parser.getConditions();

                StringBuilder cmdBuilder = new StringBuilder("");
                for (Condition c : conditions) {
                    // place copy of program map into each condition
                    c.setParameterArgumentMatrix(paMatrix);

                    // Conditions are combined left to right without precedence. With A true, then
                    // OR B false, then AND C false, the result is (true || false) && false =
                    // false. Every checkCondition runs because the test is computed before it is
                    // combined.
                    boolean test = c.checkCondition();

                    if (c.getLogicalOperator() == null) {
                        // only true for first condition
                        result = test;
                    } else {
                        if (c.getLogicalOperator().intValue() == Parser.OPERATOR_AND) {
                            result = result && test;
                            cmdBuilder.append(" && ");
                        } else if (c.getLogicalOperator().intValue() == Parser.OPERATOR_OR) {
                            result = result || test;
                            cmdBuilder.append(" || ");
                        }
                    }
                    // Any other operator leaves result unchanged and adds no joining
                    // operator, yet the condition's command is still appended.
                    cmdBuilder.append(c.getCommand());
                }

                // The command string is the conditions' commands joined by " && " or " || " in
                // parse order.
                command = cmdBuilder.toString();

                // Saving the result, times and command lets a later run take the resume path for
                // this instance.
                instance.setResult(result);
                instance.setTime_started(startTime);
                instance.setTime_completed(System.currentTimeMillis());
                instance.setCommand(command);

                InstanceDAO.update(instance);

            } // end else

            // The command is stored at the zero-based index of the instance.
            executableNode.setCommand(i - 1, command);

            // map each input argument to the output chosen by the result
            List<Parameter> outputs = new LinkedList<Parameter>();
            List<Parameter> inputs = new LinkedList<Parameter>();

            for (Parameter p : executableNode.getModule().getParameters()) {
                if (!p.isInput()) {
                    outputs.add(p);
                } else {
                    inputs.add(p);
                }
            }

            for (Parameter p : allParameters) {

                if (p.isEnabled()) {

                    if (p.isInput()) {

                        // need to find output parameter with corresponding id
                        // ie., if the name is the third argument, need to find the
                        // third outputparameter (and there cannot be any disabled outputs)
                        int paramIndex = inputs.indexOf(p);

                        List<ParameterArgument> paramArgs = paMatrix.getArguments(p.getID());
                        // Only the first argument of the input in this instance's matrix is routed
                        // to the output.
                        ParameterArgument paInput = paramArgs.get(0);

                        Parameter pTarget;
                        // With 2 inputs and 4 outputs, input index 1 goes to output 1 for a true
                        // result and to output 4/2 + 1 = 3 for a false one.
                        if (result) {
                            // first half of the outputs for a true result
                            pTarget = outputs.get(paramIndex);
                        } else {
                            pTarget = outputs.get(outputs.size() / 2 + paramIndex);
                        }

                        // A disabled target output receives nothing for this input in this
                        // instance.
                        if (!pTarget.isEnabled()) {
                            continue;
                        }

                        ParameterArgument paTarget;

                        // File and Directory targets copy the input URL; any other type copies the
                        // string value.
                        if (pTarget.getParameterType().equals("Directory")
                                || pTarget.getParameterType().equals("File")) {

                            paTarget = new ParameterArgument(
                                    paInput.getURL(),
                                    pTarget.getID(),
                                    pTarget.getParameterType());

                        } else {
                            paTarget = new ParameterArgument(
                                    paInput.getString(),
                                    pTarget.getID(),
                                    pTarget.getParameterType());
                        }

                        // The metadata URL is cloned so the output argument does not share it with
                        // the input argument.
                        if (paInput.getMetadataURL() != null) {
                            paTarget.setMetadataURL(paInput.getMetadataURL().clone());
                        }

                        paTarget.setFiletype(paInput.getFiletype());

                        // The list set empty at the start is appended to once per routed instance,
                        // so after the loop each output holds the arguments of all instances that
                        // chose it.
                        List<ParameterArgument> targetArgs = executableNode.getParameterArguments(pTarget.getID());
                        targetArgs.add(paTarget);
                        executableNode.setParameterArguments(pTarget.getID(), targetArgs);

                    }
                } // end if(p.isEnabled())
            } // end for (Parameter p : allParameters)            

            // Fire a new execution complete event
            ExecutionCompleteEvent evt = new ExecutionCompleteEvent(nodeName,
                    executableNode.getNodeType(), sessionId, i,
                    (result ? 1 : 0));

            // Resumed instances turn off the database update, metadata and provenance steps in
            // their completion event. New instances carry the start time taken before evaluation.
            // The event result is 1 for true and 0 for false.
            if (alreadyExisted) {
                evt.setNeedsDBUpdate(false);
                evt.setNeedsMetadata(false);
                evt.setNeedsProvenances(false);
            } else {
                evt.setCustomStartTime(startTime);
            }

            executionListener.executionComplete(evt);
        }// end for (int i = 1; i <= executableNode.getCardinality(); i++)
    }

    /**
     * Each variable's interpreted value is kept as is, unless it ends in ".list". In that case the
     * listed entries are read, in URL-compatible form for File and Directory types. A read failure
     * becomes an IllegalStateException, which translate catches and wraps.
     */
    private List<String> translateParameterValues(List<Variable> values, String paramType) {

        List<String> inputValues = new LinkedList<String>();

        for (Variable value : values) {

            String interpretedValue = value.getInterpretedValue();

            boolean makeURLcompatable
                    = (paramType.equals("File") || paramType.equals("Directory"));
            try {

                if (interpretedValue.endsWith(".list")) {
                    inputValues.addAll(ListReader.readList(interpretedValue, makeURLcompatable));
                } else {
                    inputValues.add(interpretedValue);
                }
            } catch (IOException ex) {
                // A value or list that cannot be read is reported and stops the translation.
                ex.printStackTrace();
                throw new IllegalStateException("Unable to read list file " + interpretedValue, ex);
            }
        }   // end for (Variable value : values)

        return inputValues;
    }

    /**
     * Like translateParameterValues, but it also collects each variable's interpreted metadata. A
     * blank metadata value is skipped, and a ".list" metadata value is expanded. The values are
     * then paired with their metadata by position.
     */
    private List<ValueMetadata> translateInputParameterValues(List<Variable> values, String paramType)
            throws UnableToTranslateException {

        List<ValueMetadata> inputStudyValues = new LinkedList<ValueMetadata>();
        List<String> inputValues = new LinkedList<String>();
        List<String> inputMetadata = new LinkedList<String>();

        for (Variable value : values) {

            String interpretedValue = value.getInterpretedValue();
            String interpretedMetadata = value.getInterpretedMetadata();

            boolean makeURLcompatable
                    = (paramType.equals("File") || paramType.equals("Directory"));
            try {

                if (interpretedValue.endsWith(".list")) {
                    inputValues.addAll(ListReader.readList(interpretedValue, makeURLcompatable));
                } else {
                    inputValues.add(interpretedValue);
                }

                if (interpretedMetadata.endsWith(".list")) {
                    inputMetadata.addAll(ListReader.readList(interpretedMetadata, makeURLcompatable));
                } else {
                    if (interpretedMetadata.length() > 0) {
                        inputMetadata.add(interpretedMetadata);
                    }
                }
            } catch (IOException ex) {
                // A value that cannot be read is reported and stops the translation.
                // This also holds when the metadata read fails after its value was added.
                ex.printStackTrace();
                UnableToTranslateException uttex = new UnableToTranslateException(
                        "Unable to read list file for " + interpretedValue);
                uttex.initCause(ex);
                throw uttex;
            }
        }   // end for (Variable value : values)

        // With no metadata at all, each value stands alone. Otherwise the counts must match
        // exactly: 3 values with 2 metadata entries raise an exception, while 3 and 3 pair value i
        // with metadata i.
        if (inputMetadata.isEmpty()) {
            for (String value : inputValues) {
                inputStudyValues.add(new ValueMetadata(value));
            }
        } else {
            if (inputValues.size() != inputMetadata.size()) {
                String s = "Sizes of data and metadata do not match ";
                throw new UnableToTranslateException(s);
            }

            for (int i = 0; i < inputValues.size(); i++) {
                ValueMetadata si = new ValueMetadata(inputValues.get(i), inputMetadata.get(i));
                inputStudyValues.add(si);
            }
        }

        return inputStudyValues;
    }

    /**
     * Creates input ParameterArgument objects for the parameter and associates them with the ExecutableNode.
     * 
     * @param executableNode the node to associate the arguments
     * @param parameter The parameter for which to create the arguments
     * @throws UnableToTranslateException
     * @throws IOException 
     */
    private void translateInput(ExecutableNode executableNode, Parameter parameter)
            throws UnableToTranslateException, IOException {

        // Only connections to data modules add values here; connections to other module kinds add
        // nothing in this method. A parameter with no connections uses its own values.
        List<Parameter> connections = parameter.getConcreteConnections();
        String paramType = parameter.getParameterType();

        boolean hasStudyGroupOutput = false;

        List<ValueMetadata> inputValues = new LinkedList<ValueMetadata>();

        if (!connections.isEmpty()) {

            for (Parameter connection : connections) {

                Module m = connection.getModule();

                if (m instanceof DataModule) {
                    DataModule dm = (DataModule) m;

                    if (dm.getStudyProperties() != null) {

                        // The flag is overwritten for every data module that has study properties,
                        // so the last one checked decides it.
                        hasStudyGroupOutput = dm.getStudyProperties().isGroupAsOutput();

                        // A metadata connection draws the data module's metadata values for that
                        // connection name; any other connection draws its plain values.
                        if (connection.isMetadata()) {

                            inputValues.addAll(this.translateInputParameterValues(
                                    StudyModuleUtils.getMetadataValues(dm, connection.getName()), paramType));

                        } else {

                            inputValues.addAll(this.translateInputParameterValues(
                                    StudyModuleUtils.getValues(dm, connection.getName()), paramType));
                        }
                    } else {
                        // no study properties to worry about
                        List<Variable> values; 
                        if(dm.needsStaging() && (paramType.equals("Directory") || paramType.equals("File"))) {                             
                            values = new LinkedList<Variable>();
                            for(Variable var : dm.getValues()) {
                                if(var.getInterpretedValue().startsWith("pipeline://")) {
                                    values.add(var);
                                }
                            }
                        } else {
                            values = dm.getValues();
                        }                        
                        inputValues.addAll(this.translateInputParameterValues(values, paramType));
                    }
                }
            }
        } // end if(!connections.isEmpty())
        else {
            inputValues.addAll(this.translateInputParameterValues(parameter.getValues(), paramType));
        }

        // An empty input for a group-output study registers an empty argument list, so the node
        // still has an entry for this parameter.
        if (inputValues.isEmpty() && hasStudyGroupOutput) {
            List<ParameterArgument> paList = new LinkedList<ParameterArgument>();
            executableNode.setParameterArguments(parameter.getID(), paList);

        }

        List<Transformation> transformations = parameter.getTransformations();
        Collections.sort(transformations);

        ParameterArgument paramArg;
        for (ValueMetadata inputValueMetadata : inputValues) {

            // Types starting with "Directory" or "File" are built as URLs; other types keep the
            // value as a string.
            if (paramType.startsWith("Directory")
                    || paramType.startsWith("File")) {

                paramArg = new ParameterArgument(URL.makeURL(inputValueMetadata.getValue()),
                        parameter.getID(), parameter.getParameterType());
            } else {
                paramArg = new ParameterArgument(inputValueMetadata.getValue(), parameter.getID(),
                        parameter.getParameterType());
            }

            if (paramType.startsWith("File")) {

                // The filetype is matched against the parameter's accepted file types.
                paramArg.setFiletype(ParameterArgument.matchFiletype(paramArg, parameter.getFileTypes()));
            }

            // A metadata URL is attached only when the metadata text is present and not blank.
            if (inputValueMetadata.getMetadata() != null && inputValueMetadata.getMetadata().length() > 0) {
                paramArg.setMetadataURL(URL.makeURL(inputValueMetadata.getMetadata()));
            }

            if (paramArg != null) {
                // One argument is added per value, in the order the values were collected.
                executableNode.addInputArgument(paramArg);
            } else {
                System.err.println("translateInput: ERROR: doTransformationsPA failed for parameter "
                        + paramArg.getParameterId());
            }
        }
    }

    /**
     * Creates output ParameterArgument objects for the parameter and associates them with the ExecutableNode.
     * 
     * @param executableNode the node with which to associate the arguments
     * @param parameter The parameter for which to create the arguments
     * @throws UnableToTranslateException
     * @throws IOException 
     */
    private void translateOutput(ExecutableNode executableNode, Parameter parameter)
            throws UnableToTranslateException, IOException {

        // An output with no connections turns its bound values into a PostProcessingNode linked to
        // this node. An output with connections picks a common filetype, then creates a
        // PostProcessingNode for each data module it feeds and a connection mapping for each
        // connection.
        List<Parameter> connections = parameter.getConcreteConnections();

        if (connections.isEmpty()) {

            // An unconnected output with no bound values adds nothing to the graph.
            List<Variable> values = parameter.getValues();

            if (!values.isEmpty()) {

                List<ParameterArgument> boundArgs = new LinkedList<ParameterArgument>();

                List<String> outputValues = this.translateParameterValues(values,
                        parameter.getParameterType());

                for (String outputValue : outputValues) {

                    URL urlVal = URL.makeURL(outputValue);

                    if (urlVal == null) {
                        throw new NullPointerException(parameter.getID()
                                + " value could not be converted to a URL: " + outputValue);
                    } else {
                        ParameterArgument pa = new ParameterArgument(urlVal,
                                parameter.getID(), parameter.getParameterType());

                        // Falls back to the first accepted file type when none is selected, so the
                        // parameter must list at least one.
                        Filetype filetype = parameter.getSelectedFiletype();
                        if (filetype == null) {
                            filetype = parameter.getFileTypes().get(0);
                        }
                        pa.setFiletype(filetype);
                        boundArgs.add(pa);
                    } // end else
                }// end for each (String outputValue : outputValues)

                // Create a PostProcessingNode that holds the list of bound values
                ExecutionGraph graph = executableNode.getGraph();

                // The node name "PPN:" plus the parameter ID keeps each bound-values node separate
                // per parameter.
                PostProcessingNode ppn = new PostProcessingNode("PPN:" + parameter.getID(),
                        executableNode.getGraph(), boundArgs, PostProcessingNode.TYPE.BoundValues, true,
                        executableNode.needsProvenance());

                ppn.setNodeType(executableNode.getNodeType());
                ppn.setUsername(graph.getUsername());

                graph.addPostProcessingNode(ppn);
                graph.addEdge(executableNode, ppn);
                // The mapping's empty target parameter ID marks that the PostProcessingNode is the
                // target, not a parameter of another module.
                graph.addConnectionMapping(parameter.getID(), ppn.getName(), "");

            }// end if (!values.isEmpty())
        } // end if (connections.isEmpty())
        else {

            // The parameter's own types come first, followed by those of each connection. Data
            // modules in directory mode are left out, so they place no limit on the chosen
            // filetype.
            List<List<Filetype>> filetypeLists = new LinkedList<List<Filetype>>();
            filetypeLists.add(parameter.getFileTypes());

            for (Parameter connection : connections) {

                if (connection.getModule() instanceof DataModule) {

                    DataModule dm = (DataModule) connection.getModule();

                    if (dm.isDirMode()) {
                        continue;
                    }

                } //end if(connection.getModule() instanceof DataModule)
                filetypeLists.add(connection.getFileTypes());
            } // end for (Parameter connection : connections)

            // The ranking needs the first list to be the parameter's own, since only its types can
            // win.
            Filetype commonFiletype = this.findPreferredFileType(filetypeLists);

            // The list always holds at least the parameter's own types, so a null result raises an
            // exception listing every connection ID.
            if (commonFiletype == null && filetypeLists.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("No common filetype found for parameter ");
                sb.append(parameter.getID());
                sb.append(" to use for outputs:");

                for (Parameter connection : connections) {
                    sb.append('\t');
                    sb.append(connection.getID());
                }

                throw new UnableToTranslateException(sb.toString());

            } else if (commonFiletype != null) {
                parameter.setSelectedFiletype(commonFiletype);
            } else if (parameter.getFileTypes().size() > 0) {
                parameter.setSelectedFiletype(parameter.getFileTypes().get(0));
            }

            // Second pass: each data module connection gets a node of bound values using the
            // chosen filetype, and each executable connection gets only a connection mapping.
            for (Parameter connection : connections) {

                if (connection.getModule() instanceof DataModule) {

                    DataModule dm = (DataModule) connection.getModule();
                    List<ParameterArgument> dataModuleArgs
                            = new LinkedList<ParameterArgument>();

                    List<Variable> values = null;

                    // Study data modules take the values for the connection name; plain data
                    // modules take all their values.
                    if (dm.getStudyProperties() != null) {
                        values = StudyModuleUtils.getValues(dm, connection.getName());
                    } else {
                        values = dm.getValues();
                    }

                    List<String> outputValues = this.translateParameterValues(
                            values, connection.getParameterType());

                    for (String outputValue : outputValues) {

                        URL urlVal = URL.makeURL(outputValue);

                        if (urlVal == null) {
                            throw new NullPointerException(dm.getID()
                                    + " value could not be converted to a URL: "
                                    + outputValue);
                        } else {
                            ParameterArgument pa = new ParameterArgument(urlVal,
                                    connection.getID(), connection.getParameterType());

                            // Every argument for the data module uses the filetype chosen for the
                            // output parameter, not a type of the connection.
                            pa.setFiletype(parameter.getSelectedFiletype());
                            dataModuleArgs.add(pa);

                        } // end else
                    }// end for each (String outputValue : outputValues)

                    if (!dataModuleArgs.isEmpty()) {
                        ExecutionGraph execGraph = executableNode.getGraph();

                        PostProcessingNode.TYPE type;
                        // A directory-mode data module dumps a directory; any other data module
                        // binds the values one by one.
                        if (dm.isDirMode()) {
                            type = PostProcessingNode.TYPE.DirectoryDump;
                        } else {
                            type = PostProcessingNode.TYPE.BoundValues;
                        }

                        // The node is named after the data module's ID, so a later getNode on that
                        // ID finds it.
                        PostProcessingNode ppn = new PostProcessingNode(
                                connection.getModule().getID(),
                                execGraph, dataModuleArgs, type, false,
                                executableNode.needsProvenance());

                        ppn.setNodeType(connection.getModule().getType());
                        ppn.setUsername(execGraph.getUsername());

                        execGraph.addPostProcessingNode(ppn);

                        // When the output belongs to a data module, as in the source-to-sink pass,
                        // no edge is added. The node instead takes the source node's arguments for
                        // this connection ID.
                        if (parameter.getModule() instanceof DataModule) {
                            // source data module: take over its arguments for this connection
                            ExecutionNode en = execGraph.getNode(parameter.getModule().getID());
                            ppn.addParameterArguments(((ExecutableNode) en).getParameterArguments(connection.getID()));
                        } else {
                            execGraph.addEdge(executableNode, ppn);
                        }

                        // The mapping records that this output feeds the given parameter of the
                        // connected module.
                        execGraph.addConnectionMapping(parameter.getID(),
                                connection.getModule().getID(),
                                connection.getID());

                    }// end if(!dataModuleArgs.isEmpty())
                } // end if(connection.getModule() instanceof DataModule)
                else if (connection.getModule() instanceof ConcreteModule
                        || connection.getModule() instanceof ViewerModule
                        || connection.getModule() instanceof ConditionalModule
                        || connection.getModule() instanceof WebServiceModule) {

                    ExecutionGraph graph = executableNode.getGraph();

                    // Executable targets need only the mapping, because they build their own
                    // inputs from their connections.
                    graph.addConnectionMapping(parameter.getID(),
                            connection.getModule().getID(),
                            connection.getID());
                } // end else (connection.getModule() instanceof ConcreteModule)
            } // end for (Parameter connection : connections)            
        }// end else
    }

    /**
     * For each source, the source node is found by name among the data nodes. Each sink's first
     * parameter gets its inputs through translateInput, and the sink node is added to the graph.
     * After that, the source's first parameter is translated as an output, and the sinks are
     * removed from the graph again.
     */
    private void translateSourceToSinks(ExecutionGraph executionGraph,
            Map<DataModule, List<DataModule>> sourceToSinks,
            List<ExecutionNode> dataNodes)
            throws UnableToTranslateException, IOException {

        for (DataModule dsource : sourceToSinks.keySet()) {
            // Only the first parameter of each source and sink data module takes part.
            Parameter dsourceParam = dsource.getParameters().get(0);
            ExecutableNode dsourceExecNode = null;

            List<ExecutableNode> addedNodes = new LinkedList<ExecutableNode>();

            for (ExecutionNode en : dataNodes) {
                if (en.getName().equals(dsource.getID())) {
                    dsourceExecNode = (ExecutableNode) en;
                    break;
                }
            }

            for (DataModule dsink : sourceToSinks.get(dsource)) {

                Parameter dsinkParam = dsink.getParameters().get(0);
                ExecutableNode dsinkExecNode = null;

                for (ExecutionNode en : dataNodes) {
                    if (en.getName().equals(dsink.getID())) {
                        dsinkExecNode = (ExecutableNode) en;
                        break;
                    }
                }

                // Inputs must exist, and each sink must be in the graph, before translateOutput
                // runs for the source below.
                this.translateInput(dsinkExecNode, dsinkParam);
                executionGraph.addExecutableNode(dsinkExecNode);
                addedNodes.add(dsinkExecNode);
            }

            this.translateOutput(dsourceExecNode, dsourceParam);

            // remove the temporarily added sink nodes from the graph
            for (ExecutableNode execNode : addedNodes) {
                executionGraph.removeNode(execNode);
            }
        }
    }

    /**
     * Finds the Filetype common among all lists of Filetypes, and ranks Filetypes by average 
     * location in the input Filetype lists arguments.  This process can be run without any input lists and will return null, with one input list it will return the first 
     * @param filetypeLists List of Filetypes. Filetypes can also be converters.
     * @return "Most preffered" Filetype.
     */
    public Filetype findPreferredFileType(List<List<Filetype>> filetypeLists) {
        // Ranks each type of the first list by its position in every list, divided by the original
        // number of lists, and returns the lowest total. The first list is removed from the
        // caller's list. For [[A,B],[B,A],[B]]: A scores 0/3 + 1/3 but is missing from the third
        // list and dropped. B scores 1/3 + 0 + 0 and wins.
        double numLists = filetypeLists.size();

        // if there is only one supported input type, choose it
        if (numLists == 1) {
            // With one list, its first type is returned without any compatibility check.
            return filetypeLists.get(0).get(0);
        } // else if there are no lists given then don't set a selected filetype, 
        // as there can be no shared filetype
        else if (numLists == 0) {
            return null;
        }

        // rank all filetypes in first list based on proximity consistency among 
        // subsequent lists
        // if any subsequent lists lack a type, remove it from the rankings, 
        // as it does not enable a common filetype among all contenders

        Map<Filetype, Double> rankings = new HashMap<Filetype, Double>();

        List<Filetype> firstList = filetypeLists.remove(0);

        ListIterator<Filetype> firstListIter = firstList.listIterator();
        int firstListIterIndex = -1;

        // Only types from the first list can become candidates; the other lists give positions.
        while (firstListIter.hasNext()) {
            firstListIterIndex = firstListIter.nextIndex();
            Filetype currType = firstListIter.next();

            // Add the filetype to the map and get its ranking across all other
            // lists of output filetypes
            rankings.put(currType, new Double(firstListIterIndex / numLists));

            // Find the various indexes of the current contender filetype in each
            // list and add these values to its ranking in the map
            for (List<Filetype> filetypeList : filetypeLists) {

                // if foundIndex is still -1 after searching the next list,
                // then no suitable filetype was found, and so remove this
                // one from rankings
                int foundIndex = -1;

                ListIterator<Filetype> listIter = filetypeList.listIterator();

                while (listIter.hasNext()) {
                    int currListIterIndex = listIter.nextIndex();
                    Filetype filetype = listIter.next();

                    // The first compatible entry in each list gives the position, so a converter
                    // or compatible type counts the same as an exact match.
                    if (TypeCheck.isCompatibleTypes(filetype, currType)) {
                        foundIndex = currListIterIndex;
                        break;
                    }
                }

                // A type with no compatible entry in any one list cannot be shared by all, so it
                // is removed and the remaining lists are skipped.
                if (foundIndex == -1) {
                    rankings.remove(currType);
                    break;
                } else {
                    Double currRank = rankings.get(currType);
                    Double newRank = currRank + (foundIndex / numLists);
                    rankings.put(currType, newRank);
                }
            }
        }


        Set<Filetype> candidates = rankings.keySet();
        double lowestRanking = Double.MAX_VALUE;
        // compare candidates to find the filetype with the lowest score (highest ranking)
        Filetype winner = null;
        for (Filetype candidate : candidates) {
            // The strict comparison keeps the first candidate met on equal scores, and that order
            // is the HashMap's iteration order.
            if (rankings.get(candidate) < lowestRanking) {
                lowestRanking = rankings.get(candidate);
                winner = candidate;
            }
        }

        return winner;
    }

    /**
     * Creates output ParameterArgument objects and associates them with the ExecutableNode
     * 
     * @param execNode          Node with which ParameterArgument objects are associated
     * @param parameter         The parameter for which to generate arguments
     * @return List of all output ParameterArgumet objects for the parameter.
     */
    private List<ParameterArgument> generateOutputArguments(ExecutableNode execNode, Parameter parameter) {

        // A stored list is returned unchanged, so each output is built only once per node. This is
        // also why translate2 can call the method for outputs that translate1 already filled.
        List<ParameterArgument> outputArguments = execNode.getParameterArguments(parameter.getID());

        if (outputArguments != null) {
            return outputArguments;
        }

        // Flow control outputs get a single empty-string argument, whatever the cardinality.
        if (parameter.getParameterType().equals("Flow Control")) {

            outputArguments = new LinkedList<ParameterArgument>();
            outputArguments.add(new ParameterArgument("",
                    parameter.getID(), parameter.getParameterType()));
            execNode.setParameterArguments(parameter.getID(), outputArguments);

            return outputArguments;
        }

        String parameterBaseName = parameter.getTransformationBase().trim();

        if (parameterBaseName.length() == 0) {

            if (parameter.getParameterType().equals("String")
                    || parameter.getParameterType().equals("Number")) {

                // String and Number outputs get one empty placeholder per instance and parameter
                // slot: node cardinality 3 and parameter cardinality 2 give 6 placeholders.
                int numNames = execNode.getCardinality() * parameter.getCardinality();
                outputArguments = new LinkedList<ParameterArgument>();

                for (int i = 0; i < numNames; i++) {
                    outputArguments.add(new ParameterArgument("", parameter.getID(),
                            parameter.getParameterType()));
                }

            } else {
                outputArguments = this.generateTempNames(execNode, parameter);
            }

            execNode.setParameterArguments(parameter.getID(), outputArguments);

            return outputArguments;
        } else {
            // The base is looked up by name on the node, and a missing base raises an exception.
            Parameter baseParameter = execNode.getParameterByName(parameterBaseName);

            if (baseParameter == null) {
                throw new NullPointerException("Can't generate output arguments for '"
                        + parameter.getID() + "', because it's "
                        + "base Parameter (" + parameterBaseName + ") could not be "
                        + "found.");
            }

            // The recursive call makes sure the base parameter's arguments exist and are stored
            // before they are transformed.
            List<ParameterArgument> baseArgs = this.generateOutputArguments(
                    execNode, baseParameter);

            // The transformations are applied to the base arguments in the context of the module's
            // parent module, and every result gets this parameter's filetype.
            outputArguments = Transformer.doTransformationsPA(baseArgs, parameter.getTransformations(),
                    execNode.getModule().getParentModule());

            Filetype filetype = parameter.getSelectedFiletype();

            if (filetype == null) {
                filetype = parameter.getFileTypes().get(0);
            }

            for (ParameterArgument outputArg : outputArguments) {
                outputArg.setFiletype(filetype);
            }

            execNode.setParameterArguments(parameter.getID(), outputArguments);

            return outputArguments;
        }
    }

    /**
     * Creates temporary file name objects to represent the output of a ParameterArgument 
     * 
     * @param execNode          Node with which the temporary file representation is associated
     * @param parameter         The Parameter for which temp file(s) will be created
     * @return List of temporary file name objects
     */
    private List<ParameterArgument> generateTempNames(
            ExecutableNode execNode, Parameter parameter) {

        // Builds one pipeline URL per instance and parameter slot: base path, then node name and
        // instance directory when separate instance directories are on, then a name from
        // TempFileNameCreator with the running index, the padding width and the extension. Each
        // argument carries the filetype and the parameter's transformations.
        List<ParameterArgument> tempNames = new LinkedList<ParameterArgument>();

        Filetype outputFileType = parameter.getSelectedFiletype();

        if (outputFileType == null) {
            outputFileType = parameter.getFileTypes().get(0);
        }

        String ext = "";

        // List-file outputs use "list"; otherwise the selected or first filetype gives the
        // extension.
        if (parameter.isListFile()) {
            ext = "list";
        } else {
            ext = outputFileType.getExtension();
        }

        // An empty extension falls back to the first accepted file type, which also becomes the
        // argument filetype.
        if (ext.length() == 0) {
            Filetype out = parameter.getFileTypes().get(0);

            if (out != null) {
                ext = out.getExtension();
                outputFileType = out;
            }
        }
        // The dot is added only to a non-empty extension, so a type without one gives names with
        // no suffix.
        if (ext.length() != 0) {
            ext = "." + ext;
        }

        int parameterCard = parameter.getCardinality();
        int numTempNames = (execNode.getCardinality() * parameterCard);
        // The padding width is the digit count of the total: 12 names give width 2.
        int numTempNamesCharLength = Integer.toString(numTempNames).length();

        int instance = 0;

        for (int i = 1; i <= numTempNames; i++) {
            // The instance counter rises every parameterCard names. With node cardinality 2 and
            // parameter cardinality 3, names 1-3 belong to instance 1 and names 4-6 to instance 2.
            // This matches the numbered directories made in translate2.
            if ((i - 1) % parameterCard == 0) {
                // beginning a new instance set
                instance++;
            }

            URL url = new URL();
            url.setProtocol("pipeline");
            url.setHost(execNode.getHostName());
            url.setPort(execNode.getPort());

            StringBuilder fullPath = new StringBuilder();
            fullPath.append(execNode.getBasePath());

            // Adds a separator unless the base path already ends with one of the tested suffixes,
            // as in translate2.
            if (!(execNode.getBasePath().endsWith("\\\\") || execNode.getBasePath().endsWith("/"))) {
                fullPath.append(File.separator);
            }

            if (execNode.isSeparateInstanceDir()) {
                fullPath.append(execNode.getName()).append(File.separator).append(instance).append(File.separator);
            }

            fullPath.append(TempFileNameCreator.makeName(parameter.getID(), i, numTempNamesCharLength, ext));

            url.setPath(fullPath.toString());

            ParameterArgument tempPA = new ParameterArgument(
                    url, parameter.getID(), parameter.getParameterType());

            tempPA.setFiletype(outputFileType);
            // The parameter's transformations travel with each temp name, so arguments derived
            // from it later can apply them.
            tempPA.setTransformations(parameter.getTransformations());

            tempNames.add(tempPA);

        }

        return tempNames;
    }
}
