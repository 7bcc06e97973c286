/*
 * Writes two small metadata files, then builds a module whose one output parameter is a metadata
 * parameter with one modify action. A ParameterArgument ties that parameter to a node, and its
 * file inputs point at the two files. GenerateMetadataAction then runs for that node, and the test
 * reads back the destination file. The result must keep an element that only the second file has,
 * and it must carry the value set by the action.
 */
package execution.postAction;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.MetadataAction;
import data.URL;
import data.module.ConcreteModule;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import execution.event.ExecutionCompleteEvent;
import execution.node.ExecutableNode;
import translation.ParameterArgument;
import translation.ValueMetadata;

/**
 * The output metadata of an instance whose input files carry two metadata files: both are
 * merged, and the module's metadata actions apply to the merge.
 */
public class GenerateMetadataActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void actionsApplyToTheMergedMetadata() throws Exception {
        // All files sit in the rule's temporary folder, which is removed after the test.
        File dir = tmp.getRoot();
        File first = write(new File(dir, "a.xml"), "<metadata><subject>s01</subject></metadata>");
        File second = write(new File(dir, "b.xml"), "<metadata><scanner>3T</scanner></metadata>");
        File dest = new File(dir, "out.xml");
        new File(dir, "streams").mkdir(); // where the actions are logged

        // The cast picks the ModuleGroup-typed constructor for the null argument.
        ModuleGroup mg = new ModuleGroup((ModuleGroup) null);
        ConcreteModule module = new ConcreteModule(mg);
        module.setName("Align");
        ConcreteParameter meta = new ConcreteParameter();
        // The ID starts with "Align_1", the same name as the node built below and the node named
        // in the event.
        meta.setID("Align_1.Metadata");
        meta.setIsMetadata(true);
        // Marks the parameter as an output.
        meta.setInput(false);
        module.addParameter(meta);
        // A MODIFY action on the XPath //subject with the value "s02"; the first file holds "s01",
        // so finding "s02" in the result shows that the action ran on the merged document.
        module.setMetadataActions(Collections.singletonList(new MetadataAction(MetadataAction.Action.MODIFY,
                "//subject", null, null, null, "Specified", "s02", null)));
        ExecutableNode node = new ExecutableNode("Align_1", null, module);

        // The argument's URL names out.xml, which is where the merged metadata is written and then
        // read back.
        ParameterArgument argument = new ParameterArgument(new URL("pipeline://localhost/" + dest.getPath()), meta.getID(), "File");
        Map<String, List<ValueMetadata>> inputs = new LinkedHashMap<String, List<ValueMetadata>>();
        // LinkedHashMap keeps the order of inputs; each ValueMetadata pairs an input name with the
        // path of one metadata file written above.
        inputs.put("Align_1.Input", Arrays.asList(new ValueMetadata("a.nii", first.getPath()), new ValueMetadata("b.nii", second.getPath())));
        argument.setFileInputs(inputs);
        node.setParameterArguments(meta.getID(), Collections.singletonList(argument));

        // The event names the same node "Align_1"; the first argument is passed as null.
        new GenerateMetadataAction().execute(null, new ExecutionCompleteEvent("Align_1", (byte) 0, "1", 1, 0), node);
        String merged = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
        // "scanner" appears only in the second file, so its presence shows that both files were
        // merged.
        assertTrue(merged, merged.contains("<scanner>3T</scanner>"));
        assertTrue(merged, merged.contains("s02"));
    }

    /**
     * Returns the file it wrote so that a call can also declare it.
     */
    private static File write(File f, String xml) throws Exception {
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
