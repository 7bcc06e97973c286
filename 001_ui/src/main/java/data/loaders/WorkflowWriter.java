package data.loaders;

import data.Annotation;
import data.Author;
import data.Citation;
import data.Filetype;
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
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

/**
 * Writes workflows as .pipe XML, in the form Loader reads back and pipescript reads (see Loader
 * for the elements).
 */
public class WorkflowWriter {

    /**
     * Version of the .pipe format written.
     */
    public static final String FORMAT_VERSION = "1.0";

    /**
     * The private constructor stops instances; the class is only a holder for static methods.
     */
    private WorkflowWriter() {
    }

    /**
     * The workflow as the text of a .pipe file.
     */
    public static String toXML(ModuleGroup mg) {
        // Builds a fresh document on each call; XOM's toXML adds no indentation, unlike save.
        return toDocument(mg).toXML();
    }

    /**
     * Writes the workflow, indented, to the file.
     */
    public static void save(ModuleGroup mg, File file) throws IOException {
        // try-with-resources closes the stream even when building or writing the document throws.
        try (OutputStream out = new FileOutputStream(file)) {
            Serializer s = new Serializer(out, "UTF-8");
            // Indents by two spaces per nesting level; the indentation is only whitespace between
            // elements.
            s.setIndent(2);
            s.write(toDocument(mg));
        }
    }

    /**
     * The root has exactly one child, the top group's element; nested groups are reached through
     * moduleElement's recursion, not from here.
     */
    public static Document toDocument(ModuleGroup mg) {
        Element root = new Element("pipeline");
        root.addAttribute(new Attribute("version", FORMAT_VERSION));
        root.appendChild(moduleGroupElement(mg));
        return new Document(root);
    }

    private static Element moduleGroupElement(ModuleGroup mg) {
        Element e = new Element("moduleGroup");
        writeCommon(e, mg);
        // Always written, as "true" or "false", unlike most boolean attributes, which go through
        // flag.
        e.addAttribute(new Attribute("annotationsVisible", String.valueOf(mg.areAnnotationsVisible())));

        // The variables element is left out entirely when the list is empty.
        List<Variable> vars = mg.getAllVariables();
        if (!vars.isEmpty()) {
            Element ve = new Element("variables");
            for (Variable v : vars) {
                // text writes a null raw value as empty content, so the element exists even
                // without a value.
                Element x = text("variable", v.getRawValue());
                x.addAttribute(new Attribute("name", v.getName()));
                attr(x, "description", v.getDescription());
                if (v.isRequired()) {
                    x.addAttribute(new Attribute("required", "true"));
                }
                if (v.isSecret()) {
                    x.addAttribute(new Attribute("secret", "true"));
                }
                // Integer.MAX_VALUE stands for "no order" here and is left out; an order of 3 is
                // written as order="3".
                if (v.getOrder() != Integer.MAX_VALUE) {
                    x.addAttribute(new Attribute("order", String.valueOf(v.getOrder())));
                }
                ve.appendChild(x);
            }
            e.appendChild(ve);
        }

        List<Annotation> anns = mg.getAnnotations();
        if (!anns.isEmpty()) {
            Element ae = new Element("annotations");
            for (Annotation a : anns) {
                Element x;
                // Text annotations carry their text. Anything else is written as an image, with
                // its encoded data, width and height.
                if (a.isTypeText()) {
                    x = text("annotation", a.getText());
                    x.addAttribute(new Attribute("type", Annotation.TYPE_TEXT));
                } else {
                    // A missing image becomes an empty element, so the annotation still keeps its
                    // position and flags.
                    x = text("annotation", a.getEncodedImage() == null ? "" : a.getEncodedImage());
                    x.addAttribute(new Attribute("type", Annotation.TYPE_IMAGE));
                    x.addAttribute(new Attribute("width", String.valueOf(a.getWidth())));
                    x.addAttribute(new Attribute("height", String.valueOf(a.getHeight())));
                }
                x.addAttribute(new Attribute("posX", String.valueOf(a.getPosition().x)));
                x.addAttribute(new Attribute("posY", String.valueOf(a.getPosition().y)));
                x.addAttribute(new Attribute("expanded", String.valueOf(a.isExpanded())));
                // attr omits the background when it is null or empty.
                attr(x, "background", a.getBackground());
                ae.appendChild(x);
            }
            e.appendChild(ae);
        }

        // exported parameters
        for (Parameter p : mg.getParameters()) {
            // Only ExportedParameter entries of the group's own parameter list are written here;
            // other kinds are skipped.
            if (!(p instanceof ExportedParameter)) {
                continue;
            }
            ExportedParameter ep = (ExportedParameter) p;
            Element x = new Element(ep.isInput() ? "input" : "output");
            x.addAttribute(new Attribute("id", ep.getID()));
            x.addAttribute(new Attribute("name", ep.getName()));
            // The link refers to the inner parameter by its ID, so the linked parameter must be
            // set, or getID fails.
            x.addAttribute(new Attribute("link", ep.getLinkedParameter().getID()));
            x.addAttribute(new Attribute("order", String.valueOf(ep.getOrder())));
            // the own description only, not the one taken from the linked parameter
            attr(x, "description", ep.getDescription().equals(ep.getLinkedDescription()) ? "" : ep.getDescription());
            e.appendChild(x);
        }

        // Connections are collected while the modules are written and appended once after all of
        // them, so they follow every module element of this group.
        Element connections = new Element("connections");
        for (Module m : mg.getModules()) {
            // Each member's element is appended in getModules order, before its outgoing
            // connections are recorded.
            e.appendChild(moduleElement(m));
            // the connections of this scope: from the outputs of its modules
            for (Parameter p : m.getParameters()) {
                // Only outputs are walked, and of their connections only inputs are kept. Each
                // output-to-input link is therefore written once, from its source side.
                if (p.isInput()) {
                    continue;
                }
                for (Parameter c : p.getConnections()) {
                    if (!c.isInput()) {
                        continue;
                    }
                    Element x = new Element("connection");
                    x.addAttribute(new Attribute("source", p.getID()));
                    x.addAttribute(new Attribute("sink", c.getID()));
                    connections.appendChild(x);
                }
            }
        }
        // An empty connections element is left out.
        if (connections.getChildCount() > 0) {
            e.appendChild(connections);
        }
        return e;
    }

