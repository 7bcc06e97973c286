package web.webservices.wsdl;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.parser.XSOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jdom.Element;
import org.ow2.easywsdl.schema.api.All;
import org.ow2.easywsdl.schema.api.Choice;
import org.ow2.easywsdl.schema.api.ComplexType;
import org.ow2.easywsdl.schema.api.Import;
import org.ow2.easywsdl.schema.api.Schema;
import org.ow2.easywsdl.schema.api.Sequence;
import org.ow2.easywsdl.schema.api.SimpleContent;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.schema.impl.ComplexContentImpl;
import org.ow2.easywsdl.schema.impl.ImportImpl;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Annotated;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Attribute;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ComplexContent;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ComplexRestrictionType;
import org.ow2.easywsdl.wsdl.api.Description;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Part;
import org.ow2.easywsdl.wsdl.api.Types;

import web.webservices.WebServiceUI;
import web.webservices.wsdl.builder.ConcreteParameterBuilder;

/**
 * Abstract utility class for parsing WSDL files.
 * 
 */
public abstract class AbstractWSDLParser implements WSDLParser {
	/**
	 * The <strong>WebService</strong> object for which the parser is parsing
	 * the WSDL document.
	 */
	protected WebServiceUI webService;
	/**
	 * Map of complex types specified in the WSDL document. Complex Type names
	 * are used as keys.
	 */
	protected Map<String, ComplexType> complexTypes = new HashMap<String, ComplexType>();

	/**
	 * Map of the XML Schema definition extracted from the WSDL document based
	 * on the complex type name.
	 */
	protected Map<String, XSComplexType> xsComplexTypes = new HashMap<String, XSComplexType>();

