/*
 * Parses the text given at construction when tryParse is called, and getCommand and
 * getParameterMapping hold results only after that call. The command name comes from the root's
 * name attribute, and each param child element becomes a DataObject keyed by its name attribute.
 * Text that does not parse, or whose root is not a named command, yields false.
 */
package network.net;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a command written by XMLProtocolGenerator: its name and its parameters by name.
 */
public class XMLProtocolParser {

    private final String xml;
    private String command;
    /**
     * Keeps params in document order, and a repeated name keeps its first position but the last
     * value.
     */
    private final Map<String, DataObject> parameterMapping = new LinkedHashMap<String, DataObject>();

    public XMLProtocolParser(String xml) {
        this.xml = xml;
    }

    /**
     * @return false when the text is not a protocol command
     */
    public boolean tryParse() {
        if (xml == null) {
            return false;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Secure processing and the three features below keep the parser from loading external
            // entities or DTDs named in the received text.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(null);
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();
            if (!XMLProtocolGenerator.ROOT.equals(root.getTagName()) || !root.hasAttribute("name")) {
                return false;
            }
            command = root.getAttribute("name");
            NodeList params = root.getChildNodes();
            for (int i = 0; i < params.getLength(); i++) {
                Node n = params.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE || !XMLProtocolGenerator.PARAM.equals(n.getNodeName())) {
                    continue;
                }
                Element p = (Element) n;
                String name = p.getAttribute("name");
                String type = p.hasAttribute("type") ? p.getAttribute("type") : DataObject.TYPE_STRING;
                // null="true" gives a null value, matching how the generator writes one; otherwise
                // the element's text is used, which is "" for an empty element.
                String value = "true".equals(p.getAttribute("null")) ? null : p.getTextContent();
                parameterMapping.put(name, new DataObject(name, value, type));
            }
            return true;
        } catch (Exception ex) {
            // Resets what was gathered, so a throw part way through does not leave a partial
            // command or mapping.
            command = null;
            parameterMapping.clear();
            return false;
        }
    }

    public String getCommand() {
        return command;
    }

    public Map<String, DataObject> getParameterMapping() {
        return parameterMapping;
    }

    public String getXml() {
        return xml;
    }
}
