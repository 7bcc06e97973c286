/*
 * Runs one SSL connection. Each incoming command goes to a receiver picked by its name, and each
 * outgoing operation is a sender passed to executeCommand. File sends go through a separate
 * FileTransferCommunicator. The client side creates it in preRun and creates a new one whenever it
 * reports "Not Connected", unless shutdown is set. Callers that need it wait on a CountDownLatch
 * until setFileCommunicator attaches one. Connection status goes to CommunicatorCollector and the
 * acceptor; problem replies and transfer progress go to the acceptor.
 */
package network.net;

import execution.message.SystemInfoMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import messaging.Message;

import network.net.receiver.DirListReceiver;
import network.net.receiver.FileCheckReciever;
import network.net.receiver.FileCheckReplyReceiver;
import network.net.receiver.GetFileReceiver;
import network.net.receiver.MessageTransferReceiver;
import network.net.receiver.MkdirReceiver;
import network.net.receiver.PingReceiver;
import network.net.receiver.ProblemReplyReceiver;
import network.net.receiver.Receiver;
import network.net.receiver.StopFileTransferReceiver;
import network.net.receiver.SwitchToFileTransferModeReceiver;
import network.net.sender.FileCheckSender;
import network.net.sender.FileTransferSender;
import network.net.sender.GetFileSender;
import network.net.sender.MessageSender;
import network.net.sender.MkdirSender;
import network.net.sender.ProblemReplySender;
import network.net.sender.Sender;
import network.net.sender.StopFileTransferSender;

import security.CertificateManager;
import security.EncryptedCertificate;

/**
 * Implements FileTransferAcceptor so the file communicator reports its connection status, progress
 * and problems back to this object, which passes them on to its own acceptor.
 */
