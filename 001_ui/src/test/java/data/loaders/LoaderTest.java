/*
 * Round-trips a .pipe workflow through Loader and WorkflowWriter. The XML in PIPE is read and
 * checked for modules, values and connections, then written, read again and written again. The two
 * written texts must match, so PIPE's own layout need not. Other tests feed an altered copy of
 * PIPE and expect single tags, authors and citations, or feed broken XML and expect a null result.
 */
package data.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A .pipe file with a module group (holding a module it exports an input of), a data source, two
 * modules, a connection and a parameter value is read, written and read again with the same
 * content.
 */
public class LoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The data source's value uses {dir} from the group's variables. G_1's input In links to
     * Uniq_1.Input, so Sort's output reaches Uniq only through the group's export.
     */
    public static final String PIPE =
        "<pipeline version=\"1.0\">\n"
        + " <connections><connection source=\"Src_1.Output\" sink=\"Sort_1.Input\"/>"
        + "<connection source=\"Sort_1.Output\" sink=\"G_1.In\"/></connections>\n"
        + " <moduleGroup id=\"wf_1\" name=\"wf\">\n"
        + "  <variables><variable name=\"dir\">/data</variable></variables>\n"
        + "  <dataModule id=\"Src_1\" name=\"Src\" type=\"File\" source=\"true\" posX=\"10\" posY=\"20\">\n"
        + "   <output id=\"Src_1.Output\" name=\"Output\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></output>\n"
        + "   <values><value>pipeline://localhost/{dir}/in.txt</value></values>\n"
        + "  </dataModule>\n"
        + "  <module id=\"Sort_1\" name=\"Sort\" location=\"pipeline://localhost//usr/bin/sort\">\n"
        + "   <input id=\"Sort_1.Input\" name=\"Input\" required=\"true\" order=\"1\"><format type=\"File\" cardinality=\"1\"/></input>\n"
        + "   <input id=\"Sort_1.Key\" name=\"Key\" enabled=\"true\" order=\"2\" prefix=\"-k\"><format type=\"Number\" cardinality=\"1\"/>"
        + "<values><value>2</value></values></input>\n"
        + "   <output id=\"Sort_1.Output\" name=\"Output\" required=\"true\" order=\"0\" prefix=\"-o\"><format type=\"File\" cardinality=\"1\">"
        + "<fileTypes><filetype name=\"Text\" extension=\"txt\"/></fileTypes></format></output>\n"
        + "  </module>\n"
        + "  <moduleGroup id=\"G_1\" name=\"G\"><input id=\"G_1.In\" name=\"In\" link=\"Uniq_1.Input\"/>\n"
        + "   <module id=\"Uniq_1\" name=\"Uniq\" location=\"pipeline://localhost//usr/bin/uniq\">\n"
        + "    <input id=\"Uniq_1.Input\" name=\"Input\" required=\"true\" order=\"0\"><format type=\"File\" cardinality=\"1\"/></input>\n"
        + "  </module></moduleGroup>\n"
        + " </moduleGroup>\n"
        + "</pipeline>\n";

    @Test
    public void readWriteReadKeepsTheWorkflow() throws Exception {
        File f = tmp.newFile("wf.pipe");
        Files.write(f.toPath(), PIPE.getBytes(StandardCharsets.UTF_8));
        ModuleGroup first = Loader.loadWorkflow(f);

        // The three modules are Src_1, Sort_1 and G_1 in document order. Uniq_1 sits inside G_1
        // and is not counted here.
        assertEquals(3, first.getModules().size());
        DataModule src = (DataModule) first.getModules().get(0);
        ConcreteModule sort = (ConcreteModule) first.getModules().get(1);
        assertEquals("pipeline://localhost//data/in.txt", src.getValues().get(0).getInterpretedValue());
        // This checks the same object, not an equal copy: the source's connection must point at
        // Sort's own parameter.
        assertSame(sort.getParameterByID("Sort_1.Input"), src.getParameter().getConnections().get(0));
        assertEquals("2", sort.getParameter("Key").getValues().get(0).getRawValue());

        String written = WorkflowWriter.toXML(first);
        // This uses the String overload of loadWorkflow, with no file on disk.
        ModuleGroup second = Loader.loadWorkflow(written);
        assertEquals(written, WorkflowWriter.toXML(second));
        // Every parameter of a reloaded module must point back to that module as its owner.
        for (Module m : second.getModules()) {
            for (Parameter p : m.getParameters()) {
                assertSame(m, p.getModule());
            }
        }
        // the connection reaches the module in the group through the group's export
        ModuleGroup group = (ModuleGroup) second.getModules().get(2);
        // G_1's only parameter is the exported In input.
        assertEquals(1, group.getParameters().size());
        // getConcreteConnections follows G_1.In through its link, so Sort's output resolves to
        // Uniq_1.Input.
        assertEquals("Uniq_1.Input", second.getModules().get(1)
                .getParameterByID("Sort_1.Output").getConcreteConnections().get(0).getID());
    }

    @Test
    public void aDataModuleKeepsItsTagsAndAuthorsOnce() throws Exception {
        // A tag, an author and a citation are spliced in just before the data source's values.
        // Each list must hold exactly one entry, so reading any of them twice would fail.
        ModuleGroup mg = Loader.loadWorkflow(PIPE.replace("<values><value>pipeline://localhost/{dir}/in.txt",
                "<tag>mri</tag><authors><author fullName=\"Ann\"/></authors><citations><citation>C</citation></citations>"
                + "<values><value>pipeline://localhost/{dir}/in.txt"));
        DataModule src = (DataModule) mg.getModules().get(0);
        assertEquals(1, src.getTags().size());
        assertEquals(1, src.getModuleAuthors().size());
        assertEquals(1, src.getCitations().size());
    }

    @Test
    public void aFileThatIsNoWorkflowGivesNull() throws Exception {
        // Truncated XML and a pipeline with no module group both give null rather than an
        // exception.
        assertNull(Loader.loadWorkflow("<pipeline><moduleGroup"));
        assertNull(Loader.loadWorkflow("<pipeline/>"));
        // read as a bundle too, its path holds null, so that the opener says it cannot be read
        File bad = tmp.newFile("bad.pipe");
        Files.write(bad.toPath(), "<pipeline><moduleGroup".getBytes(StandardCharsets.UTF_8));
        // The bundle reader answers with one entry keyed by the file's path, whose workflow is
        // null.
        assertEquals(java.util.Collections.singletonMap(bad.getPath(), null), Loader.loadWorkflowRDF(bad));
    }
}