    /**
     * Groups and data modules are handled first by their own writers. The remaining branches test
     * kinds in order. CloudStorageModule is a ConcreteModule, so it is excluded from the first
     * branch to reach its own cloudModule branch.
     */
    private static Element moduleElement(Module m) {
        if (m instanceof ModuleGroup) {
            return moduleGroupElement((ModuleGroup) m);
        }
        if (m instanceof DataModule) {
            return dataModuleElement((DataModule) m);
        }
        Element e;
        if (m instanceof ConcreteModule && !(m instanceof CloudStorageModule)) {
            ConcreteModule cm = (ConcreteModule) m;
            e = new Element("module");
            writeCommon(e, m);
            // Inside this branch a SmartlineModule is still written as a plain module element,
            // marked only by smartline="true".
            if (m instanceof SmartlineModule) {
                e.addAttribute(new Attribute("smartline", "true"));
            }
            attr(e, "location", cm.getExecLocation());
            attr(e, "executableVersion", cm.getExecutableVersion());
            attr(e, "environmentVariables", cm.getEnvironmentVariables());
            attr(e, "gridVariables", cm.getGridVariables());
            if (cm.isMPIEnabled()) {
                e.addAttribute(new Attribute("mpiEnabled", "true"));
            }
            // MPI slot and environment values are written whenever they are non-empty, whether or
            // not MPI is enabled.
            attr(e, "mpiNumSlots", cm.getMPINumSlots());
            attr(e, "mpiParallelEnv", cm.getMPIParallelEnv());
            if (cm.isPreserveInputFilename()) {
                e.addAttribute(new Attribute("preserveInputFilename", "true"));
            }
            if (cm.isRequireNetAccess()) {
                e.addAttribute(new Attribute("requireNetAccess", "true"));
            }
            if (cm.isSeparateInstanceDir()) {
                e.addAttribute(new Attribute("separateInstanceDir", "true"));
            }
            // Metadata actions go in as children in list order, before the parameters appended
            // below.
            for (MetadataAction ma : cm.getMetadataActions()) {
                e.appendChild(metadataActionElement(ma));
            }
        } else if (m instanceof ViewerModule) {
            ViewerModule vm = (ViewerModule) m;
            e = new Element("viewerModule");
            writeCommon(e, m);
            attr(e, "location", vm.getExecLocation());
            attr(e, "predefinedParameter", vm.getPreDefinedParameter());
        } else if (m instanceof ConditionalModule) {
            e = new Element("conditionalModule");
            writeCommon(e, m);
            e.appendChild(text("sourceCode", ((ConditionalModule) m).getSourceCode()));
        } else if (m instanceof WebServiceModule) {
            WebServiceModule wm = (WebServiceModule) m;
            e = new Element("webServiceModule");
            writeCommon(e, m);
            attr(e, "wsdl", wm.getWSDLLocation());
            attr(e, "interface", wm.getSelectedInterface());
            attr(e, "operation", wm.getSelectedOperation());
        } else if (m instanceof CloudStorageModule) {
            CloudStorageModule cs = (CloudStorageModule) m;
            e = new Element("cloudModule");
            writeCommon(e, m);
            e.addAttribute(new Attribute("source", String.valueOf(cs.isSource())));
            attr(e, "vendor", cs.getVendor());
            e.appendChild(valuesElement(cs.getValues()));
        } else {
            throw new IllegalArgumentException("Unknown kind of module: " + m.getClass().getName());
        }
        for (Parameter p : m.getParameters()) {
            // Every parameter of these modules must be a ConcreteParameter, or the cast throws
            // ClassCastException.
            e.appendChild(parameterElement((ConcreteParameter) p, true));
        }
        return e;
    }

