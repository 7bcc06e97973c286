/*
 * Turns pipeline XML into a ModuleGroup tree. The XML can come from a file, a string, a URI, or an
 * RDF bundle that holds or points to several workflows. Each entry point parses with one
 * namespace-aware SAX reader that loads no external entities or DTD, then passes the root to
 * fromPipelineElement. That method walks the groups recursively through readModuleGroup, which
 * fills one shared id-to-parameter map and queues exported-parameter and connection elements.
 * Exports are resolved in rounds only after the whole tree is read, and connections are wired both
 * ways after that. The public methods log read and parse failures and return null, or a map with
 * null, instead of throwing.
 */
package data.loaders;

import data.Annotation;
import data.Author;
import data.Citation;
import data.Filetype;
import data.InvalidVariableNameException;
import data.MetadataAction;
import data.MetadataElement;
import data.StringExtract;
import data.Transformation;
import data.Variable;
import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.module.StudyProperties;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;

/**
 * Reads workflows from .pipe files: the XML that WorkflowWriter writes and that pipescript
 * (util.pipescript.script) reads.
 *
 * <pre>
 * pipeline
 *   moduleGroup                        (the workflow; groups nest)
 *     authors/author, tag, citations/citation, icon, uri
 *     variables/variable@name          (the text is the value)
 *     annotations/annotation
 *     input|output@id@link             (exported parameters: link is the id of the parameter shown)
 *     module | viewerModule | conditionalModule | webServiceModule | cloudModule
 *       | dataModule | studyModule | moduleGroup
 *       input|output@id@name@prefix... (parameters)
 *         format@type@cardinality / fileTypes/filetype@extension, enumeration
 *         values/value, transform, dependent, dependee, metadataElement, stringExtract
 *       fileTypes, values/value        (data and study modules)
 *     connections/connection@source@sink  (source: an output id, sink: an input id; also
 *                                          taken directly under pipeline)
 * </pre>
 *
 * A module with smartline="true" is a SmartlineModule. A workflow that cannot be read comes back
 * as null (in the bundle methods, null under its path); the reason goes to the log.
 */
public class Loader {

    /**
     * Shared by every method here; it receives warnings for unreadable documents, unresolved
     * exports and connections, and rejected variable names.
     */
    private static final Logger logger = Logger.getLogger(Loader.class.getName());

    /**
     * Only static methods, so the class is never instantiated.
     */
    private Loader() {
    }

    public static ModuleGroup loadWorkflow(File file) {
        try {
            // The file is read fully into memory and parsed with its URI as the document's base
            // URI. Any exception, whether I/O, parsing or reader setup, is logged and gives null.
            return fromDocument(build(Files.readAllBytes(file.toPath()), file.toURI().toString()));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the workflow " + file, ex);
            return null;
        }
    }

    /**
     * Reads a workflow from its XML text.
     */
    public static ModuleGroup loadWorkflow(String xml) {
        try {
            // Unlike the file and URI forms, no base URI is passed here.
            return fromDocument(build(xml));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the workflow XML", ex);
            return null;
        }
    }

    public static ModuleGroup loadWorkflowFromURI(String uri) {
        // The URI may use any scheme java.net.URL can open. A malformed string throws inside the
        // try, so it too is logged and gives null, and try-with-resources closes the stream.
        try (InputStream in = new URI(uri).toURL().openStream()) {
            return fromDocument(build(in.readAllBytes(), uri));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the workflow at " + uri, ex);
            return null;
        }
    }

