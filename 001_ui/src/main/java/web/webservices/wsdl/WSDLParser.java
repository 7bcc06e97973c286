package web.webservices.wsdl;

import com.sun.xml.xsom.XSComplexType;

import java.util.List;

import org.ow2.easywsdl.schema.api.ComplexType;
import org.ow2.easywsdl.schema.api.Element;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;

import web.webservices.WebServiceUI;
import web.webservices.wsdl.builder.ConcreteParameterBuilder;

/**
 * The <strong>WSDLParser</strong> interface declares the different methods
 * required for forming a WSDL Parser. The implemented classes are responsible
 * for parsing a WSDL file: extract relevant information, A.K.A. WSDL model
 * (name of service, input parameters, functions...)
 * 
 * 
 */
public interface WSDLParser {

	/**
	 * Parses the WSDL description of the given web service.
	 * 
	 * @param webService
	 *            the <strong>WebService<strong> object to parse the WSDL of.
	 */
	public void parse(WebServiceUI webService);

	/**
	 * Returns the web service interfaces.
	 * 
	 * @return <strong>List</strong> of all interfaces available for the parsed
	 *         web service.
	 */
	public List<InterfaceType> getInterfaces();

	/**
	 * Returns the interface with the given name.
	 * 
	 * @param name
	 *            of the interface
	 * @return the interfaces with the given name.
	 */
	public InterfaceType getInterface(String name);

	/**
	 * Returns the operations of the given interface.
	 * 
	 * @param interfaceName
	 *            the interface to get the operations of.
	 * @return <strong>List</strong> of all operations in the given interface.
	 */
	public List<Operation> getOperations(String interfaceName);

	/**
	 * May return the builder object for concrete parameters.
	 * 
	 * @return The concrete builder object
	 */
	public ConcreteParameterBuilder getConcreteParameterBuilder();

	/**
	 * Get the child elements of the <code>ComplexType</code> with the given
	 * name.
	 * 
	 * @param ctName
	 *            the name of the complex type.
	 * @return the child elements of the complex type, or null if there is no
	 *         complex type with that name.
	 */
	public List<Element> getComplexTypeChildElements(String ctName);
	
	/**
	 * Get operation corresponding to interface and operation name.
	 */
	public Operation getOperation(String interfaceName, String operationName);
	
	/**
	 * Get input message parts corresponding to interface and operation name.
	 * 
	 * If input message parts have elements, these are resolved to message parts
	 * with names from the element's children and the element's name as type.
	 * 
	 */
	public List<MessagePart> getInputParts(String interfaceName, String operationName);
	
	/**
	 * Get output message parts corresponding to interface and operation name.
	 * 
	 * If output message parts have elements, these are resolved to message parts
	 * with names from the element's children and the element's name as type.
	 * 
	 */
	public List<MessagePart> getOutputParts(String interfaceName, String operationName);
	
	/**
	 * Rebuilds the output hierarchy of a given operation.
	 * 
	 * @return an Element containing the hierarchy of the operation as specified
	 *         by the XMLSchema.
	 */
	public org.jdom.Element getJDOMOutputElement(String interfaceName, String operationName);
	
	/**
	 * Gets the complex type definition based on the given name and returns the
	 * resulting ComplexType object.
	 * 
	 * @param name name of the complex type
	 * @return ComplexType assoicated with the given name.
	 */
	public ComplexType getComplexType(String name);
	
	/**
	 * Gets the complex type definition from the XML Schema definition based on
	 * the given name and returns the resulting XSComplexType object.
	 * 
	 * @param name name of the complex type 
	 * @return XSComplexType associated with the given name.
	 */
	public XSComplexType getXSComplexType(String name);
	
	/**
	 * Gets the SOAP action for the given operation.
	 * 
	 * @param operation name for which the SOAP action will be returned.
	 * @return The SOAP action for the given operation.
	 */
	public String getSoapAction(String operation);
	
	/**
	 * Parses all complex and element types of the WSDL schema.
	 */
	public void parseTypes();
	
	/**
	 * Returns the service port specified in the WSDL document.
	 * 
	 * @return a <strong>String</strong> representing the service port
	 */
	public String getServicePort();
	
	/**
	 * Set the <strong>WebService</strong> associated with the WSDL parser.
	 * 
	 * @param webService 
	 *            bound to the WSDL parser 
	 */
	public void setWebService(WebServiceUI webService);
}