public class Communicator extends AbstractCommunicator 
implements FileTransferAcceptor{
	private final Acceptor acceptor;
	private FileTransferCommunicator fileCommunicator = null;
	/**
	 * Counted down when a file communicator is attached; replaced by a new latch when one is
	 * detached, so later callers of getFileCommunicator block again until the next attach.
	 */
	private CountDownLatch fileCommunicatorAttach = new CountDownLatch(1); 
	/**
	 * Once true, a lost file communicator is not recreated; set by stopCommunicator and cleanup.
	 */
	private boolean shutdown = false;
	/**
	 * Makes cleanup stop the thread pool with shutdownNow instead of the normal base cleanup.
	 */
	private volatile boolean specialShutdown = false;
	/**
	 * Shared with the file communicator through its constructor; stopFileTransfer scans it for
	 * pending FileTransferSender tasks.
	 */
	private LinkedBlockingQueue<Runnable> fileTransfersRequest = new LinkedBlockingQueue<Runnable>();
	private long lastActivityTime = 0;
	private int majorReleaseNumber;
    private int minorReleaseNumber;
    private int pointReleaseNumber;
    private int buildNumber;
    private String pipelineInterface;
    private String osName; // operating system
    private String osVersion;

	/**
	 * Server side: wraps an already accepted socket. No file communicator is built here, because
	 * preRun builds one only on the client side.
	 */
	protected Communicator(String uuid, SSLSocket socket, 
			Acceptor acceptor,int systemVersion,int packetSize,
			CertificateManager certificateManager){
		super(uuid, socket, systemVersion, packetSize, certificateManager);
		this.acceptor = acceptor;
		setName("Communicator - "+getID()+"server");
	}
	
	/**
	 * Client side with user name and password.
	 */
	protected Communicator(String uuid, String address, int port,Acceptor acceptor, 
			String userName, String password,int systemVersion,int packetSize,
			CertificateManager certificateManager){
		super(uuid, address, port,
				userName, password, systemVersion, packetSize, certificateManager);
		this.acceptor = acceptor;
		setName("Communicator - "+getID()+"client");
	}
	
	/**
	 * Client side with an encrypted certificate.
	 */
	protected Communicator(String uuid, String address, int port,Acceptor acceptor, 
			EncryptedCertificate encryptedCertificate,int systemVersion,int packetSize, 
			CertificateManager certificateManager){
		super(uuid, address, port,
				encryptedCertificate, systemVersion, packetSize, certificateManager);
		this.acceptor = acceptor;
		setName("Communicator - "+getID()+"client");
	}
	
	/**
	 * Client side with neither credentials nor version, packet size or certificate manager; those
	 * are left to the base class.
	 */
	protected Communicator(String uuid, String address, int port,Acceptor acceptor){
		super(uuid, address, port);
		this.acceptor = acceptor;
		setName("Communicator - "+getID()+"client");
	}
	
	@Override 
	protected void preRun(){
		// The file communicator is built before the base preRun runs, and only on the client side.
		if(isClient()) createFileTransferCommunicator();
		super.preRun();
	}
	
	private void createFileTransferCommunicator(){
		// The flag selects password or certificate login. Both branches pass this object as
		// acceptor, plus the same UUID, address, port and the shared request queue. The field is
		// set directly and the latch is not touched; getFileCommunicator still returns it at once
		// because it checks the field first.
		if(passwordAuthenticationMethod)
			this.fileCommunicator = new FileTransferCommunicator(this,getCommunicatorUUID(), 
					getAddress(), getPort(),getUserName(), getPassword(),getSystemVersion(),
					getPacketSize(),fileTransfersRequest,getCertificateManager());
		else
			this.fileCommunicator = new FileTransferCommunicator(this,getCommunicatorUUID(), 
					getAddress(), getPort(),getEncryptedCertificate(),getSystemVersion(),
					getPacketSize(),fileTransfersRequest,getCertificateManager());
	}
	
	@Override 
	protected void receiveCommand(String command,Map<String,DataObject> parameterMapping){
		// A command that matches no branch leaves receiver null. The exception thrown by the
		// receive call is then caught and printed, like any receiver failure.
		Receiver receiver = null;
		if(command.equals(Command.MESSAGE_TRANSFER)){
			receiver = new MessageTransferReceiver(this,acceptor);
		}else if(command.equals(Command.GET_FILE)){
			receiver = new GetFileReceiver(this,acceptor,getDataOutputStream(),
					this.permission);
		}else if(command.equals(Command.FILE_CHECK)){
			receiver = new FileCheckReciever(this,getDataOutputStream(),acceptor);
		}else if(command.equals(Command.FILE_CHECK_REPLY)){
			receiver = new FileCheckReplyReceiver(this,acceptor);
		}else if(command.equals(Command.PROBLEM_REPLY)){
			receiver = new ProblemReplyReceiver(this,acceptor);
		}else if(command.equals(Command.MKDIR)){
			receiver = new MkdirReceiver(this,acceptor) ;
		}else if(command.equals(Command.GET_DIR_LIST)){
			receiver = new DirListReceiver(this,acceptor) ;
		}else if(command.equals(Command.STOP_FILE_TRANSFER)){
			receiver = new StopFileTransferReceiver(this,acceptor,getDataOutputStream()) ;
		}else if(command.equals(Command.SWITCH_TO_FILE_TRANSFER)){
			receiver = new SwitchToFileTransferModeReceiver(this,getDataOutputStream()) ;
		}else if(command.equals(Command.PING)){
			receiver = new PingReceiver(this, getDataOutputStream());
		}else if(command.equals(Command.PING_REPLY)){
			// Releases a waiting ping, if a semaphore exists, and returns before the receiver
			// call.
			if(pingSemaphore!=null) {
                pingSemaphore.release();
            }
			return;
		}
		// Receiver exceptions are printed here and not passed to the caller.
		try{
			receiver.receive(parameterMapping);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Uses both the data stream and the raw stream, then hands the work to executeCommand.
	 */
	public void sendMessage(Message messageToSend){
		Sender sender = new MessageSender(this,acceptor,
				getDataOutputStream(),getRawOutputStream(),messageToSend);
		executeCommand(sender);
	}
	
	public void sendFile(String uuid,String source,String destLocation,Boolean updateFlag){
		// Readability is checked before waiting for a file communicator. An unreadable source is
		// reported to the acceptor under the caller's uuid, and nothing is sent.
		if(!FileHelper.fileCanRead(source)){
			ProblemReply problemReply = new 
					ProblemReply("source file does not exist",source, getID());
			acceptor.communicatorProblemReply(this,uuid,problemReply);
			return;
		}
		try {
			// This may block until a file communicator is attached. An interruption lands in the
			// catch, keeps the interrupt flag and is reported to the acceptor.
			FileTransferCommunicator ftc = getFileCommunicator();
			ftc.sendFile(uuid, source, destLocation, null,updateFlag);	
		} catch (Exception ex) {
			if(ex instanceof InterruptedException) Thread.currentThread().interrupt();
			ex.printStackTrace();
			acceptor.communicatorProblemReply(this,uuid,
					new ProblemReply("unable to send file", source, getID()));
		}		
	}
	
	/**
	 * Same as the other overload, but passes fileOwner on to the transfer where that one passes
	 * null.
	 */
	public void sendFile(String uuid,String source,String destLocation,String fileOwner,Boolean updateFlag) {
		if(!FileHelper.fileCanRead(source)){
			ProblemReply problemReply = new 
					ProblemReply("source file does not exist", source, getID());
			acceptor.communicatorProblemReply(this,uuid,problemReply);
			return;
		}
		try {
			FileTransferCommunicator ftc = getFileCommunicator();
			ftc.sendFile(uuid, source, destLocation,fileOwner,updateFlag);	
		} catch (Exception ex) {
			if(ex instanceof InterruptedException) Thread.currentThread().interrupt();
			ex.printStackTrace();
			acceptor.communicatorProblemReply(this,uuid,
					new ProblemReply("unable to send file", source, getID()));
		}
	}
	
	public void sendGetFile(String uuid,String source,String sink,Boolean updateFlag){
		// Sink writability is checked locally before the peer is asked for the file; failure
		// becomes a problem reply and no request is sent.
		if(!FileHelper.checkWritability(sink)){
			ProblemReply problemReply = new 
					ProblemReply("unable to write to sink", sink, getID());
			acceptor.communicatorProblemReply(this,uuid,problemReply);
			return;
		}
		Sender sender = new GetFileSender(this,acceptor,
				getDataOutputStream(),source, sink,uuid,updateFlag);
		executeCommand(sender);
	}
	
	public void sendFileCheck(String uuid,String path,List<String> enabledOperations){
		Sender sender = new FileCheckSender(this,acceptor,
				getDataOutputStream(),uuid,path,enabledOperations);
		executeCommand(sender);
	}
	
	public void sendProblemReply(String uuid,String problemType,String detail){
		Sender sender = new ProblemReplySender(this,acceptor,
				getDataOutputStream(),uuid, problemType, detail);
		executeCommand(sender);
	}
	
	public void send_mkdir(String path){
		// Unlike the other senders, this one gets only the stream and the path.
		Sender sender = new MkdirSender(getDataOutputStream(),path);
		executeCommand(sender);
	}
	
	// if sending from client, fromClient = true, else from server, fromClient = false
	public void stopFileTransfer(String fileName, boolean fromClient){
		// Takes a snapshot of the queue, then looks in two places: first the running transfer,
		// then the queued ones. The first transfer not yet stopped whose destination or source
		// equals fileName is stopped, and the method returns.
		Runnable[] queuedRunnables = fileTransfersRequest.toArray(new Runnable[0]);
		// Read once so the null check and the call below see the same object.
		FileTransferCommunicator ftc = fileCommunicator;
		FileTransferSender currentFileTransfer = (ftc == null) ? null : ftc.getCurrentFileTransfer();
		if((currentFileTransfer != null) && !currentFileTransfer.stoped() &&
				(currentFileTransfer.getDestLocation().equals(fileName) || currentFileTransfer.getSource().equals(fileName))){
			currentFileTransfer.stopFileTransfer();
			return;
		}
		for(Runnable r : queuedRunnables){
			if(r == null) continue;
			if(r instanceof FileTransferSender){
				FileTransferSender sfr = (FileTransferSender)r;
				if(!sfr.stoped() && (sfr.getDestLocation().equals(fileName) || sfr.getSource().equals(fileName))){
					sfr.stopFileTransfer();
					return;
				}
			}
		}
		// Asks the peer to stop only if no local transfer matched and the caller's side matches
		// this side. For example, a call with fromClient true on the server (isClient false) stops
		// only local transfers and sends nothing.
		if(fromClient == isClient()){
			Sender sender = new StopFileTransferSender(this,acceptor,
					getDataOutputStream(),fileName,isClient());
			executeCommand(sender);
		}
	}
	
	@Override
	protected void communicatorConnectionStatus(String communicatorUUID,ConnectionStatus cs){
		// The constant comes first, so a null status matches neither branch and is only forwarded.
		if("Connected".equals(cs.getCurrentStatus()))
			CommunicatorCollector.getCommunicatorCollector().addGeneralCommunicator(this);
		else if("Not Connected".equals(cs.getCurrentStatus()))
			CommunicatorCollector.getCommunicatorCollector().removeGeneralCommunicator(getID());
		acceptor.communicatorConnectionStatus(this,communicatorUUID,cs);
	}
	
	@Override
	public void communicatorProblemReply(String communicatorUUID, ProblemReply problemReply){
		acceptor.communicatorProblemReply(this,communicatorUUID,problemReply);
	}

	/**
	 * Returns the live queue, not a copy.
	 */
	public LinkedBlockingQueue<Runnable> getFileTransfersRequest() {
		return fileTransfersRequest;
	}

	/**
	 * Marks the shutdown before the goodbye goes out, so the end of the file communicator that
	 * follows does not make a new one.
	 */
	@Override
	public void stopCommunicator(){
		this.shutdown = true;
		super.stopCommunicator();
	}

	public void specialShutdown(){
		// The flag is set before lastCommand so that cleanup sees it.
		specialShutdown = true;
		lastCommand();
	}
	
	@Override
	protected void cleanup(){
		// Set again before sendBye, so the "Not Connected" report that follows from the file
		// communicator does not start a new one.
		this.shutdown = true;
		if(fileCommunicator != null) fileCommunicator.sendBye();
		if(specialShutdown) getThreadPool().shutdownNow();
		else super.cleanup();
	}

	public void setFileCommunicator(FileTransferCommunicator fileCommunicator) {
		// Locks the same monitor as getFileCommunicator. Null resets the latch so later waiters
		// block; non-null counts it down and wakes current waiters.
		synchronized(this){
			this.fileCommunicator = fileCommunicator;
			if(fileCommunicator == null) fileCommunicatorAttach = new CountDownLatch(1); 
			else fileCommunicatorAttach.countDown();
		}
	}

	public FileTransferCommunicator getFileCommunicator() throws InterruptedException {
		CountDownLatch attach;
		// Fast path: returns an attached communicator. Otherwise it keeps the current latch, waits
		// outside the lock and then reads the field again. That read can be null if the
		// communicator was detached after the countdown.
		synchronized(this){
			if(this.fileCommunicator != null)
				return this.fileCommunicator;
			attach = fileCommunicatorAttach;
		}
		// wait without holding the lock so that setFileCommunicator can attach one
		attach.await();
		synchronized(this){
			return this.fileCommunicator;
		}
	}
	
	/**
	 * @param sysInfo the description of the client's system
	 */
	public void setRemoteSystemInfo(SystemInfoMessage sysInfo)
	  { majorReleaseNumber = sysInfo.majorReleaseNumber;
	    // Copies every field of the message; nothing is validated.
	    minorReleaseNumber = sysInfo.minorReleaseNumber;
	    pointReleaseNumber = sysInfo.pointReleaseNumber;
	    buildNumber        = sysInfo.buildNumber;
	    pipelineInterface  = sysInfo.pipelineInterface;
	    osName = sysInfo.osName;
	    osVersion = sysInfo.osVersion;
	  }
	
	
	
	/**
	 * @return the pipeline version + build number of the
	 * 		   client system; empty string if not yet set;
	 */
	public String getClientVersion()
	  { if(majorReleaseNumber>0) {
			// For example, release 2, 1, 0 and build 57 give "2.1.0 build 57". A major number of
			// zero or less counts as not set.
			return (majorReleaseNumber + "." + minorReleaseNumber +
					"." + pointReleaseNumber + " build " + buildNumber);
            }
		else {
			return "";
	    }
	  }
	
	/**
	 * @return the OS of the client system; empty string if not
	 * 		   yet set;
	 */
	public String getClientOS()
	  { String s = "";
		// Name "Linux" with a null version gives "Linux". A version alone loses its leading space
		// through trim. Both null give an empty string.
		if(osName!=null) s = osName;
		if(osVersion!=null) s = s + " " + osVersion;
		return s.trim();
	  }
	
	/**
	 * @return the interface of the client system; empty string if not
	 * 		   yet set;
	 */
	public String getClientInterface()
	  { if(pipelineInterface==null) return "";
		else return pipelineInterface;
	  }

	/**
	 * The full information about this communicator.
	 * @return the information
	 */
	public CommunicatorInfo getInfo()
	  { return new CommunicatorInfo(getSocket(), getID(),getUserName(),lastActivityTime,
	  		getStartTime(),getClientVersion(),getClientInterface(),getClientOS(),getHashword(), false
	  		);
	  }
	
	/**
	 * The short information about this communicator.
	 * @return the information
	 */
	public CommunicatorInfo getShortInfo()
	  { return new CommunicatorInfo(getSocket(), getID(),getUserName(),lastActivityTime,
	  		getStartTime(),getClientVersion(),getClientInterface(),getClientOS(),getHashword(), true
	  		);
	  }
	
	@Override
	public int getLocalPort() {
		// Port of this end of the socket, not the remote port.
		return getSocket().getLocalPort();
	}
	
	public long getLastActivityTime(){
		return lastActivityTime;
	}
	
	public void setLastActivityTime(long lastActivity){
		// lastActivityTime changes only here; getInfo and getShortInfo report it.
		lastActivityTime = lastActivity;
	}
	
	
	// implement FileTransferAcceptor
	@Override
	public void communicatorConnectionStatus(
			FileTransferCommunicator communicator, String requesterID,
			ConnectionStatus connectionStatus) {
		// Detaches only when the report comes from the current file communicator, so a stale one
		// cannot clear a newer one. A client that is not shutting down then builds a new one and
		// attaches it, which releases waiting senders.
		if(connectionStatus.getCurrentStatus().equals("Not Connected")){
			if(communicator == fileCommunicator) setFileCommunicator(null);
			if(isClient() && !shutdown){ // if lost connection, recreate another file communicator
				createFileTransferCommunicator();
				setFileCommunicator(fileCommunicator);
			}
		}
	}

	@Override
	public void communicatorFileTransferProgress(String requesterID,
			FileTransferProgress fileTransferProgress) {
		// Progress is passed on unchanged, without this communicator as source.
		acceptor.communicatorFileTransferProgress(requesterID,fileTransferProgress);
	}

	@Override
	public void communicatorProblemReply(FileTransferCommunicator communicator,
			String requesterID, ProblemReply problemReply) {
		// Reported with this communicator as source, not the file communicator.
		acceptor.communicatorProblemReply(this,requesterID, problemReply);
	}
	
}