    /**
     * Reads a bundle of workflows: an RDF document that holds workflows (pipeline elements) or
     * points to .pipe files (rdf:about or rdf:resource). Each workflow is keyed by the path or
     * URI it came from, or by "name#n" for one held in the document. When the document cannot be
     * read, or holds no workflow, its path holds null.
     */
    public static Map<String, ModuleGroup> loadWorkflowRDF(File file) {
        try {
            // The file URI serves twice: as the document's base and as the base that fromRDF
            // resolves .pipe references against.
            return fromRDF(build(Files.readAllBytes(file.toPath()), file.toURI().toString()), file.toURI().toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the workflow bundle " + file, ex);
            // The failure map is keyed by the plain path rather than the URI, and singletonMap is
            // immutable, so callers cannot add to it.
            return Collections.singletonMap(file.getPath(), null);
        }
    }

    public static Map<String, ModuleGroup> loadWorkflowRDFFromURI(String uri) {
        try (InputStream in = new URI(uri).toURL().openStream()) {
            // Same as the file form. On failure the key is the URI string as given.
            return fromRDF(build(in.readAllBytes(), uri), uri);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the workflow bundle at " + uri, ex);
            return Collections.singletonMap(uri, null);
        }
    }

    private static Document build(byte[] bytes, String base) throws Exception {
        // Parsing from bytes lets the parser take the encoding from the XML declaration.
        return newBuilder().build(new ByteArrayInputStream(bytes), base);
    }

    private static Document build(String xml) throws Exception {
        // A Reader is already decoded, so an encoding named in the declaration does not change
        // decoding.
        return newBuilder().build(new StringReader(xml));
    }

    private static Builder newBuilder() throws Exception {
        // Namespace awareness makes getLocalName and the local-name() queries match elements and
        // attributes whether or not they carry a prefix.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // With these three features off, parsing never fetches another file or URL. The last
        // feature is parser-specific: a reader that does not recognise it throws, and the caller
        // then logs the failure and returns null.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return new Builder(reader);
    }

    private static Map<String, ModuleGroup> fromRDF(Document doc, String base) throws Exception {
        // Entries come out in insertion order: embedded workflows first, then referenced files.
        Map<String, ModuleGroup> result = new LinkedHashMap<String, ModuleGroup>();
        // Pipelines are found anywhere in the document, in document order. Each is keyed name#n,
        // where n is its 1-based position among all pipeline elements. For example, the third
        // pipeline, whose group is named Align, becomes Align#3 even if the second one failed to
        // read.
        Nodes pipelines = doc.query("//*[local-name()='pipeline']");
        for (int i = 0; i < pipelines.size(); i++) {
            Element pipeline = (Element) pipelines.get(i);
            ModuleGroup mg = fromPipelineElement(pipeline);
            if (mg != null) {
                result.put(mg.getName() + "#" + (i + 1), mg);
            }
        }
        // Matching by local name catches rdf:about and rdf:resource, and also any unprefixed about
        // or resource attribute.
        Nodes refs = doc.query("//@*[local-name()='about' or local-name()='resource']");
        URI baseURI = new URI(base);
        for (int i = 0; i < refs.size(); i++) {
            String ref = refs.get(i).getValue();
            // Only references ending in .pipe, in any case, are loaded. The containsKey check uses
            // the reference as written, while entries are stored under the resolved form, so a
            // repeated reference is loaded again and its entry overwritten in place.
            if (!ref.toLowerCase().endsWith(".pipe") || result.containsKey(ref)) {
                continue;
            }
            // For example, with base file:/data/bundle.rdf the reference align.pipe resolves to
            // file:/data/align.pipe. It is loaded through loadWorkflow(File) and, on a Unix-like
            // system, keyed /data/align.pipe.
            URI target = baseURI.resolve(ref);
            ModuleGroup mg = "file".equals(target.getScheme())
                    ? loadWorkflow(new File(target)) : loadWorkflowFromURI(target.toString());
            // A reference that fails is skipped here, since the loader already logged why. The
            // bundle still succeeds if anything else loaded.
            if (mg != null) {
                result.put("file".equals(target.getScheme()) ? new File(target).getPath() : target.toString(), mg);
            }
        }
        if (result.isEmpty()) {
            // This goes to the caller's catch, which logs it and returns the path or URI mapped to
            // null.
            throw new Exception("No workflow in " + base);
        }
        return result;
    }

    private static ModuleGroup fromDocument(Document doc) {
        // The root is either a pipeline element wrapping the group or the moduleGroup itself.
        return fromPipelineElement(doc.getRootElement());
    }

    /**
     * The workflow is the first moduleGroup under the root (the root itself when it is one).
     */
    private static ModuleGroup fromPipelineElement(Element root) {
        // Only the first moduleGroup child is read; any further groups beside it are ignored.
        Element groupElement = root.getLocalName().equals("moduleGroup")
                ? root : root.getFirstChildElement("moduleGroup");
        if (groupElement == null) {
            logger.warning("The workflow has no moduleGroup element");
            return null;
        }
        // These three collections are shared by the whole recursive read, so ids must be unique
        // across all nesting levels. A repeated id keeps only the last parameter put into the map,
        // and connections naming it reach that parameter.
        Map<String, Parameter> parametersById = new HashMap<String, Parameter>();
        List<Export> exports = new LinkedList<Export>();
        List<Element> connections = new LinkedList<Element>();
        // The top group has no parent module.
        ModuleGroup mg = new ModuleGroup(null);
        readModuleGroup(groupElement, mg, parametersById, exports, connections);
        // connections may also be listed beside the group, directly under the root
        Elements rootConnections = root.getChildElements("connections");
        // The root != groupElement test skips this when the root is itself the group.
        // readModuleGroup has already queued that group's connections children, so adding them
        // again would list each one twice.
        for (int i = 0; root != groupElement && i < rootConnections.size(); i++) {
            Elements list = rootConnections.get(i).getChildElements("connection");
            for (int j = 0; j < list.size(); j++) {
                connections.add(list.get(j));
            }
        }

        // Exports are made before connections, so that connections can be made to exported
        // parameters. An export may show another export, so they are made in rounds until no
        // more links resolve.
        boolean progress = true;
        // Example: inner group A exports A.in linked to m.x, and outer group B exports B.in linked
        // to A.in. A.in is made as soon as m.x is found. B.in is made in the same round if it
        // comes after A.in in the list, otherwise in the next round. A round that makes nothing
        // leaves progress false and ends the loop.
        while (!exports.isEmpty() && progress) {
            progress = false;
            // Iterating over a copy lets exports.remove(x) run without breaking the loop with a
            // ConcurrentModificationException.
            for (Export x : new LinkedList<Export>(exports)) {
                Parameter linked = parametersById.get(x.element.getAttributeValue("link"));
                if (linked == null) {
                    continue;
                }
                Element e = x.element;
                ExportedParameter ep = new ExportedParameter();
                ep.setLinkedParameter(linked);
                ep.setName(attr(e, "name", linked.getName()));
                ep.setDescription(attr(e, "description", ""));
                // With no order attribute, the group's current parameter count is used, so the
                // export goes after those already added. For example, the third export in a group
                // gets 2.
                ep.setOrder(intAttr(e, "order", x.group.getParameters().size()));
                // The default id is the group id plus the name, e.g. group align and name input
                // give align.input.
                ep.setID(attr(e, "id", x.group.getID() + "." + ep.getName()));
                x.group.addParameter(ep);
                // The link is two-way: the shown parameter also knows its export.
                linked.setExportedParameter(ep);
                // Registering the new id lets later exports, in this round or the next, and all
                // connections refer to it.
                parametersById.put(ep.getID(), ep);
                exports.remove(x);
                progress = true;
            }
        }
        // What is left had a link that never resolved: either the id does not exist or exports
        // link to each other in a cycle.
        for (Export x : exports) {
            logger.warning("Exported parameter " + x.element.getAttributeValue("id") + " links to the unknown parameter " + x.element.getAttributeValue("link"));
        }

        // Connections are stored symmetrically, with each end listing the other. The contains
        // checks stop duplicates when a connection appears twice in the XML or is written once
        // from each side.
        for (Element c : connections) {
            Parameter source = parametersById.get(c.getAttributeValue("source"));
            Parameter sink = parametersById.get(c.getAttributeValue("sink"));
            // An unknown end drops only this connection; the rest of the workflow still loads.
            if (source == null || sink == null) {
                logger.warning("Connection " + c.getAttributeValue("source") + " -> " + c.getAttributeValue("sink") + " names an unknown parameter");
                continue;
            }
            if (!source.getConnections().contains(sink)) {
                source.addConnection(sink);
            }
            if (!sink.getConnections().contains(source)) {
                sink.addConnection(source);
            }
        }
        return mg;
    }

    /**
     * An input or output element of a group: an exported parameter, made once every parameter
     * is known.
     */
    private static class Export {
        final Element element;
        /**
         * The group whose input or output child this was; it receives the exported parameter.
         */
        final ModuleGroup group;

        Export(Element element, ModuleGroup group) {
            this.element = element;
            this.group = group;
        }
    }

    /**
     * Reads one group, and recursively its nested groups, in document order. Module parameters
     * enter parametersById as each module is read. Group inputs and outputs and connections are
     * only queued, because they may name parameters that appear later or in other groups.
     */
    private static void readModuleGroup(Element e, ModuleGroup mg, Map<String, Parameter> parametersById,
            List<Export> exports, List<Element> connections) {
        readCommon(e, mg);
        // When the attribute is absent, annotations are visible.
        mg.setAnnotationsVisible(boolAttr(e, "annotationsVisible", true));

        // variables are listed under "variables", or (as pipescript also takes them) directly
        List<Element> varElements = new LinkedList<Element>();
        Element vars = e.getFirstChildElement("variables");
        if (vars != null) {
            Elements list = vars.getChildElements("variable");
            for (int i = 0; i < list.size(); i++) {
                varElements.add(list.get(i));
            }
        }
        // Both forms go into one list, the variables block first, and are read the same way.
        Elements direct = e.getChildElements("variable");
        for (int i = 0; i < direct.size(); i++) {
            varElements.add(direct.get(i));
        }
        for (Element v : varElements) {
            Variable var = new Variable(mg);
            var.setName(attr(v, "name", ""));
            // getValue is the element's whole text content, untrimmed.
            var.setValue(v.getValue());
            var.setDescription(attr(v, "description", ""));
            var.setRequired(boolAttr(v, "required", false));
            var.setSecret(boolAttr(v, "secret", false));
            var.setOrder(intAttr(v, "order", Integer.MAX_VALUE));
            // A rejected name loses only that variable; the exception is logged and the loop goes
            // on.
            try {
                mg.setVariableValue(var.getName(), var);
            } catch (InvalidVariableNameException ex) {
                logger.warning(ex.getMessage());
            }
        }

        Element anns = e.getFirstChildElement("annotations");
        if (anns != null) {
            Elements list = anns.getChildElements("annotation");
            for (int i = 0; i < list.size(); i++) {
                mg.addAnnotation(readAnnotation(list.get(i)));
            }
        }

        // Children are taken in document order. Names not handled here, such as variables,
        // annotations, authors, tag or icon, which were read above, leave m null and are skipped.
        Elements children = e.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element c = children.get(i);
            String n = c.getLocalName();
            Module m = null;
            if (n.equals("input") || n.equals("output")) {
                exports.add(new Export(c, mg));
            } else if (n.equals("connections")) {
                Elements list = c.getChildElements("connection");
                for (int j = 0; j < list.size(); j++) {
                    connections.add(list.get(j));
                }
            } else if (n.equals("moduleGroup")) {
                // The child group gets mg as its parent and shares the same map and queues.
                ModuleGroup child = new ModuleGroup(mg);
                readModuleGroup(c, child, parametersById, exports, connections);
                m = child;
            } else if (n.equals("module")) {
                // Without smartline="true" the module is a plain ConcreteModule.
                ConcreteModule cm = boolAttr(c, "smartline", false) ? new SmartlineModule(mg) : new ConcreteModule(mg);
                readConcreteModule(c, cm);
                m = cm;
            } else if (n.equals("viewerModule")) {
                ViewerModule vm = new ViewerModule(mg);
                vm.setExecLocation(attr(c, "location", ""));
                vm.setPreDefinedParameter(attr(c, "predefinedParameter", ""));
                m = vm;
            } else if (n.equals("conditionalModule")) {
                ConditionalModule cm = new ConditionalModule(mg);
                Element code = c.getFirstChildElement("sourceCode");
                cm.setSourceCode(code == null ? "" : code.getValue());
                m = cm;
            } else if (n.equals("webServiceModule")) {
                WebServiceModule wm = new WebServiceModule(mg);
                wm.setWSDLLocation(attr(c, "wsdl", ""));
                wm.setSelectedInterface(attr(c, "interface", ""));
                wm.setSelectedOperation(attr(c, "operation", ""));
                m = wm;
            } else if (n.equals("cloudModule")) {
                CloudStorageModule cs = new CloudStorageModule(mg);
                // As with data modules, a cloud module is a source unless the attribute says
                // otherwise.
                cs.setSource(boolAttr(c, "source", true));
                cs.setVendor(attr(c, "vendor", ""));
                // Values are read with the enclosing group as their scope.
                cs.setValues(readValues(c.getFirstChildElement("values"), mg));
                m = cs;
            } else if (n.equals("dataModule") || n.equals("studyModule")) {
                m = readDataModule(c, mg, n.equals("studyModule"));
            }
            if (m == null) {
                continue;
            }
            // Groups and data modules already ran readCommon, in readModuleGroup and
            // readDataModule. Running it again would add their authors, tags and citations a
            // second time.
            if (!(m instanceof ModuleGroup) && !(m instanceof DataModule)) {
                readCommon(c, m);
            }
            if (m instanceof DataModule) {
                // A data module has already read its own parameters, so here they are only
                // registered by id.
                for (Parameter p : m.getParameters()) {
                    parametersById.put(p.getID(), p);
                }
            } else if (!(m instanceof ModuleGroup)) {
                // (a group's input and output elements are its exports)
                readParameters(c, m, parametersById);
            }
            // The module is added to the group only once its fields and parameters are set.
            mg.addModule(m);
        }
    }

