/*
 * Turns one operation of a web service's WSDL description into a flat list of ConcreteParameter
 * objects. createParameters finds the operation by local name through the parser, then appends the
 * input parts and, unless inputOnly is set, the output parts. A part with a type becomes one
 * parameter. A part with an element is expanded into the fields of the complex type named after
 * that element. Every schema type is reduced to "Number" or "String" by getConcreteParameterType.
 */
package web.webservices.wsdl.builder;

import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.ow2.easywsdl.schema.api.All;
import org.ow2.easywsdl.schema.api.Choice;
import org.ow2.easywsdl.schema.api.ComplexType;
import org.ow2.easywsdl.schema.api.Element;
import org.ow2.easywsdl.schema.api.Sequence;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.wsdl.api.Input;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Part;
import org.ow2.easywsdl.wsdl.impl.wsdl11.DescriptionImpl;

import web.webservices.WebServiceUI;
import web.webservices.wsdl.WSDLParser;

public class ConcreteParameterBuilder {
	
	private final WSDLParser parser;
	private final WebServiceUI webService;
	
	public ConcreteParameterBuilder(final WSDLParser parser, final WebServiceUI webService) {
		this.parser = parser;
		this.webService = webService;
	}
	
	/**
	 * Creates the parameters of the named operation.
	 * 
	 * @param interfaceName
	 * @param operationName
	 * @param inputOnly true to leave out the output parameters
	 * @return the parameters, or null if the operation is not found
	 */
	public List<ConcreteParameter> createParameters(final String interfaceName, final String operationName, final boolean inputOnly) {
		final DescriptionImpl descImpl = (DescriptionImpl) webService.getWsdlDescription();
		final List<InterfaceType> interfaces = descImpl.getInterfaces();
		final Iterator<InterfaceType> iIt  = interfaces.iterator();
		
		while (iIt.hasNext()) {
			InterfaceType i = iIt.next();
			// Operations are looked up by the interfaceName argument, and the first one whose
			// local name equals operationName is returned; if the description has no interfaces or
			// nothing matches, the method returns null.
			List<Operation> operations = this.parser.getOperations(interfaceName);
			for (Operation o : operations){
				String opName = o.getQName().getLocalPart();
				if (opName.equals(operationName)){
					final List<ConcreteParameter> ret = new LinkedList<ConcreteParameter>();
					// Input parameters always come before output parameters in the returned list.
					ret.addAll(createInputParameters(o));
					if (!inputOnly)
						ret.addAll(createOutputParameters(o));
					
					return ret;
				}
			}
		}
		
		return null;
	}
	
	protected List<ConcreteParameter> createInputParameters(final Operation op) {
		List<ConcreteParameter> parameters = new LinkedList<ConcreteParameter>();
		
		for(final Part p : op.getInput().getParts()){
			final Type t = p.getType();
			
			// A part with a type becomes one enabled parameter named after the part, while a part
			// with neither a type nor an element adds nothing.
			if (t != null) {
				ConcreteParameter cp = new ConcreteParameter();
				cp.setName(p.getPartQName().getLocalPart());
				cp.setInput(true);
				cp.setEnabled(true);
				// Only the type's local name is mapped, so for example xsd:int becomes "Number"
				// whatever its namespace prefix.
				cp.setParameterType(getConcreteParameterType(t.getQName().getLocalPart()));
				parameters.add(cp);
				continue;
			}

			final Element e = p.getElement();
			
			if (e != null ) {
				// The element's local name is used as a complex type name, and if the parser finds
				// no such type the list is empty and the part contributes nothing.
				parameters.addAll(createConcreteParametersFromComplexType(e.getQName().getLocalPart()));
				continue;
			}
		}
		
		return parameters;
	}
	