    private static Element dataModuleElement(DataModule dm) {
        // Study settings decide the element name: non-null gives studyModule, null gives
        // dataModule.
        Element e = new Element(dm.getStudyProperties() != null ? "studyModule" : "dataModule");
        writeCommon(e, dm);
        e.addAttribute(new Attribute("type", dm.getParameterType()));
        e.addAttribute(new Attribute("source", String.valueOf(dm.isSource())));
        // The directory attributes are written only in directory mode. The filter type goes out as
        // its number, so FILTER_TYPE_ANY is written as "0".
        if (dm.isDirMode()) {
            e.addAttribute(new Attribute("dirSource", "true"));
            e.addAttribute(new Attribute("dirRecursive", String.valueOf(dm.isDirModeRecursive())));
            e.addAttribute(new Attribute("useDirSourceFilters", String.valueOf(dm.isDirSourceUsingFilters())));
            e.addAttribute(new Attribute("dirSourceFilterType", String.valueOf(dm.getDirSourceFilterType())));
            if (!dm.getDirSourceFilters().isEmpty()) {
                Element fe = new Element("dirSourceFilters");
                for (DataModule.DirSourceFilter f : dm.getDirSourceFilters()) {
                    Element x = text("filter", f.getValue());
                    x.addAttribute(new Attribute("condition", f.getCondition()));
                    fe.appendChild(x);
                }
                e.appendChild(fe);
            }
        }
        // A null server address writes no attribute. Study settings add groupAsOutput only when
        // present.
        if (dm.getServerAddress() != null) {
            e.addAttribute(new Attribute("serverAddress", dm.getServerAddress()));
        }
        if (dm.getStudyProperties() != null) {
            e.addAttribute(new Attribute("groupAsOutput", String.valueOf(dm.getStudyProperties().isGroupAsOutput())));
        }
        // A data module always gets a fileTypes element, even an empty one. parameterElement adds
        // one only for File parameters.
        e.appendChild(fileTypesElement(dm.getFileTypes()));
        // the parameter without its values: those are the module's (pipescript reads them there)
        e.appendChild(parameterElement((ConcreteParameter) dm.getParameter(), false));
        for (Parameter p : dm.getParameters()) {
            // The identity check skips only the module's own parameter; any other parameter is
            // written with its values.
            if (p != dm.getParameter()) {
                e.appendChild(parameterElement((ConcreteParameter) p, true));
            }
        }
        // The values element is written even when there are no values.
        e.appendChild(valuesElement(dm.getValues()));
        return e;
    }

    /**
     * id, name and position are always written. The remaining attributes appear only when
     * non-empty. The children added here (uri, icon, authors, tags, citations) come before
     * anything the caller appends afterwards.
     */
    private static void writeCommon(Element e, Module m) {
        e.addAttribute(new Attribute("id", m.getID()));
        e.addAttribute(new Attribute("name", m.getName()));
        attr(e, "description", m.getDescription());
        attr(e, "package", m.getPackageName());
        attr(e, "packageVersion", m.getPackageVersion());
        attr(e, "version", m.getVersion());
        attr(e, "creationDate", m.getCreationDate());
        e.addAttribute(new Attribute("posX", String.valueOf(m.getPosition().x)));
        e.addAttribute(new Attribute("posY", String.valueOf(m.getPosition().y)));
        // getURI must not return null, since its length is read; an empty URI writes no uri
        // element.
        if (m.getURI().length() > 0) {
            e.appendChild(text("uri", m.getURI()));
        }
        // A null icon writes no icon element.
        if (m.getIconData() != null) {
            e.appendChild(text("icon", m.getIconData()));
        }
        if (!m.getModuleAuthors().isEmpty()) {
            Element ae = new Element("authors");
            for (Author a : m.getModuleAuthors()) {
                Element x = new Element("author");
                x.addAttribute(new Attribute("fullName", a.getFullName()));
                x.addAttribute(new Attribute("email", a.getEmail()));
                x.addAttribute(new Attribute("website", a.getURI()));
                ae.appendChild(x);
            }
            e.appendChild(ae);
        }
        for (String tag : m.getTags()) {
            e.appendChild(text("tag", tag));
        }
        if (!m.getCitations().isEmpty()) {
            Element ce = new Element("citations");
            for (Citation c : m.getCitations()) {
                ce.appendChild(text("citation", c.getCitationText()));
            }
            e.appendChild(ce);
        }
    }