    /**
     * Fills the fields every module kind shares. Missing attributes give empty strings or a 0,0
     * position, while creationDate keeps whatever the module already held.
     */
    private static void readCommon(Element e, Module m) {
        m.setID(attr(e, "id", ""));
        m.setName(attr(e, "name", ""));
        m.setDescription(attr(e, "description", ""));
        m.setPackageName(attr(e, "package", ""));
        m.setPackageVersion(attr(e, "packageVersion", ""));
        m.setVersion(attr(e, "version", ""));
        m.setCreationDate(attr(e, "creationDate", m.getCreationDate()));
        m.setPosition(intAttr(e, "posX", 0), intAttr(e, "posY", 0));
        m.setURI(childText(e, "uri", ""));
        Element icon = e.getFirstChildElement("icon");
        // No icon element gives null, not an empty string. The text is trimmed of whitespace
        // around the encoded data.
        m.setIconData(icon == null ? null : icon.getValue().trim());
        Element authors = e.getFirstChildElement("authors");
        if (authors != null) {
            Elements list = authors.getChildElements("author");
            for (int i = 0; i < list.size(); i++) {
                Author a = new Author();
                a.setFullName(attr(list.get(i), "fullName", ""));
                a.setEmail(attr(list.get(i), "email", ""));
                // The author's website attribute fills the URI field.
                a.setURI(attr(list.get(i), "website", ""));
                m.addModuleAuthor(a);
            }
        }
        Elements tags = e.getChildElements("tag");
        for (int i = 0; i < tags.size(); i++) {
            m.addTag(tags.get(i).getValue());
        }
        Element citations = e.getFirstChildElement("citations");
        if (citations != null) {
            Elements list = citations.getChildElements("citation");
            for (int i = 0; i < list.size(); i++) {
                m.addCitation(new Citation(list.get(i).getValue()));
            }
        }
    }

