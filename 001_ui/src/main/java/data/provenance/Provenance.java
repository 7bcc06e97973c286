package data.provenance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

/**
 * Where a file came from, kept in a .prov XML file beside it: the workflow, module and output
 * that made it (with the workflow's XML), and the provenance of each input it was made from.
 * A file without a .prov file of its own is recorded as plain data (its path, size and date).
 */
public class Provenance {

    private static final Logger logger = Logger.getLogger(Provenance.class.getName());

    private final Element root;

    /**
     * An empty provenance, to be filled with addWorkflowProvenance and addParentProvenance.
     */
    public Provenance() {
        root = new Element("provenance");
    }

    /**
     * With isDataFile false, reads the .prov file at path; with isDataFile true, records the file
     * at path as plain data. The name is the input the file went into.
     */
    public Provenance(String path, String name, boolean isDataFile) {
        Element r = null;
        if (!isDataFile) {
            try {
                r = new Builder().build(new File(path)).getRootElement().copy();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cannot read the provenance file " + path, ex);
            }
        }
        if (r == null) {
            r = new Element("provenance");
            File f = new File(path);
            Element data = new Element("data");
            data.addAttribute(new Attribute("name", name == null ? "" : name));
            data.addAttribute(new Attribute("path", path));
            if (f.exists()) {
                data.addAttribute(new Attribute("size", String.valueOf(f.length())));
                data.addAttribute(new Attribute("modified", format(f.lastModified())));
            }
            r.appendChild(data);
        }
        root = r;
    }

    /**
     * Records the step that made the file: the output parameter, the file, the module (execution
     * node) and the workflow file, its start time and its XML.
     */
    public void addWorkflowProvenance(String parameterId, String sourcePath, String nodeName,
            String workflowFileName, long workflowStartTime, String workflowXML) {
        Element p = new Element("process");
        p.addAttribute(new Attribute("parameter", nullToEmpty(parameterId)));
        p.addAttribute(new Attribute("path", nullToEmpty(sourcePath)));
        p.addAttribute(new Attribute("module", nullToEmpty(nodeName)));
        p.addAttribute(new Attribute("workflow", nullToEmpty(workflowFileName)));
        p.addAttribute(new Attribute("started", format(workflowStartTime)));
        if (workflowXML != null) {
            Element w = new Element("workflowXML");
            w.appendChild(workflowXML);
            p.appendChild(w);
        }
        root.appendChild(p);
    }

    /**
     * Records the provenance of an input the file was made from (nothing when parent is null).
     */
    public void addParentProvenance(Provenance parent, String parentName, String workflowFileName,
            long workflowStartTime) {
        if (parent == null) {
            return;
        }
        Element inputs = root.getFirstChildElement("inputs");
        if (inputs == null) {
            inputs = new Element("inputs");
            root.appendChild(inputs);
        }
        Element in = new Element("input");
        in.addAttribute(new Attribute("name", nullToEmpty(parentName)));
        in.addAttribute(new Attribute("workflow", nullToEmpty(workflowFileName)));
        in.addAttribute(new Attribute("started", format(workflowStartTime)));
        in.appendChild(parent.root.copy());
        inputs.appendChild(in);
    }

    /**
     * Writes the provenance, indented, to the file.
     */
    public void export(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            Serializer s = new Serializer(out, "UTF-8");
            s.setIndent(2);
            s.write(new Document(root.copy()));
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Cannot write the provenance file " + path, ex);
        }
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(time));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