    /**
     * Writes one parameter as an input or output element. withValues is false only for a data
     * module's own parameter, whose values are written on the module instead.
     */
    private static Element parameterElement(ConcreteParameter p, boolean withValues) {
        Element e = new Element(p.isInput() ? "input" : "output");
        e.addAttribute(new Attribute("id", p.getID()));
        e.addAttribute(new Attribute("name", p.getName()));
        attr(e, "description", p.getDescription());
        // required, enabled, order and prefixSpaced are always written as "true"/"false" or a
        // number. The flags below appear only when true.
        e.addAttribute(new Attribute("required", String.valueOf(p.isRequired())));
        e.addAttribute(new Attribute("enabled", String.valueOf(p.isEnabled())));
        e.addAttribute(new Attribute("order", String.valueOf(p.getOrder())));
        attr(e, "prefix", p.getCLPrefix());
        e.addAttribute(new Attribute("prefixSpaced", String.valueOf(p.isCLPrefixSpaced())));
        flag(e, "prefixAllArgs", p.isUsingCLPrefixForAllArguments());
        flag(e, "includeTransformedParameter", p.isTransformedParameterIncluded());
        flag(e, "isMetadata", p.isMetadata());
        flag(e, "isListFile", p.isListFile());
        flag(e, "hideData", p.isHideData());
        flag(e, "predefined", p.isPredefinedParameter());
        flag(e, "unknownArgs", p.hasUnknownNumberOfArguments());
        // Depth and degree of 0 are left out, so a reader must default them to 0.
        if (p.getDepth() != 0) {
            e.addAttribute(new Attribute("depth", String.valueOf(p.getDepth())));
        }
        if (p.getDegree() != 0) {
            e.addAttribute(new Attribute("degree", String.valueOf(p.getDegree())));
        }

        Element format = new Element("format");
        format.addAttribute(new Attribute("type", p.getParameterType()));
        format.addAttribute(new Attribute("cardinality", String.valueOf(p.getCardinality())));
        attr(format, "cardinalityBase", p.getCardinalityBase());
        attr(format, "transformationBase", p.getTransformationBase());
        // Only File parameters get a fileTypes child inside format.
        if (p.getParameterType().equals(Parameter.TYPE_FILE)) {
            format.appendChild(fileTypesElement(p.getFileTypes()));
        }
        String[] enums = p.getEnumerations();
        // A null enumeration array writes no enumeration children.
        if (enums != null) {
            for (String en : enums) {
                format.appendChild(text("enumeration", en));
            }
        }
        e.appendChild(format);

        // Values appear only when requested and non-empty.
        if (withValues && !p.getValues().isEmpty()) {
            e.appendChild(valuesElement(p.getValues()));
        }
        // Transformations, dependents, dependees and metadata elements are written in list order,
        // each as its own child.
        for (Transformation t : p.getTransformations()) {
            Element x = text("transform", t.getValue());
            x.addAttribute(new Attribute("order", String.valueOf(t.getOrder())));
            x.addAttribute(new Attribute("type", t.getType()));
            attr(x, "replacement", t.getReplacement());
            e.appendChild(x);
        }
        for (String d : p.getDependents()) {
            e.appendChild(text("dependent", d));
        }
        for (String d : p.getDependees()) {
            e.appendChild(text("dependee", d));
        }
        for (MetadataElement me : p.getMetadataElements()) {
            Element x = new Element("metadataElement");
            x.addAttribute(new Attribute("xpath", me.getXPath()));
            // The location enum is written by its constant name.
            x.addAttribute(new Attribute("location", me.getLocation().name()));
            x.addAttribute(new Attribute("prefix", me.getPrefix()));
            x.addAttribute(new Attribute("spaceAfterPrefix", String.valueOf(me.spaceAfterPrefix())));
            e.appendChild(x);
        }
        if (p.getStringExtract() != null) {
            e.appendChild(stringExtractElement("stringExtract", p.getStringExtract()));
        }
        return e;
    }

