package web.webservices.wsdl;

/**
 * Class describing a message part of a WSDL document.
 * 
 */
public class MessagePart {
	/**
	 * Denotes the name of the message part.
	 */
	final String name;
	/**
	 * Denotes the type of the message part.
	 */
	final String type;
	/** 
	 * Set to true if the part is an element and not a part of an element.
	 */
	final boolean isElement;
	
	
	
	/**
	 * Constructs a Message part object based on the given parameters and 
	 * sets the isElement parameter to false.
	 * 
	 * @param name of the message part.
	 * @param type of the message part.
	 */
	public MessagePart(String name, String type) {
		this.name = name;
		this.type = type;
		this.isElement = false;
	}
	
	/**
	 * Constructs a Message part object based on the given parameters.
	 * 
	 * @param name of the message part.
	 * @param type of the message part.
	 * @param isElement describes weather or not the part is an element.
	 */
	public MessagePart(String name, String type, boolean isElement) {
		this.name = name;
		this.type = type;
		this.isElement = isElement;
	}
	
	/**
	 * Returns true if the message part is an element.
	 * 
	 * @return true if the message part is an element.
	 */
	public boolean isElement() {
		return this.isElement;
	}
	
	/**
	 * Returns the name of the message part.
	 * 
	 * @return name of the message part.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the type of the message part.
	 */
	public String getType() {
		return this.type;
	}
}
