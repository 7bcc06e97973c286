package web.webservices.wsdl;

/**
 * 
 * Utility class for parsing WSDL 2.0 files.
 * 
 * TODO fill in the parsing of WSDL 2.0 files
 */
public abstract class WSDL20Parser extends AbstractWSDLParser {
	
}
