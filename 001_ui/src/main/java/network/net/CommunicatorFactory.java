/*
 * Creates Communicators that all share one acceptor, system version, packet size and certificate
 * manager, fixed when the factory is built; the manager comes from CertificateManagerFactory. Each
 * overload calls exactly one Communicator constructor: an accepted SSL socket gives the server
 * side, while address and port with a password, an encrypted certificate, or neither give the
 * client side.
 */
package network.net;

import javax.net.ssl.SSLSocket;

import security.CertificateManager;
import security.CertificateManagerFactory;
import security.EncryptedCertificate;

public class CommunicatorFactory {
	private final Acceptor acceptor;
	private final int systemVersion;
	private final int packetSize;
	private final CertificateManager certificateManager;
	
	public CommunicatorFactory(Acceptor acceptor,int systemVersion,int packetSize){
		this.acceptor = acceptor;
		this.systemVersion = systemVersion;
		this.packetSize = packetSize;
		certificateManager = CertificateManagerFactory.getCertificateManager();
	}

	public Acceptor getAcceptor() {
		return acceptor;
	}

	public CertificateManager getCertificateManager() {
		return certificateManager;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getSystemVersion() {
		return systemVersion;
	}
	
	public Communicator createCommunicator(String uuid,SSLSocket socket){
		return new Communicator(uuid,socket,acceptor,
				systemVersion,packetSize,certificateManager);
	}
	
	public Communicator createCommunicator(String uuid, 
			String address, int port, String userName, String password){
		return new Communicator(uuid, address, port, acceptor, 
				userName, password, systemVersion, packetSize,certificateManager);
	}
	
	public Communicator createCommunicator(String uuid, 
			String address, int port, EncryptedCertificate encryptedCertificate){
		return new Communicator(uuid, address, port, acceptor, 
				encryptedCertificate, systemVersion, packetSize,certificateManager);
	}
	
	public Communicator createCommunicator(String uuid, 
			String address, int port){
		// Passes neither system version, packet size nor certificate manager, unlike the other
		// overloads.
		return new Communicator(uuid,address,port,acceptor);
	}
	
}
