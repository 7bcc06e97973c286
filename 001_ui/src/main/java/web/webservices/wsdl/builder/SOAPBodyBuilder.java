package web.webservices.wsdl.builder;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.ow2.easywsdl.schema.api.ComplexType;
import org.ow2.easywsdl.schema.api.Element;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.FormChoice;

import web.webservices.wsdl.MessagePart;
import web.webservices.wsdl.WSDLParser;

/**
 * Fills a SOAP body element with the values of an operation's input parts.
 *
 */
public class SOAPBodyBuilder {
	final String interfaceName;
	final String operationName;
	final WSDLParser parser;
	
	public SOAPBodyBuilder(final WSDLParser parser, final String interfaceName, final String operationName) {
		this.parser = parser;
		this.interfaceName = interfaceName;
		this.operationName = operationName;
	}
	
	/**
	 * Values are keyed by part name, and each value produces one child element. Children are added
	 * in input-part order to the same body that is returned.
	 */
	public SOAPBodyElement build(SOAPBodyElement body, final Map<String, List<String>> values) throws SOAPException{
		
		for(final MessagePart mp : parser.getInputParts(interfaceName, operationName)){
			final List<String> vals = values.get(mp.getName());
			final String ctName = mp.getType();
			final ComplexType ct = parser.getComplexType(ctName);
			
			// A part whose type names a known complex type is written through that type's matching
			// child element. Any other part becomes an unqualified element named after the part.
			if (ct != null) {
				body = addComplexTypeElementToBody(body, ctName, mp.getName(), vals);
			} else {
				body = addSimpleTypeElementsToBody(body, mp.getName(), vals);
			}
			
		}
		
		return body;
	}

	/**
	 * Add complexType's params to body. We need the complexType where the parameter is defined so
	 * we can find its element.
	 * @throws SOAPException 
	 */
	private SOAPBodyElement addComplexTypeElementToBody(SOAPBodyElement body, final String ctName, final String paramName, final List<String> vals) throws SOAPException {
		final List<Element> elements = parser.getComplexTypeChildElements(ctName);
		for (Element e : elements) {
			final String elemName = e.getQName().getLocalPart();
			// Only the child element whose local name equals the part name is written, once per
			// value, under that element's full QName.
			if (paramName.equals(elemName)) {
				for (String v : vals) {
					body = addElementToBody(body, e, v);
				}
			}
		}
		
		return body;
	}
	
	private SOAPBodyElement addElementToBody(SOAPBodyElement body, final Element e, final String value) throws SOAPException {
		// A local element of a schema with unqualified element forms (the default) has no
		// namespace, though its QName carries the schema's target namespace.
		SOAPElement se = body.addChildElement(e.getForm() == FormChoice.QUALIFIED ? e.getQName() : new QName(e.getQName().getLocalPart()));
	    se.setTextContent(value);
		
		return body;
	}
	
	private SOAPBodyElement addSimpleTypeElementsToBody(SOAPBodyElement body, final String elementName, final List<String> values) throws SOAPException {
		for (String value : values){
			final SOAPElement child = body.addChildElement(new QName("", elementName));
			child.addTextNode(value);
		}
		
		return body;
	}
	
}