	protected List<ConcreteParameter> createOutputParameters(final Operation op) {
		List<ConcreteParameter> parameters = new LinkedList<ConcreteParameter>();
		
		for(final Part p : op.getOutput().getParts()){
			final Type t = p.getType();
			
			if (t != null) {
				ConcreteParameter cp = new ConcreteParameter();
				cp.setName(p.getPartQName().getLocalPart());
				cp.setInput(false);
				cp.setEnabled(true);
				cp.setParameterType(getConcreteParameterType(t.getQName().getLocalPart()));  
				parameters.add(cp);
				continue;
			}

			final Element e = p.getElement();
			
			if (e != null ) {
				// createConcreteParametersFromComplexType marks every parameter it builds as
				// input, so these are marked as outputs here.
				for (ConcreteParameter cp : createConcreteParametersFromComplexType(e.getQName().getLocalPart())) {
					cp.setInput(false);
					parameters.add(cp);
				}
				continue;
			}
		}
		
		return parameters;
	}
	
	/**
	 * Builds one input parameter per child element of the complex type, taking the all, choice and
	 * sequence groups in that order, and returns an empty list when the type is unknown. An
	 * element whose type has no QName is treated as "string", which maps to "String".
	 */
	protected List<ConcreteParameter> createConcreteParametersFromComplexType(final String ctName){
		List<ConcreteParameter> parameters = new LinkedList<ConcreteParameter>();

		final ComplexType ct = parser.getComplexType(ctName);
		
		if (ct != null) {
			final All all = ct.getAll();
			final Choice choice = ct.getChoice();
			final Sequence sequence = ct.getSequence();

			if (all != null){
				for (Element e : all.getElements()){
					final ConcreteParameter p = new ConcreteParameter();
					final String elementName = e.getQName().getLocalPart();
					final QName typeQName = e.getType().getQName();
					String elementType = "string";
					
					if (typeQName != null) {
						elementType = typeQName.getLocalPart();
					}
					p.setName(elementName);
					p.setParameterType(getConcreteParameterType(elementType));
					// Elements of an all group are always marked required, whatever their
					// minOccurs, and their enabled flag is left unset here.
					p.setRequired(true);
					p.setInput(true);
					
					parameters.add(p);
				}
			}
			
			if (choice != null){
				for (Element e : choice.getElements()){
					final ConcreteParameter p = new ConcreteParameter();
					final String elementName = e.getQName().getLocalPart();
					final QName typeQName = e.getType().getQName();
					String elementType = "string";
					
					if (typeQName != null) {
						elementType = typeQName.getLocalPart();
					}
					p.setName(elementName);
					p.setParameterType(getConcreteParameterType(elementType));
					
					// An element with minOccurs 1 or more is required, while minOccurs 0 gives an
					// optional parameter that is enabled; for example, minOccurs=0 yields
					// required=false and enabled=true.
					if (e.getMinOccurs() >= 1) {
						p.setRequired(true);
					} else {
						p.setRequired(false);
						p.setEnabled(true);
					}

					p.setInput(true);
					parameters.add(p);
				}
			}
			if (sequence != null){
				for (Element e : sequence.getElements()){
					final ConcreteParameter p = new ConcreteParameter();
					final String elementName = e.getQName().getLocalPart();
					final QName typeQName = e.getType().getQName();
					String elementType = "string";
					if (typeQName != null) {
						elementType = typeQName.getLocalPart();
					}
					p.setName(elementName);
					p.setParameterType(getConcreteParameterType(elementType));
					
					if (e.getMinOccurs() >= 1) {
						p.setRequired(true);
					} else {
						p.setRequired(false);
						p.setEnabled(true);
					}

					p.setInput(true);

					parameters.add(p);
				}
			}
		}
		
		// Prints the parameter names to standard output on every call, even when the list is
		// empty.
		System.out.println("Complex type " + ctName + " has following parameters ");
		Iterator it = parameters.iterator();
		while (it.hasNext()) {
			Parameter p = (ConcreteParameter)it.next();
			System.out.println(p.getName());
		}
		
		return parameters;
	}
	
	/**
	 * Matching is exact and case-sensitive on six numeric schema names, so for example "Int",
	 * "short" or "dateTime" all fall through to "String".
	 */
	private String getConcreteParameterType(final String elementType) {
		if (elementType.equals("int")) {
			return "Number";
		} else if (elementType.equals("integer")) {
			return "Number";
		} else if (elementType.equals("decimal")) {
			return "Number";
		} else if (elementType.equals("float")) {
			return "Number";
		} else if (elementType.equals("double")) {
			return "Number";
		} else if (elementType.equals("long")) {
			return "Number";
		}

		return "String";
	}

}
