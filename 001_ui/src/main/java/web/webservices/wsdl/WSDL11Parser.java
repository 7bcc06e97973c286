/*
 * Reads a WSDL 1.1 description held by the web service through easywsdl's 1.1 implementation
 * classes. getInterfaces, getOperations and getSoapAction serve the lookups in the base class.
 * getServicePort is called from the base class's setWebService, so the web service must already
 * hold its service by then. parse logs interfaces, operations, bindings and messages to standard
 * output. It stores the first port name and a map from operation name to SOAP action on the web
 * service.
 */
package web.webservices.wsdl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.ow2.easywsdl.schema.api.Element;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.wsdl.api.Binding;
import org.ow2.easywsdl.wsdl.api.BindingOperation;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Part;
import org.ow2.easywsdl.wsdl.impl.wsdl11.BindingImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl11.DescriptionImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl11.MessageImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl11.ServiceImpl;

import web.webservices.WebServiceUI;

/**
 * Utility class for parsing WSDL 1.1 files.
 * 
 */
public class WSDL11Parser extends AbstractWSDLParser{

    /* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getInterfaces()
	 */
	public List<InterfaceType> getInterfaces() {
		// The cast requires a description built by the WSDL 1.1 implementation; any other
		// description type throws ClassCastException.
		DescriptionImpl descImpl = (DescriptionImpl) webService.getWsdlDescription();
		return descImpl.getInterfaces();
	}

	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getOperations(java.lang.String)
	 */
	public List<Operation> getOperations(String interfaceName) {
		DescriptionImpl descImpl = (DescriptionImpl) webService.getWsdlDescription();
		List<InterfaceType> interfaces = descImpl.getInterfaces();
		for(InterfaceType i : interfaces){
			// Only local parts are compared, so the first interface with that local name wins
			// whatever its namespace.
			if(i.getQName().getLocalPart().equals(interfaceName)){
				return i.getOperations();
			}
		}
		// No matching interface gives null rather than an empty list.
		return null;
	}

	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getSoapAction(java.lang.String)
	 */
	public String getSoapAction(String operation){
		// A null operation name returns at once instead of failing in the equals call below.
		if (operation == null) {
			return null;
		}
		DescriptionImpl descImpl = (DescriptionImpl) webService.getWsdlDescription();
		List<Binding> bindings = descImpl.getBindings();
		Iterator bIt = bindings.iterator();
		while(bIt.hasNext()){
			BindingImpl binding = (BindingImpl)bIt.next();
			List<BindingOperation> bindingOperations = binding.getBindingOperations();
			Iterator boIt = bindingOperations.iterator();
			while(boIt.hasNext()){
				BindingOperation bo = (BindingOperation)boIt.next();
				String opName = bo.getOperation().getQName().getLocalPart();
				// Bindings and their operations are searched in list order and the first match
				// returns. If two bindings both declare operation "Add", the action from the
				// earlier binding is returned.
				if(operation.equals(opName)){
					return bo.getSoapAction();
				}
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#getServicePort()
	 */
	public String getServicePort() {
		ServiceImpl serviceImpl = (ServiceImpl)webService.getService();
		// Only the first port of the service is used; a service with no ports makes get(0) throw
		// IndexOutOfBoundsException.
		String port = serviceImpl.getModel().getPort().get(0).getName(); 
		return port;
	}
	
	/* (non-Javadoc)
	 * @see web.webservices.wsdl.WSDLParser#parse(web.webservices.WebServiceUI)
	 */
	public void parse(WebServiceUI webService){
		ServiceImpl serviceImpl = (ServiceImpl)webService.getService();
		// Same first-port rule as getServicePort, applied to the web service passed in rather than
		// the stored field.
		String port = serviceImpl.getModel().getPort().get(0).getName(); 
		System.out.println("Service port: "+port);
		// TODO make list of portnames, selection in GUI
        webService.setServicePort(port);

		DescriptionImpl descImpl = (DescriptionImpl)webService.getWsdlDescription();
		// Retrieve interfaces and their operations
		List<InterfaceType> interfaces = descImpl.getInterfaces();
        Map<String, List<QName>> operations = new HashMap<String, List<QName>>();
		Iterator iIt = interfaces.iterator();
		// loop interfaces
		while(iIt.hasNext()){
			InterfaceType i = (InterfaceType)iIt.next();
			System.out.println("Interface: "+i.getQName().getLocalPart());
			List<Operation> list = i.getOperations();
			// loop operations
			for(Operation o: list){
				// Each operation's list holds input parts, then output parts; within one part the
				// type name comes before the element name.
				List<QName> parts = new LinkedList<QName>();
				// loop parts (in input elements)
				for(Part p : o.getInput().getParts()){
					Type t = p.getType();
					if(t != null){
						parts.add(t.getQName());
					}
					Element e = p.getElement();
					if(e != null){
						parts.add(e.getQName());
					}
				}
				// loop parts (in output elements)
				for(Part p : o.getOutput().getParts()){
					Type t = p.getType();
					if(t != null){
						parts.add(t.getQName());
					}
					Element e = p.getElement();
					if(e != null){
						parts.add(e.getQName());
					}
				}
				String opName = o.getQName().getLocalPart();
                // Keyed by operation local name, so operations with the same name in different
                // interfaces replace each other.
                operations.put(opName, parts);
				System.out.println("Operation: "+opName);
			}
		}
		// Retrieve soap actions
        Map<String, String> bindings2 = new HashMap<String, String>();
		List<Binding> bindings = descImpl.getBindings();
		Iterator bIt = bindings.iterator();
		while(bIt.hasNext()){
			BindingImpl binding = (BindingImpl)bIt.next();
			List<BindingOperation> bindingOperations = binding.getBindingOperations();
			Iterator boIt = bindingOperations.iterator();
			System.out.println("Binding: "+binding.getQName().getLocalPart());
			while(boIt.hasNext()){
				BindingOperation bo = (BindingOperation)boIt.next();
                // With several bindings the later binding overwrites the map entry. If two
                // bindings both declare "Add", this map keeps the last action, while getSoapAction
                // returns the first.
                bindings2.put(bo.getOperation().getQName().getLocalPart(), bo.getSoapAction());
				System.out.println("Binding operation: "+bo.getOperation().getQName().getLocalPart());
				System.out.println("      Soap Action: "+bo.getSoapAction());
			}
		}
        // The web service receives the map from operation local name to SOAP action; an operation
        // without an action maps to whatever getSoapAction returned for it.
        webService.setBindings(bindings2);
        
        // Retrieve messages
        Map<String, List<QName>> messagesWithParts = new HashMap<String, List<QName>>();
        List<MessageImpl> messages = descImpl.getMessages();
        Iterator it = messages.iterator();
        while(it.hasNext()){
            MessageImpl message = (MessageImpl)it.next();
            String localPart = message.getQName().getLocalPart();
            List<QName> parts = new LinkedList<QName>();
            for(Part p : message.getParts()){
            	int partCount = 0;
                Type t = p.getType();
                if(t != null){
                    // As above, a part's type name is listed before its element name.
                    parts.add(t.getQName());
                }
                Element e = p.getElement();
                if(e != null){
                    parts.add(e.getQName());
                }
            }
            System.out.print("Available function: "+localPart+" with parts: ");
            for(QName q : parts){
            	System.out.print(q.getLocalPart()+",");
            }
            System.out.println("");
            // Messages are keyed by local name only, so a later message with the same local name
            // replaces the earlier entry.
            messagesWithParts.put(localPart, parts);
        }
	}
}
