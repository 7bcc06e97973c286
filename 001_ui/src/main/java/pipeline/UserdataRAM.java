/*
 * Keeps, in memory, the executables, packages and scratch directory of each server, filled from
 * XML text and looked up by server address. Each setter parses the root's "server" children, keys
 * each one as "hostname:port", taking URL.DEFAULT_PORT when no port attribute is given, and
 * replaces that key's entry. Servers not named in the XML keep what an earlier call stored. The
 * getters give an address without a colon the same default port so it matches those keys, and
 * return null for a server never stored. One lazily created instance is shared, together with its
 * XML builder and connection list.
 */
package pipeline;

import data.Executable;
import data.Package;
import data.URL;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import network.ConnectionInfo;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UserdataRAM implements AbstractUserdata {

	/**
	 * volatile makes the double-checked locking in getUserdataRAM publish a fully constructed
	 * instance to threads that skip the synchronized block.
	 */
	private static volatile UserdataRAM userdata;
	/**
	 * Keyed by "host:port"; each setPackages call replaces a server's whole list rather than
	 * merging into it.
	 */
	private Map<String, List<Package>> serverPackagesMap = new ConcurrentHashMap<String, List<Package>>();
	private Map<String, List<Executable>> serverExecutablesMap = new ConcurrentHashMap<String, List<Executable>>();
	private Map<String, String> serverTempDirMap = new ConcurrentHashMap<String, String>();
	/**
	 * Handed out as is by getConnections, so every caller reads and changes this same list.
	 */
	private List<ConnectionInfo> connections;
	private SAXBuilder builder = new SAXBuilder();
	
	private UserdataRAM() {
		connections = new LinkedList<ConnectionInfo>();
		// never resolve external entities of the received XML
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
	}
	
	/**
	 * The outer null check avoids locking once the instance exists; the second check inside the
	 * lock stops two threads that both saw null from each building one.
	 */
	public static UserdataRAM getUserdataRAM() {
		if(userdata == null) {
			synchronized(UserdataRAM.class) {
				if(userdata == null) {
					userdata = new UserdataRAM();
				}
			}
		}
		return userdata;
	}

	@SuppressWarnings("unchecked")
	public void setExecutables(String xml) {
        try {
    		Document doc = builder.build(new StringReader(xml));
    		Element rootNode = doc.getRootElement();
    		List<Element> serverlist = rootNode.getChildren("server");
    		for(int i = 0; i < serverlist.size(); i++) {
    			Element server = serverlist.get(i);
    			String serverAddress = server.getAttributeValue("hostname");
    			List<Executable> executables = new LinkedList<Executable>();
    			// Example: hostname "node1" with port "8080" gives key "node1:8080"; without a
    			// port attribute it gives "node1:" followed by URL.DEFAULT_PORT.
    			if(server.getAttributeValue("port") != null) {
    				serverAddress = serverAddress + ":" + server.getAttributeValue("port");
    			}else {
    				serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
    			}
    			List<Element> exelist = server.getChildren("executable");
    			for (int j = 0; j < exelist.size(); j++) {
    				Element exenode = exelist.get(j);
    				Executable exe = Executable.fromXML(exenode);
    				executables.add(exe);
    			}
    			// A server element with no executable children stores an empty list, so
    			// getExecutables then returns an empty list rather than null.
    			serverExecutablesMap.put(serverAddress, executables);
    		}
        }catch(Exception e) {
			// Entries already put for earlier servers stay; the failing server and those after it
			// are not stored.
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void setPackages(String xml) {
        try {
    		Document doc = builder.build(new StringReader(xml));
    		Element rootNode = doc.getRootElement();
    		List<Element> serverlist = rootNode.getChildren("server");
    		for(int i = 0; i < serverlist.size(); i++) {
    			Element server = serverlist.get(i);
    			String serverAddress = server.getAttributeValue("hostname");
    			List<Package> packs = new LinkedList<Package>();
    			if(server.getAttributeValue("port") != null) {
    				serverAddress = serverAddress + ":" + server.getAttributeValue("port");
    			}else {
    				serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
    			}
    			List<Element> packlist = server.getChildren("package");
    			for (int j = 0; j < packlist.size(); j++) {
    				Element exenode = packlist.get(j);
    				Package pac = Package.fromXML(exenode);
    				packs.add(pac);
    			}
    			serverPackagesMap.put(serverAddress, packs);
    		}
        }catch(Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("unchecked")
	public void setScratchDir(String xml) {
		try {
			Document doc = builder.build(new StringReader(xml));
			Element rootNode = doc.getRootElement();
			List<Element> serverlist = rootNode.getChildren("server");
			for(int i = 0; i < serverlist.size(); i++) {
				Element node = serverlist.get(i);
				String serverAddress = node.getAttributeValue("hostname");
				if(node.getAttributeValue("port") != null) {
					serverAddress = serverAddress + ":" + node.getAttributeValue("port");
				}else {
					serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
				}
				String tempdir = node.getAttributeValue("path");
				// ConcurrentHashMap rejects a null value, so a server element without a path
				// attribute throws here, and the empty catch below silently drops it and every
				// server after it.
				serverTempDirMap.put(serverAddress, tempdir);
			}
		}catch(Exception e) {
			
		}

	}

	public List<Executable> getExecutables(String serverAddress) {
		// Example: "node1" becomes "node1:" plus URL.DEFAULT_PORT, the same key the setters build;
		// an address already holding a colon is used unchanged.
		if(serverAddress.contains(":") == false){
			serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
		}
		if(serverExecutablesMap.containsKey(serverAddress)){
			return serverExecutablesMap.get(serverAddress);
		}else{
			return null;
		}
	}

	public List<Package> getPackages(String serverAddress) {
		if(serverAddress.contains(":") == false){
			serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
		}
		if(serverPackagesMap.containsKey(serverAddress)){
			return serverPackagesMap.get(serverAddress);
		}else{
			return null;
		}
	}
	
	public String getUtilitiesPath(String serverAddress) {
		if(serverAddress.contains(":") == false){
			serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
		}
		List<Package> packages = UserdataRAM.getUserdataRAM().getPackages(serverAddress);
		if(packages != null) {
			for(Package p : packages) {
				// The first package in stored order whose name equals
				// Constants.utilitiesPackageName decides the result; null when none matches or the
				// server is unknown.
				if(p.getName().equals(Constants.utilitiesPackageName)) {
					return p.getLocation();
					
				}
			}
		}
		return null;
	}

	public String getScratchDir(String serverAddress) {
		if(serverAddress.contains(":") == false){
			serverAddress = serverAddress + ":" + URL.DEFAULT_PORT;
		}
		if(serverTempDirMap.containsKey(serverAddress)){
			return serverTempDirMap.get(serverAddress);
		}else{
			return null;
		}
	}

	@Override
	public List<ConnectionInfo> getConnections() {
		return connections;
	}

}