    private static Element metadataActionElement(MetadataAction ma) {
        Element e = new Element("metadataAction");
        // The action enum is written by its name. The table-related attributes below appear only
        // for automatic actions.
        e.addAttribute(new Attribute("action", ma.getAction().name()));
        e.addAttribute(new Attribute("xpath", ma.getXPath()));
        e.addAttribute(new Attribute("nameOption", ma.getNameOption()));
        e.addAttribute(new Attribute("nameValue", ma.getNameValue()));
        e.addAttribute(new Attribute("valueOption", ma.getValueOption()));
        e.addAttribute(new Attribute("valueValue", ma.getValueValue()));
        if (ma.isAuto()) {
            e.addAttribute(new Attribute("auto", "true"));
            e.addAttribute(new Attribute("tableSource", ma.getTableSource()));
            e.addAttribute(new Attribute("delimiter", ma.getDelimiter()));
            e.addAttribute(new Attribute("columnHeaders", String.valueOf(ma.isColumnHeaders())));
            e.addAttribute(new Attribute("rowHeaders", String.valueOf(ma.isRowHeaders())));
            e.addAttribute(new Attribute("hierarchy", ma.getHierarchy().name()));
        }
        // Each string extract becomes its own child element, nameExtract or valueExtract, only
        // when set.
        if (ma.getNameStringExtract() != null) {
            e.appendChild(stringExtractElement("nameExtract", ma.getNameStringExtract()));
        }
        if (ma.getValueStringExtract() != null) {
            e.appendChild(stringExtractElement("valueExtract", ma.getValueStringExtract()));
        }
        return e;
    }

    private static Element stringExtractElement(String name, StringExtract se) {
        Element e = new Element(name);
        e.addAttribute(new Attribute("source", se.getSource().name()));
        e.addAttribute(new Attribute("rule", se.getRule().name()));
        // STRING_MATCH extracts store start and end markers and case sensitivity. Any other rule
        // stores delimiter, row and column. Skip-line settings are written for both.
        if (se.getRule() == StringExtract.Rule.STRING_MATCH) {
            e.addAttribute(new Attribute("start", se.getStartString()));
            e.addAttribute(new Attribute("end", se.getEndString()));
            e.addAttribute(new Attribute("caseSensitive", String.valueOf(se.isCaseSensitive())));
        } else {
            e.addAttribute(new Attribute("delimiter", se.getDelimiter()));
            e.addAttribute(new Attribute("row", String.valueOf(se.getRow())));
            e.addAttribute(new Attribute("column", String.valueOf(se.getColumn())));
        }
        e.addAttribute(new Attribute("skipLines", String.valueOf(se.getSkipLines())));
        e.addAttribute(new Attribute("skipLinesCountEmpty", String.valueOf(se.isSkipLinesCountEmpty())));
        return e;
    }

    /**
     * Each file type's needs become child need elements of its filetype.
     */
    private static Element fileTypesElement(List<Filetype> types) {
        Element e = new Element("fileTypes");
        for (Filetype ft : types) {
            Element x = new Element("filetype");
            x.addAttribute(new Attribute("name", ft.getName()));
            x.addAttribute(new Attribute("extension", ft.getExtension()));
            x.addAttribute(new Attribute("description", ft.getDescription()));
            for (String n : ft.getNeeds()) {
                x.appendChild(text("need", n));
            }
            e.appendChild(x);
        }
        return e;
    }

    /**
     * Each value's raw text is the element content; metadata and local metadata are added only
     * when non-empty.
     */
    private static Element valuesElement(List<Variable> values) {
        Element e = new Element("values");
        for (Variable v : values) {
            Element x = text("value", v.getRawValue());
            attr(x, "metadata", v.getMetadata());
            attr(x, "localMetadata", v.getLocalMetadata());
            e.appendChild(x);
        }
        return e;
    }

    /**
     * A null value becomes empty content rather than no child, so the element is always present.
     */
    private static Element text(String name, String value) {
        Element e = new Element(name);
        e.appendChild(value == null ? "" : value);
        return e;
    }

    /**
     * Adds the attribute unless the value is empty.
     */
    private static void attr(Element e, String name, String value) {
        // Null is treated like empty; for example, a null description and "" both write no
        // attribute.
        if (value != null && value.length() > 0) {
            e.addAttribute(new Attribute(name, value));
        }
    }

    /**
     * false writes nothing, so only true flags appear in the file.
     */
    private static void flag(Element e, String name, boolean value) {
        if (value) {
            e.addAttribute(new Attribute(name, "true"));
        }
    }
}
