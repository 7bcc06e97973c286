package web.webservices;

import data.parameter.ConcreteParameter;
import data.webservice.WebService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.WebServiceException;

import org.jdom.Element;
import org.ow2.easywsdl.wsdl.WSDLFactory;
import org.ow2.easywsdl.wsdl.api.Description;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Service;
import org.ow2.easywsdl.wsdl.api.WSDLReader;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfDescription;

import web.webservices.wsdl.WSDL11Parser;
import web.webservices.wsdl.WSDLParser;
import web.webservices.wsdl.builder.SOAPBodyBuilder;

/**
 * Calls to the parser-backed methods need init() to have returned true first. Before that the
 * parser is null.
 */
public class WebServiceUI implements WebService {

	private String wsdlLocation;
	private String targetNameSpace;
	private String serviceName;
	private String servicePort;
	private Service service;
	private Description wsdlDescription;
	private Map<String, String> bindings;
	private WSDLParser parser;
	private boolean isInitialized;

	/**
	 * This implementation of WebService requires the WebService location.
	 * 
	 * @param wsdlLocation the URL of the WSDL file.
	 */
	public WebServiceUI(String wsdlLocation) {
		this.wsdlLocation = wsdlLocation;
	}

	/**
	 * Returns false instead of throwing. A bad URL, an unreadable WSDL or a document without
	 * services is reported on stderr.
	 */
	public boolean init() {

		if (wsdlLocation == null) {
			System.err.println("Error: WSDL Location must be set before initialization");
			return false;
		}

		try {
			@SuppressWarnings("unused")
			List<Element> inputs = new LinkedList<Element>();

			WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
			wsdlDescription = wsdlReader.read(new URL(wsdlLocation));

			targetNameSpace = wsdlDescription.getTargetNamespace();

			// An empty services list makes get(0) throw here. The catch below turns that into
			// false.
			List<Service> services = wsdlDescription.getServices();
			// Only the first service of the document is used.
			service = services.get(0);
			serviceName = service.getQName().getLocalPart();

			// isInitialized is true only when a parser was created and parsed the types.
			isInitialized = initParser();

			return isInitialized;
		}
		catch (Exception ex) {
			System.err.println("Failed to initialize web service: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Initialize the appropriate Parser based on the WSDL version of the
	 * document.
	 * 
	 * @return True if the Parser was correctly initialized; otherwise false.
	 */
	private boolean initParser() {

		// Create the appropriate Parser for the version of the WSDL document.
		AbsItfDescription.WSDLVersionConstants wsdlVersion = wsdlDescription.getVersion();
		// Only WSDL 1.1 creates a parser here. The null check below turns a missing parser into
		// false.
		if (wsdlVersion.equals(AbsItfDescription.WSDLVersionConstants.WSDL11)) {
			System.out.println("WSDL version: 1.1");
			parser = new WSDL11Parser();
		}
		else if (wsdlVersion.equals(AbsItfDescription.WSDLVersionConstants.WSDL20)) {
			System.out.println("WSDL version: 2.0");
		}
		else {
			System.err.println("Unsupported WSDL document. WSDL version: " + wsdlVersion);
		}

		if (parser != null) {
			// Parse the WSDL definition document to the internal data model.
			parser.setWebService(this);
			parser.parseTypes();
			return true;
		}
		return false;
	}

	public List<String> getInterfaceNames() {
		List<String> ret = new ArrayList<String>();
		// Throws NullPointerException if init() has not set up a parser.
		for (InterfaceType i : parser.getInterfaces()) {
			ret.add(i.getQName().getLocalPart());
		}
		return ret;
	}

	/**
	 * 
	 * @param interfaceName
	 * @param operationName
	 * @return the JDOM element describing the outputs of the operation
	 */
	public Element getOutputs(String interfaceName, String operationName) {
		return parser.getJDOMOutputElement(interfaceName, operationName);
	}

	public List<String> getOperationNames(String interfaceName) {
		List<String> ret = new ArrayList<String>();
		for (Operation o : parser.getOperations(interfaceName)) {
			ret.add(o.getQName().getLocalPart());
		}
		return ret;
	}

	public List<ConcreteParameter> getInputParameters(String interfaceName, String operationName) {
		return parser.getConcreteParameterBuilder().createParameters(interfaceName, operationName, true);
	}

	public List<ConcreteParameter> getAllParameters(String interfaceName, String operationName) {
		return parser.getConcreteParameterBuilder().createParameters(interfaceName, operationName, false);
	}

	
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * servicePort must be set through setServicePort first, because QName rejects a null local
	 * part. Returns false on a SOAP fault. I/O failures while writing the output file propagate to
	 * the caller.
	 */
	public boolean invoke(String selectedInterface, String selectedOperation, Map<String, List<String>> inputs, Map<String, String> outputPaths, String outputStreamPath)
			throws MalformedURLException, SOAPException, IOException {
		// Codes which connect to the WSDL file and access a web service.
		//
		// 1. Sets up the service and port to use to access the web service.
		//
		QName serviceQName = new QName(targetNameSpace, serviceName);
		QName portQName = new QName(targetNameSpace, servicePort);

		// The WSDL is fetched from wsdlLocation again on every call instead of reusing
		// wsdlDescription.
		javax.xml.ws.Service svc = javax.xml.ws.Service.create(new URL(wsdlLocation), serviceQName);
		Dispatch<SOAPMessage> dispatch = svc.createDispatch(portQName, SOAPMessage.class, javax.xml.ws.Service.Mode.MESSAGE);

		// Set SOAPAction on the requests and other things.
		//
		BindingProvider bp = dispatch;
		Map<String, Object> rc = bp.getRequestContext();
		// Without this flag JAX-WS ignores the SOAPAction URI set on the next line.
		rc.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
		rc.put(BindingProvider.SOAPACTION_URI_PROPERTY, parser.getSoapAction(selectedOperation));
		
		// 3. Builds a SOAP message according to the input data and sends the message to the service. 
		//
		MessageFactory factory = MessageFactory.newInstance();
		SOAPMessage message = factory.createMessage();

		SOAPBody body = message.getSOAPBody();

		// Sets the operation name without using prefix as the web service does
		// not necessarily uses prefixes.
		QName bodyName = new QName(targetNameSpace, selectedOperation, "");
		// The empty prefix writes the operation element with a default namespace declaration.
		SOAPBodyElement bodyElement = body.addBodyElement(bodyName);

		// Builds the SOAP body differently according to the style and use.
		//
		SOAPBodyBuilder bodyBuilder = new SOAPBodyBuilder(parser, selectedInterface, selectedOperation);
		bodyElement = bodyBuilder.build(bodyElement, inputs);

		// Invokes the web service.
		//
		SOAPMessage reply = null;

		System.out.println("----- SOAP Request -----");
		// The request is printed before sending, so it appears even when the call fails.
		message.writeTo(System.out);

		try {
			reply = dispatch.invoke(message);
		}
		catch (WebServiceException wse) {
			// Exceptions occur in case of SOAP Faults. 
			wse.printStackTrace();
			// No output file is written when the call fails.
			return false;
		}

		// Prints the reply to console.
		//
		System.out.println("\n----- SOAP Reply -----");
		reply.writeTo(System.out);

		// Dumps the reply to an output file.
		//
		try (FileOutputStream fos = new FileOutputStream(outputStreamPath)) {
			reply.writeTo(fos);
		}
		return true;
	}
	
	public Service getService() {
		return service;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getTargetNameSpace() {
		return targetNameSpace;
	}

	public Description getWsdlDescription() {
		return wsdlDescription;
	}

	public String getWsdlLocation() {
		return wsdlLocation;
	}

	public String getServicePort() {
		return servicePort;
	}

	public Map<String, String> getBindings() {
		return bindings;
	}

	public void setBindings(Map<String, String> bindings) {
		this.bindings = bindings;
	}

	public void setServicePort(String servicePort) {
		this.servicePort = servicePort;
	}
}