    /**
     * Reads only execution settings and metadata actions; the caller reads the common fields and
     * parameters afterwards.
     */
    private static void readConcreteModule(Element e, ConcreteModule cm) {
        cm.setExecLocation(attr(e, "location", ""));
        cm.setExecutableVersion(attr(e, "executableVersion", ""));
        cm.setEnvironmentVariables(attr(e, "environmentVariables", ""));
        cm.setGridVariables(attr(e, "gridVariables", ""));
        cm.setMPIEnabled(boolAttr(e, "mpiEnabled", false));
        cm.setMPINumSlots(attr(e, "mpiNumSlots", ""));
        cm.setMPIParallelEnv(attr(e, "mpiParallelEnv", ""));
        cm.setPreserveInputFilename(boolAttr(e, "preserveInputFilename", false));
        cm.setRequireNetAccess(boolAttr(e, "requireNetAccess", false));
        cm.setSeparateInstanceDir(boolAttr(e, "separateInstanceDir", false));
        List<MetadataAction> actions = new LinkedList<MetadataAction>();
        Elements list = e.getChildElements("metadataAction");
        for (int i = 0; i < list.size(); i++) {
            Element a = list.get(i);
            // The name and value options default to Specified with empty text. An action attribute
            // naming no constant falls back to APPEND.
            MetadataAction ma = new MetadataAction(
                    enumAttr(a, "action", MetadataAction.Action.APPEND),
                    attr(a, "xpath", ""),
                    attr(a, "nameOption", "Specified"), attr(a, "nameValue", ""),
                    readStringExtract(a.getFirstChildElement("nameExtract")),
                    attr(a, "valueOption", "Specified"), attr(a, "valueValue", ""),
                    readStringExtract(a.getFirstChildElement("valueExtract")));
            if (boolAttr(a, "auto", false)) {
                // Table settings apply only when auto is true, with comma as the default delimiter
                // and ROWS_AS_PARENTS as the default hierarchy.
                ma.setAuto(attr(a, "tableSource", ""), attr(a, "delimiter", ","),
                        boolAttr(a, "columnHeaders", false), boolAttr(a, "rowHeaders", false),
                        enumAttr(a, "hierarchy", MetadataAction.Hierarchy.ROWS_AS_PARENTS));
            }
            actions.add(ma);
        }
        cm.setMetadataActions(actions);
    }

