package execution.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Miscellaneous XML methods for execution classes
 *
 */
public class XMLUtil {

    /**
     * Builds a partial copy of the elements along a comma separated path,
     * starting at {@code fromElement}, wrapped in a "Root" element.
     *
     * @param path
     */
    public static Element getElementByPath(String path, Element fromElement) {
        // The first token stands for fromElement itself and is not matched. Each later token
        // selects a child of the previous match, so "a,b,c" gives Root > copy of fromElement >
        // copy of child b > copy of its child c.
        String[] tokens = path.split(",");

        Element root = null;
        Element parent = null;

        outerloop:
        for (String s : tokens) {
            if (root != null) {
                List<Element> children = fromElement.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    Element e = children.get(i);
                    // A child matches by name or by its type attribute, and the first match wins.
                    // A token with no match is skipped, and the next token is tried against the
                    // same element.
                    if (s.equals(e.getName()) || s.equals(e.getAttributeValue("type"))) {
                        Element clone = partialCloneElement(e);
                        parent.addContent(clone);
                        parent = clone;
                        fromElement = e;
                        continue outerloop;
                    }
                }
            } else {
                root = new Element("Root");
                // A one-token path yields an empty Root.
                if (tokens.length <= 1) {
                    return root;
                } else {
                    Element top = partialCloneElement(fromElement);
                    root.addContent(top);
                    parent = top;
                }
            }
        }

        return root;
    }

    /**
     * Copies only the name and attributes; children and text are left out.
     */
    private static Element partialCloneElement(Element orig) {
        Element clone = new Element(orig.getName());
        List<Attribute> attributes = orig.getAttributes();
        for (Attribute attr : attributes) {
            clone.setAttribute(attr.getName(), attr.getValue());
        }
        return clone;
    }

    /**
     * Takes an element (the output path), and returns any and all values
     * that match the path from element {@code root}.  If a blank
     * list is returned, this indicates that {@code root}
     * does not match the path.
     *
     * @param outputPath
     * @param root
     * @return List of Strings
     */
    public static List<String> getValues(Element outputPath, Element root, boolean soapRoot, Map<String, Element> refs) {
        List<String> results = new ArrayList<String>();

        List<Element> pathChildren = outputPath.getChildren();
        List<Element> resultChildren = root.getChildren();
        Element responseRoot = null;

        if (soapRoot) {
            // Check to see if this is a SOAP element
            for (Element e : resultChildren) {
                if (e.getName().equals("Body")) {
                    resultChildren = e.getChildren();
                    for (Element be : resultChildren) {
                        if (be.getAttributeValue("id") != null) {
                            if (refs == null) {
                                refs = new HashMap<String, Element>();
                            }

                            refs.put(be.getAttributeValue("id"), be);
                        }
                    }
                    break;
                }
            }

            // The first child of Body, or of root when there is no Body, is taken as the response,
            // so at least one child must exist.
            responseRoot = resultChildren.get(0);
            resultChildren = responseRoot.getChildren();
        } else {
            responseRoot = root;
        }

        if (!pathChildren.isEmpty()) {
            for (Element pathChild : pathChildren) {
                if (!resultChildren.isEmpty()) {
                    for (Element resultChild : resultChildren) {
                        String type = pathChild.getAttributeValue("type");
                        // A result child matches by the path child's type attribute or name, or
                        // always when the path child carries an "any" attribute.
                        if ((resultChild.getName().equals(type))
                                || (resultChild.getName().equals(pathChild.getName()))
                                || (pathChild.getAttribute("any") != null)) {
                            results.addAll(getValues(pathChild, resultChild, false, refs));
                        }
                    }
                } else {
                    // When the response has no children, its own values are added once for each
                    // path child.
                    results.addAll(getResultValues(responseRoot, outputPath, refs));
                }
            }
        } else {
            results.addAll(getResultValues(responseRoot, outputPath, refs));
        }

        return results;
    }

    /**
     * Returns the string values of the terminal elements that would be pointed
     * to via the tree structure of e
     *
     * @param e
     * @return
     */
    private static List<String> getResultValues(Element e, Element outputPath, Map<String, Element> refs) {
        List<String> ret = new LinkedList<String>();
        // A leaf gives its text, or the values behind its href. A non-leaf is returned as
        // serialized XML.
        if (e.getChildren().isEmpty()) {
            List<String> refVals = getReferenceValues(e, outputPath, refs);
            if (refVals == null) {
                ret.add(e.getValue());
            } else {
                ret.addAll(refVals);
            }
        } else {
            XMLOutputter outputter = new XMLOutputter();
            ret.add(outputter.outputString(e));
        }
        return ret;
    }

    private static List<String> getReferenceValues(Element linkElement, Element outputPath, Map<String, Element> refs) {
        String href = linkElement.getAttributeValue("href");
        // Null, rather than an empty list, tells the caller there is no href.
        if (href == null) {
            return null;
        }

        List<String> ret = new LinkedList<String>();
        // "#id1" is looked up as "id1", and refs must hold that id.
        if (href.startsWith("#")) {
            href = href.substring(1);
        }

        Element destElement = refs.get(href);
        ret.addAll(getValues(outputPath, destElement, false, refs));
        return ret;
    }
}