	/**
	 * Parsed types are used to build concrete parameter objects ({@link ConcreteParameter}).
	 */
	private ConcreteParameterBuilder concreteParameterBuilder;

	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#setWebService(web.webservices.WebServiceUI)
	 */
	public void setWebService(WebServiceUI webService){
		this.webService = webService;
		webService.setServicePort(getServicePort());
        this.concreteParameterBuilder = new ConcreteParameterBuilder(this, webService);
	}

	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getInterface(java.lang.String)
	 */
	public InterfaceType getInterface(String name) {
		for(InterfaceType i : getInterfaces()){
			if(name.equals(i.getQName().getLocalPart())){
				return i;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getOperation(java.lang.String, java.lang.String)
	 */
	public Operation getOperation(String interfaceName, String operationName){
		for(Operation o : getOperations(interfaceName)){
			if(operationName.equals(o.getQName().getLocalPart())){
				return o;
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getInputParts(java.lang.String, java.lang.String)
	 */
	public List<MessagePart> getInputParts(String interfaceName, String operationName) {
		Operation op = getOperation(interfaceName, operationName);
		if (op != null) {
			return getMessageParts(op.getInput().getParts());
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getOutputParts(java.lang.String, java.lang.String)
	 */
	public List<MessagePart> getOutputParts(String interfaceName, String operationName) {
		Operation op = getOperation(interfaceName, operationName);
		if (op != null) {
			return getMessageParts(op.getOutput().getParts());
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getJDOMOutputElement(java.lang.String, java.lang.String)
	 */
	public Element getJDOMOutputElement(String interfaceName, String operationName){
		Element root = null;
		List<MessagePart> outputParts = getOutputParts(interfaceName, operationName);
		for(MessagePart mp : outputParts){
			if(root == null){
				root = new Element(mp.getName());
				// 1.) The first output part becomes the root, typed by its part type
				root.setAttribute("type", mp.getType());
				// 2.) recursively add elements based on the children of the root element
				addOutputChildren(root);
			} else if (!mp.isElement()) {
				// Parts taken from an element are its children, which the root holds already
				Element partElement = new Element(mp.getName());
				partElement.setAttribute("type", mp.getType());
				addOutputChildren(partElement);
				root.addContent(partElement);
			}
		}
		return root;
	}
	
	/**
	 * <p>
	 * A recursive method to construct the plain JDOM <code>Element</code>
	 * representation of the document. 
	 * </p>
	 * 
	 * <p>
	 * At first, this method uses the <code>type</code> attribute (or, if
	 * missing, the name) of the <code>parent</code> to find the corresponding
	 * <code>ComplexType</code>. Different possible types (e.g. choice,
	 * sequence) are presented through templates and all the elements in these
	 * templates are added to a list.
	 * </p>
	 * 
	 * <p>
	 * Afterwards, the collected elements are turned into JDOM elements and
	 * added to the parent, recursing into each of them. Elements derived from
	 * a complex content restriction are additionally given a <code>type</code>
	 * attribute.
	 * </p>
	 * @param parent the parent JDOM <code>Element</code>
	 */
	private void addOutputChildren(Element parent){
		String ctName = parent.getAttributeValue("type");
		if(ctName == null){
			ctName = parent.getName();
		}
		// Get the ComplexType object using ctName as key
		ComplexType ct = this.getComplexType(ctName);
		if(ct != null){
			List<org.ow2.easywsdl.schema.api.Element> elements = new ArrayList<org.ow2.easywsdl.schema.api.Element>();
			// This might be an "all" type ...
			if(ct.hasAll()){
				All all = ct.getAll();
				elements.addAll(all.getElements());
			}
			// Or it might be a sequence
			if(ct.hasSequence()){
				Sequence sequence = ct.getSequence();
				elements.addAll(sequence.getElements());
			}
			// Or a choice
			if(ct.hasChoice()){
				Choice choice = ct.getChoice();
				elements.addAll(choice.getElements());
			}
			// Or it might have a complex content ...
			if(ct.hasComplexContent()){
				ComplexContentImpl complexContent = (ComplexContentImpl)ct.getComplexContent();
				ComplexRestrictionType restriction = complexContent.getModel().getRestriction();
				if(restriction != null){
					//Need to check if the "any" element is present
					boolean isAny = false;
					XSComplexType xsType = this.getXSComplexType(restriction.getBase().getLocalPart());
					if(xsType != null){
						XSParticle particle = xsType.getContentType().asParticle();
						if(particle != null){
							XSTerm term = particle.getTerm();
							if(term != null){
								XSModelGroup group = term.isModelGroupDecl() ? term.asModelGroupDecl().getModelGroup() : term.asModelGroup();
								XSParticle childParticle = group == null ? null : group.getChild(0);
								if(childParticle != null && childParticle.getTerm().isWildcard()){
									isAny = true;
								}
							}
						}
					}
					List<Annotated> attributes = restriction.getAttributeOrAttributeGroup();
					for(Annotated annotated : attributes){
						if(annotated instanceof Attribute){
							Attribute attr = (Attribute)annotated;
							Map<QName, String> otherAttributes = attr.getOtherAttributes();
							for(QName qname : otherAttributes.keySet()){
								String attrValue = otherAttributes.get(qname);
								if(attrValue.endsWith("[]")){
									attrValue = attrValue.substring(0, attrValue.indexOf("[]"));
								}
								// Strip out namespace
								if(attrValue.contains(":")){
									attrValue = attrValue.substring(attrValue.indexOf(":") + 1);
								}
								Element e = new Element(qname.getLocalPart());
								if(isAny){
									e.setAttribute("any", "true");
								}
								e.setAttribute("type", attrValue);
								addOutputChildren(e);
								parent.addContent(e);
							}
						}
					}
				}
			}
			// Or it might have a simple content ...
			if(ct.hasSimpleContent()){
				SimpleContent simpleContent = ct.getSimpleContent();
			}
			// Now handle each collected element
			for(org.ow2.easywsdl.schema.api.Element e : elements){
				Element child = new Element(e.getQName().getLocalPart());
				// type and name attributes are missing!
				// Recursive call for the child
				addOutputChildren(child);
				// Add it as a child element
				parent.addContent(child);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getComplexTypeChildElements(java.lang.String)
	 */
	public List<org.ow2.easywsdl.schema.api.Element> getComplexTypeChildElements(String ctName){
		List<org.ow2.easywsdl.schema.api.Element> elements = new ArrayList<org.ow2.easywsdl.schema.api.Element>();
		ComplexType ct = complexTypes.get(ctName);
		if(ct == null){
			return null;
		}
		if(ct.hasAll()){
			All all = ct.getAll();
			elements.addAll(all.getElements());
		}
		// Or it might be a sequence
		if(ct.hasSequence()){
			Sequence sequence = ct.getSequence();
			elements.addAll(sequence.getElements());
		}
		// Or a choice
		if(ct.hasChoice()){
			Choice choice = ct.getChoice();
			elements.addAll(choice.getElements());
		}
		// Or it might have a complex content ...
		if(ct.hasComplexContent()){
			org.ow2.easywsdl.schema.api.ComplexContent complexContent = ct.getComplexContent();
		}
		// Or it might have a simple content ...
		if(ct.hasSimpleContent()){
			SimpleContent simpleContent = ct.getSimpleContent();
		}
		return elements;
	}
	
	private List<MessagePart> getMessageParts(List<Part> parts) {
		List<MessagePart> ret = new ArrayList<MessagePart>();
		for (Part p : parts) {
			org.ow2.easywsdl.schema.api.Element partElement = p.getElement();
			if (partElement != null) {
				String elemName = partElement.getQName().getLocalPart();
				List<org.ow2.easywsdl.schema.api.Element> children = getComplexTypeChildElements(elemName);
				// Elements without a complex type have no children
				if (children != null) {
					for (org.ow2.easywsdl.schema.api.Element child : children) {
						String childName = child.getQName().getLocalPart();
						ret.add(new MessagePart(childName, elemName, true));
					}
				}
			}
			Type t = p.getType();
			if (t != null) {
				ret.add(new MessagePart(p.getPartQName().getLocalPart(), t.getQName().getLocalPart()));
			}				
		}
		return ret;
	}
	
	
	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getConcreteParameterBuilder()
	 */
	public  ConcreteParameterBuilder getConcreteParameterBuilder(){
		return this.concreteParameterBuilder;
	}
	
	public List<String> getOutputNames(){
		// TODO
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private void parseSchema(Schema s){
		if(s == null){
			return;
		}
		List<Import> imports = s.getImports();
		if(imports != null){
			for(Import i : imports){
				XSOMParser parser = new XSOMParser();
				ImportImpl ii = (ImportImpl)i;
				try{
					org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Import model = ii.getModel();
					// An import without a location, such as that of the SOAP encoding, is read from its namespace
					parser.parse(new URL(model.getSchemaLocation() != null ? model.getSchemaLocation() : model.getNamespace()));
					// get the xsd schema
					XSSchemaSet set = parser.getResult();
					for(XSSchema schema : set.getSchemas()){
						// get the listing of complex types
						Map<String, XSComplexType> cTypes = schema.getComplexTypes();
						for(String ctName : cTypes.keySet()){
							this.xsComplexTypes.put(ctName, cTypes.get(ctName));
						}
					}
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		List<org.ow2.easywsdl.schema.api.Element> elements = s.getElements();
		if(elements != null){
			for(org.ow2.easywsdl.schema.api.Element e : elements){
				Type t = e.getType();
				if(t != null && t instanceof ComplexType){
					@SuppressWarnings("unused")
					ComplexType ct = (ComplexType)t;
					String elemName = e.getQName().getLocalPart();
					complexTypes.put(elemName, (ComplexType)t);
				}
			}
		}
		List<Type> types = s.getTypes();
		if(types != null){
			for(Type t : types){
				if(t instanceof ComplexType){
					String elemName = t.getQName().getLocalPart();
					complexTypes.put(elemName, (ComplexType)t);
				}
			}
		}
	}
	
	
	/**
	 * Parse all schemas included by imports, using XMLSchema Object Model
	 */
	public void parseXSOMTypes(){
		// TODO
	}
	
	/**
	 * Parse all schemas within the WSDL document.
	 */
	public void parseTypes(){
		try{
			Description wsdlDescription = webService.getWsdlDescription();
			Types types = wsdlDescription.getTypes();
			if(types != null){
				List<Schema> schemas = types.getSchemas();
				for(Schema s : schemas) {
                    parseSchema(s);
                }
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Gets the complex type definition based on the given name and returns the
	 * resulting ComplexType object.
	 * 
	 * @param name of the complex type
	 * @return ComplexType assoicated with the given name.
	 */
	public ComplexType getComplexType(String name) {
		return this.complexTypes.get(name);
	}
	
	/**
	 * Gets the complex type definition from the XML Schema definition based on
	 * the given name and returns the resulting XSComplexType object.
	 * 
	 * @param name name of the complex type 
	 * @return XSComplexType associated with the given name.
	 */
	public XSComplexType getXSComplexType(String name){
		return this.xsComplexTypes.get(name);
	}
}