    /**
     * Builds the whole data or study module, parameters included, whereas other module kinds get
     * their parameters from readParameters.
     */
    private static DataModule readDataModule(Element e, ModuleGroup mg, boolean study) {
        DataModule dm = new DataModule(mg);
        readCommon(e, dm);
        dm.setSource(boolAttr(e, "source", true));
        // The type is set here from the attribute and set again once the parameter has been read.
        dm.setType(attr(e, "type", Parameter.TYPE_FILE));
        dm.setDirMode(boolAttr(e, "dirSource", false));
        dm.setDirModeRecursive(boolAttr(e, "dirRecursive", false));
        dm.setDirSourceUseFilters(boolAttr(e, "useDirSourceFilters", false));
        dm.setDirSourceFilterType(intAttr(e, "dirSourceFilterType", DataModule.FILTER_TYPE_ANY));
        Element filters = e.getFirstChildElement("dirSourceFilters");
        if (filters != null) {
            Elements list = filters.getChildElements("filter");
            for (int i = 0; i < list.size(); i++) {
                dm.addDirSourceFilter(attr(list.get(i), "condition", ""), list.get(i).getValue());
            }
        }
        Element types = e.getFirstChildElement("fileTypes");
        if (types != null) {
            dm.setFileTypes(readFiletypes(types));
        }
        if (study) {
            StudyProperties sp = new StudyProperties(dm);
            sp.setGroupAsOutput(boolAttr(e, "groupAsOutput", false));
            dm.setStudyProperties(sp);
        }
        // the module's one parameter, as written under input or output
        ConcreteParameter p = (ConcreteParameter) dm.getParameter();
        Element pe = e.getFirstChildElement(dm.isSource() ? "output" : "input");
        if (pe != null) {
            readParameter(pe, p, mg);
            // If the module element has no type attribute, the type falls back to the type read
            // from the parameter's format element.
            dm.setType(attr(e, "type", p.getParameterType()));
        } else {
            // Without an element, the id is built from the module id and the parameter's existing
            // name, e.g. data1 and out give data1.out.
            p.setID(dm.getID() + "." + p.getName());
        }
        // any further parameters (the metadata output of a study)
        Elements children = e.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element c = children.get(i);
            // c != pe skips the element already read into the main parameter; every other input or
            // output becomes an extra parameter.
            if (c != pe && (c.getLocalName().equals("input") || c.getLocalName().equals("output"))) {
                ConcreteParameter extra = new ConcreteParameter();
                readParameter(c, extra, mg);
                dm.addParameter(extra);
            }
        }
        // An absent values element gives an empty list.
        dm.setValues(readValues(e.getFirstChildElement("values"), mg));
        // Unlike the defaulted attributes, this is read raw, so it is null when absent.
        dm.setServerAddress(e.getAttributeValue("serverAddress"));
        return dm;
    }

    /**
     * Each input or output child becomes a ConcreteParameter, whose values take the module's
     * parent group as scope.
     */
    private static void readParameters(Element e, Module m, Map<String, Parameter> parametersById) {
        Elements children = e.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element c = children.get(i);
            if (!c.getLocalName().equals("input") && !c.getLocalName().equals("output")) {
                continue;
            }
            ConcreteParameter p = new ConcreteParameter();
            readParameter(c, p, m.getParentModule());
            m.addParameter(p);
            // An id is built only when the attribute is missing, e.g. module bet and name Input
            // give bet.Input. This must come after readParameter, which sets the name.
            if (c.getAttribute("id") == null) {
                p.setID(m.getID() + "." + p.getName());
            }
            // A later parameter with the same id replaces this one in the map.
            parametersById.put(p.getID(), p);
        }
    }

    /**
     * Reads attributes, then format, then required and enabled, values and the repeated children.
     * The id is left as it was when the attribute is missing, so callers can build one.
     */
    private static void readParameter(Element e, ConcreteParameter p, ModuleGroup scope) {
        p.setInput(e.getLocalName().equals("input"));
        p.setName(attr(e, "name", ""));
        if (e.getAttribute("id") != null) {
            p.setID(e.getAttributeValue("id"));
        }
        p.setDescription(attr(e, "description", ""));
        // Missing order gives -1, and prefixSpaced below defaults to true.
        p.setOrder(intAttr(e, "order", -1));
        p.setCLPrefix(attr(e, "prefix", ""));
        p.setCLPrefixSpaced(boolAttr(e, "prefixSpaced", true));
        p.setCLPrefixForAllArguments(boolAttr(e, "prefixAllArgs", false));
        p.setTransformedParameterIncluded(boolAttr(e, "includeTransformedParameter", false));
        p.setIsMetadata(boolAttr(e, "isMetadata", false));
        p.setIsListFile(boolAttr(e, "isListFile", false));
        p.setHideData(boolAttr(e, "hideData", false));
        p.setPredefinedParameterFlag(boolAttr(e, "predefined", false));
        p.setUnknownNumberOfArguments(boolAttr(e, "unknownArgs", false));
        p.setDepth(intAttr(e, "depth", 0));
        p.setDegree(intAttr(e, "degree", 0));

        Element format = e.getFirstChildElement("format");
        if (format != null) {
            // Without a format element, type and cardinality stay as the new parameter had them.
            // With one, they default to TYPE_FILE and 1.
            p.setParameterType(attr(format, "type", Parameter.TYPE_FILE));
            p.setCardinality(intAttr(format, "cardinality", 1));
            p.setCardinalityBase(attr(format, "cardinalityBase", ""));
            p.setTransformationBase(attr(format, "transformationBase", ""));
            Element types = format.getFirstChildElement("fileTypes");
            if (types != null) {
                p.setFileTypes(readFiletypes(types));
            }
            Elements enums = format.getChildElements("enumeration");
            for (int i = 0; i < enums.size(); i++) {
                p.addEnumeration(enums.get(i).getValue());
            }
        }
        // required and enabled last: setRequired(true) also enables
        p.setRequired(boolAttr(e, "required", false));
        // With no enabled attribute, a required parameter loads enabled and an optional one
        // disabled.
        p.setEnabled(boolAttr(e, "enabled", p.isRequired()));

        p.setValues(readValues(e.getFirstChildElement("values"), scope));

        Elements list = e.getChildElements("transform");
        for (int i = 0; i < list.size(); i++) {
            Element t = list.get(i);
            // A transform without an order takes its 0-based position among the transform
            // elements. The type defaults to APPEND, and the text and replacement are passed as
            // written.
            p.addTransformation(new Transformation(intAttr(t, "order", i),
                    attr(t, "type", Transformation.APPEND), t.getValue(), attr(t, "replacement", "")));
        }
        list = e.getChildElements("dependent");
        for (int i = 0; i < list.size(); i++) {
            p.addDependent(list.get(i).getValue());
        }
        list = e.getChildElements("dependee");
        for (int i = 0; i < list.size(); i++) {
            p.addDependee(list.get(i).getValue());
        }
        list = e.getChildElements("metadataElement");
        for (int i = 0; i < list.size(); i++) {
            Element me = list.get(i);
            p.addMetadataElement(new MetadataElement(attr(me, "xpath", ""),
                    enumAttr(me, "location", MetadataElement.Location.END),
                    attr(me, "prefix", ""), boolAttr(me, "spaceAfterPrefix", true)));
        }
        // A missing stringExtract element sets null.
        p.setStringExtract(readStringExtract(e.getFirstChildElement("stringExtract")));
    }

    /**
     * The rule test compares case-sensitively: STRING_MATCH, or no rule, builds a start/end
     * extract. Any other text, even string_match, builds a delimiter/row/column extract, with row
     * and column defaulting to 1.
     */
    private static StringExtract readStringExtract(Element e) {
        if (e == null) {
            return null;
        }
        // source is matched ignoring case and defaults to STDOUT.
        StringExtract.Source source = enumAttr(e, "source", StringExtract.Source.STDOUT);
        StringExtract se;
        if (attr(e, "rule", "STRING_MATCH").equals(StringExtract.Rule.STRING_MATCH.name())) {
            se = new StringExtract(source, attr(e, "start", ""), attr(e, "end", ""), boolAttr(e, "caseSensitive", false));
        } else {
            se = new StringExtract(source, attr(e, "delimiter", ""), intAttr(e, "row", 1), intAttr(e, "column", 1));
        }
        se.setSkipLines(intAttr(e, "skipLines", 0));
        se.setSkipLinesCountEmpty(boolAttr(e, "skipLinesCountEmpty", false));
        return se;
    }

    /**
     * Each filetype's need children become one list passed in a single addNeeds call; the list is
     * empty when there are none.
     */
    private static List<Filetype> readFiletypes(Element fileTypes) {
        List<Filetype> result = new LinkedList<Filetype>();
        Elements list = fileTypes.getChildElements("filetype");
        for (int i = 0; i < list.size(); i++) {
            Element f = list.get(i);
            Filetype ft = new Filetype(attr(f, "name", ""), attr(f, "extension", ""), attr(f, "description", ""));
            List<String> needs = new LinkedList<String>();
            Elements ns = f.getChildElements("need");
            for (int j = 0; j < ns.size(); j++) {
                needs.add(ns.get(j).getValue());
            }
            ft.addNeeds(needs);
            result.add(ft);
        }
        return result;
    }

    /**
     * An absent element gives an empty list, never null, so callers can pass the result straight
     * to setValues.
     */
    private static List<Variable> readValues(Element values, ModuleGroup mg) {
        List<Variable> result = new LinkedList<Variable>();
        if (values == null) {
            return result;
        }
        Elements list = values.getChildElements("value");
        for (int i = 0; i < list.size(); i++) {
            Variable v = new Variable(mg);
            v.setValue(list.get(i).getValue());
            v.setMetadata(attr(list.get(i), "metadata", ""), false);
            v.setLocalMetadata(attr(list.get(i), "localMetadata", ""));
            result.add(v);
        }
        return result;
    }

    /**
     * An image annotation takes its trimmed text as encoded data, with width and height 0 when
     * missing. Any other type, or none, keeps the text untrimmed. The background defaults to the
     * new annotation's own.
     */
    private static Annotation readAnnotation(Element e) {
        Annotation a = new Annotation();
        a.setPosition(intAttr(e, "posX", 0), intAttr(e, "posY", 0));
        a.setExpanded(boolAttr(e, "expanded", true));
        a.setBackground(attr(e, "background", a.getBackground()));
        if (Annotation.TYPE_IMAGE.equals(attr(e, "type", Annotation.TYPE_TEXT))) {
            a.setEncodedImage(e.getValue().trim(), intAttr(e, "width", 0), intAttr(e, "height", 0));
        } else {
            a.setText(e.getValue());
        }
        return a;
    }

    // < attribute helpers >

    private static String attr(Element e, String name, String def) {
        // An empty attribute gives the empty string; only a missing one gives def.
        Attribute a = e.getAttribute(name);
        return a == null ? def : a.getValue();
    }

    private static boolean boolAttr(Element e, String name, boolean def) {
        Attribute a = e.getAttribute(name);
        // parseBoolean ignores case and yields false for anything but true, so yes or 1 reads as
        // false, not as def.
        return a == null ? def : Boolean.parseBoolean(a.getValue().trim());
    }

    private static int intAttr(Element e, String name, int def) {
        Attribute a = e.getAttribute(name);
        if (a == null) {
            return def;
        }
        try {
            // Whitespace is trimmed. A non-number such as 3.5, or an overflowing 9999999999, gives
            // def instead of failing.
            return Integer.parseInt(a.getValue().trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * The constant the attribute names; def when it is missing or names none.
     */
    private static <E extends Enum<E>> E enumAttr(Element e, String name, E def) {
        // Trimmed and compared ignoring case, so " append " gives APPEND. def must not be null,
        // because its class supplies the constants.
        Attribute a = e.getAttribute(name);
        if (a != null) {
            for (E c : def.getDeclaringClass().getEnumConstants()) {
                if (c.name().equalsIgnoreCase(a.getValue().trim())) {
                    return c;
                }
            }
        }
        return def;
    }

    private static String childText(Element e, String name, String def) {
        // Returns the whole, untrimmed text of the first matching child; def applies only when
        // that child is absent.
        Element c = e.getFirstChildElement(name);
        return c == null ? def : c.getValue();
    }

    // </ attribute helpers >
}
