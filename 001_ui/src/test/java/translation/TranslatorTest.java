/*
 * Loads the workflow XML, flattens it into an execution graph, gives the graph a session ID and
 * its one node a base path, then runs the translator over the graph and then over the node. The
 * test compares the node's first command line with the expected argument list.
 */
package translation;

import static org.junit.Assert.assertEquals;

import data.loaders.Loader;
import data.module.ModuleGroup;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;

import java.util.Arrays;

import org.junit.Test;

/**
 * The translator builds the command line of a module from its parameters: prefixes, values,
 * a named temporary output and an output derived from it by transformations.
 */
public class TranslatorTest {

    /**
     * Sigma has prefixSpaced set to false, so its prefix and value join into one argument. Mask is
     * based on Output's file name, removes .nii from it and appends _mask.nii.
     */
    private static final String PIPE =
        "<pipeline version=\"1.0\">\n"
        + " <moduleGroup id=\"wf_1\" name=\"wf\">\n"
        + "  <module id=\"Smooth_1\" name=\"Smooth\" location=\"pipeline://localhost//usr/bin/smooth\">\n"
        + "   <input id=\"Smooth_1.Input\" name=\"Input\" required=\"true\" order=\"0\" prefix=\"-i\">"
        + "<format type=\"File\" cardinality=\"1\"/><values><value>pipeline://localhost//data/a.nii</value></values></input>\n"
        + "   <input id=\"Smooth_1.Sigma\" name=\"Sigma\" enabled=\"true\" order=\"1\" prefix=\"--sigma=\" prefixSpaced=\"false\">"
        + "<format type=\"Number\" cardinality=\"1\"/><values><value>2</value></values></input>\n"
        + "   <output id=\"Smooth_1.Output\" name=\"Output\" required=\"true\" order=\"2\" prefix=\"-o\">"
        + "<format type=\"File\" cardinality=\"1\"><fileTypes><filetype name=\"NIfTI\" extension=\"nii\"/></fileTypes></format></output>\n"
        + "   <output id=\"Smooth_1.Mask\" name=\"Mask\" enabled=\"true\" order=\"3\" prefix=\"-m\" includeTransformedParameter=\"true\">"
        + "<format type=\"File\" cardinality=\"1\" transformationBase=\"Output\"><fileTypes><filetype name=\"NIfTI\" extension=\"nii\"/></fileTypes></format>"
        + "<transform order=\"0\" type=\"Subtract\">.nii</transform><transform order=\"1\" type=\"Append\">_mask.nii</transform></output>\n"
        + "  </module>\n"
        + " </moduleGroup>\n"
        + "</pipeline>\n";

    @Test
    public void buildsTheCommandLineOfAModule() throws Exception {
        ModuleGroup workflow = Loader.loadWorkflow(PIPE);
        ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(workflow, false);
        graph.setSessionID("1");
        ExecutableNode node = (ExecutableNode) graph.getNode("Smooth_1");
        node.setBasePath("/tmp/run");
        // A restarted node is not looked up in, or recorded to, the server's database.
        node.setRestarted(true);

        Translator translator = new Translator();
        translator.translate(graph);
        translator.translate(node);

        // One input value gives cardinality 1, so there is a single command line, read at index 0.
        assertEquals(1, node.getCardinality());
        assertEquals(Arrays.asList("/usr/bin/smooth", "-i", "/data/a.nii", "--sigma=2",
                "-o", "/tmp/run/Smooth_1.Output_1.nii", "-m", "/tmp/run/Smooth_1.Output_1_mask.nii"),
                node.getCLProcess(0).getCommandAsList());
    }
}
