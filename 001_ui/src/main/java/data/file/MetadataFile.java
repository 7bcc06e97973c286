package data.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmValue;

import org.basex.core.Context;
import org.basex.io.serial.Serializer;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.iter.Iter;
import org.basex.query.value.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pipeline.Constants;

public class MetadataFile {

    public static final String EXTENSION = ".xml";
    private final static Context CONTEXT = new Context();
    private String metadataPath;
    private String namespacePrefix;
    private String namespaceValue;
    private boolean isValidXML;
    private String rootNodeName = "";

    public MetadataFile(String metadataPath) {
        this.metadataPath = metadataPath;
        loadNamespace();
    }

    public boolean isValidXML() {
        return this.isValidXML;
    }

    public boolean canWrite() {
        File f = new File(this.metadataPath);
        return f.canWrite();
    }

    public String getPath() {
        return this.metadataPath;
    }

    /**
     * Load XML with DOM, parse root node's namespace value. So later we know if
     * the query or xpath should include name sapce.
     */
    private void loadNamespace() {
        this.isValidXML = false;
        File f = new File(this.metadataPath);
        if (f.exists() && f.canRead()) {
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(f);
                doc.getDocumentElement().normalize();
                NodeList childNodeList = doc.getChildNodes();
                if (childNodeList.getLength() > 0) {
                    Node firstChildNode = doc.getDocumentElement();
                    this.rootNodeName = firstChildNode.getNodeName();
                    NamedNodeMap attrMap = firstChildNode.getAttributes();
                    if (attrMap != null) {
                        Node nsNode = attrMap.getNamedItem("xmlns");//namespace name
                        if (nsNode != null) {
                            String ns = nsNode.getNodeValue();
                            if (ns != null && ns.length() > 0) {
                                this.namespacePrefix = "pipelinens";
                                this.namespaceValue = ns;
                                this.isValidXML = true;
                                return;//namespace found, that's all we want here.
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("MetadataFile Parsing error");
                e.printStackTrace();
                return;//xml file parsing error
            }
            this.isValidXML = true;//it's a valid XML, though no namespace found
        }
    }

    /**
     * Run XQuery on the metadata file
     *
     * @param query if the query does not have $x// then every // in it is
     * replaced with $x// (plus the namespace prefix, if any)
     * @return the query result, or null if the file cannot be read
     * @throws SaxonApiException
     */
    public XdmValue runXQuery(String query) throws SaxonApiException {
        File f = new File(this.metadataPath);
        if (f.exists() && f.canRead()) {
            if (!query.contains("$x//")) {
                if (this.namespaceValue != null && this.namespaceValue.length() > 0) {
                    query = query.replace("//", "$x//" + this.namespacePrefix + ":");
                } else {
                    query = query.replace("//", "$x//");
                }
            }
            String metapath = this.metadataPath;
            if (Constants.isWindows) {
                metapath = metapath.replace("\\", "/");
            }
            String queryFull = "for $x in doc(" + toStringLiteral(metapath) + ")\n" + query;
            Processor proc = new Processor(false);
            XQueryCompiler comp = proc.newXQueryCompiler();
            if (this.namespaceValue != null && this.namespaceValue.length() > 0) {
                comp.declareNamespace(this.namespacePrefix, this.namespaceValue);
            }
            XQueryExecutable exp = comp.compile(queryFull);
            XdmValue xv = exp.load().evaluate();
            return xv;
        }
        return null;
    }

    /**
     * Run the query and check whether its non-empty result equals the key.
     *
     * @throws SaxonApiException
     */
    public boolean runXQuery(String query, String key) throws SaxonApiException {
        XdmValue xv = runXQuery(query);
        if (xv != null && xv.size() > 0) {
            if (xv.toString().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public String getElementVaule(String xpath) {
        String q = "return data(" + xpath + ")";
        try {
            XdmValue xv = runXQuery(q);
            if (xv != null && xv.size() == 1) {
                return xv.itemAt(0).toString();
            }
        } catch (Exception ex) {
            //ok, fail to get it
        }
        return null;
    }

    public String getMetadataPath() {
        return this.metadataPath;
    }

    /**
     * Adds an element to the xml, then return a file. if you set output to
     * null, then it will write file to the original metadata file; otherwise,
     * it will use the output provided. the caller should use the return as the
     * result.
     *
     * @throws Exception
     */
    public File addElement(String path, String elementName, String elementValue, File output) throws Exception {
        if (path == null || path.trim().length() == 0) {
            path = "//" + this.rootNodeName;//the root element
        }
        String xpath = processXpath(path);
        String metapath = this.metadataPath;
        if (Constants.isWindows) {
            metapath = metapath.replace("\\", "/");
        }
        String value = "";
        if (elementName == null || elementName.trim().length() == 0) {
            Random generator = new Random();
            elementName = "element-" + generator.nextInt(999999);
        }
        value = "element {" + toStringLiteral(elementName) + "} {" + toStringLiteral(String.valueOf(elementValue)) + "}";
        String query = "";
        if (this.namespaceValue != null && this.namespaceValue.length() > 0) {
            query += ("declare namespace " + this.namespacePrefix + "=" + "'" + this.namespaceValue + "';"
                    + "\n");
        }
        query += (
                " copy $d := " + "doc(" + toStringLiteral(metapath) + ")\n"
                + "modify ( \n"
                + " for $t in " + xpath + "\n"
                + " return insert node " + value + " into $t\n"
                + " )\n"
                + "return $d");
        File outputFile = output;
        if (outputFile == null) {
            outputFile = new File(metapath);
        }
        serialize(query, outputFile);
        return outputFile;
    }

    /**
     * Update an XML file. The same as the addElement, you could set output to
     * NULL which means it will write to the original file; You could also
     * specify an output files, but then you must use the output file's path
     * later to process it, if you want to modify it further.
     *
     * @throws Exception
     */
    public File updateElement(String path, String newValue, File output) throws Exception {
        String xpath = processXpath(path);
        String metapath = this.metadataPath;
        if (Constants.isWindows) {
            metapath = metapath.replace("\\", "/");
        }
        String query = "";
        if (this.namespaceValue != null && this.namespaceValue.length() > 0) {
            query += ("declare namespace " + this.namespacePrefix + "=" + "'" + this.namespaceValue + "';"
                    + "\n");
        }
        // single quotes are doubled so the value stays inside the string literal
        query +=
                (
                " copy $d := " + "doc(" + toStringLiteral(metapath) + ")\n"
                + "modify ( \n"
                + " for $t in " + xpath + "\n"
                + " return replace value of node $t with '" + String.valueOf(newValue).replace("'", "''") + "'\n"
                + " )\n"
                + "return $d");
        File outputFile = output;
        if (outputFile == null) {
            outputFile = new File(metapath);
        }
        serialize(query, outputFile);
        return outputFile;
    }

    /**
     * Remove an element from the xml file. The same as the addElement, you
     * could set output to NULL which means it will write to the original file;
     * You could also specify an output files, but then you must use the output
     * file's path later to process it, if you want to modify it further.
     *
     * @throws Exception
     */
    public File removeElement(String path, File output) throws Exception {
        String xpath = processXpath(path);
        String metapath = this.metadataPath;
        if (Constants.isWindows) {
            metapath = metapath.replace("\\", "/");
        }
        String query = "";
        if (this.namespaceValue != null && this.namespaceValue.length() > 0) {
            query += ("declare namespace " + this.namespacePrefix + "=" + "'" + this.namespaceValue + "';"
                    + "\n");
        }
        query +=
                (
                " copy $d := " + "doc(" + toStringLiteral(metapath) + ")\n"
                + "modify ( \n"
                + " for $t in " + xpath + "\n"
                + " return delete node $t\n"
                + " )\n"
                + "return $d");
        File outputFile = output;
        if (outputFile == null) {
            outputFile = new File(metapath);
        }
        serialize(query, outputFile);
        return outputFile;
    }

    private static String toStringLiteral(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    private String processXpath(String path) {
        String p = path;
        if (!path.contains("$d//")) {
            if (this.namespaceValue != null && this.namespaceValue.length() > 0) {
                p = path.replace("//", "$d//" + this.namespacePrefix + ":");
            } else {
                p = path.replace("//", "$d//");
            }
        }

        return p;
    }

    private static void serialize(final String query, final File output)
            throws QueryException, IOException {
        final QueryProcessor proc = new QueryProcessor(query, CONTEXT);
        try {
            Iter iter = proc.iter();
            FileOutputStream fos = new FileOutputStream(output);
            try {
                Serializer xml = proc.getSerializer(fos);
                Item item;
                while ((item = iter.next()) != null) {
                    xml.serialize(item);
                }
                xml.close();
            } finally {
                fos.close();
            }

            System.out.println();
        } finally {
            proc.close();
        }
    }
}
