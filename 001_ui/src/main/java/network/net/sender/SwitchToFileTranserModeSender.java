package network.net.sender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Communicator;
import network.net.DataObject;
import network.net.FileTransferAcceptor;
import network.net.FileTransferCommunicator;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

/**
 * A {@link Sender} which makes the switch into transfer mode
 */
public class SwitchToFileTranserModeSender extends AbstractSender {
	private Communicator generalCommunicator = null;
	
	private FileTransferCommunicator communicator = null;
	private DataOutputStream out = null;
	private FileTransferAcceptor acceptor = null;
	private String uuid = null;
	private String connectionKey = null;

	/**
	 * Class constructor
	 * 
	 * @param generalCommunicator the general communicator associated with communicator
	 * @param communicator the communicator using the sender
	 * @param acceptor the associated acceptor
	 * @param uuid the uuid
	 * @param connectionKey connection key being exchanged to allow switch
	 */
	public SwitchToFileTranserModeSender(Communicator generalCommunicator, FileTransferCommunicator communicator,
			FileTransferAcceptor acceptor, String uuid, String connectionKey) {
		this.generalCommunicator = generalCommunicator;
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.uuid = uuid;
		this.connectionKey = connectionKey;
	}
	
	@Override
	public void send() {
		// Both streams come from the file-transfer communicator, not the general one.
		DataOutputStream dataOutputStream = communicator
				.getDataOutputStream();
		DataInputStream dataInputStream = communicator
				.getDataInputStream();
		
		try {

			// create the xml message
			String xml = generateXML();
			byte[] xmlBytes = xml.getBytes();
	
			// send it
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
			
			// wait for the acknowledgement before switching
			dataInputStream.readBoolean();
			// Reached only after a boolean arrives; its value is not checked, so true and false
			// both count. A closed stream throws instead, and the switch is skipped.
			generalCommunicator.setFileCommunicator(communicator);
		} catch (IOException ex) {
			// On any I/O failure the general communicator keeps its previous file communicator,
			// and the problem is reported under this uuid.
			ProblemReply pr = new ProblemReply("ioException", ex.toString(), communicator.getID());
			communicator.communicatorProblemReply(uuid, pr);
		}
	}

	@Override
	public String generateXML() throws IOException {
		List<DataObject> dataObjects = new LinkedList<DataObject>();

		// Only the connection key is sent; uuid is used just for error reporting.
		dataObjects.add(new DataObject("connectionKey",
				connectionKey));

		return XMLProtocolGenerator
				.generate("switchToFileTransfer", dataObjects);
	}

	@Override
	public String getSenderType() {
		return "switchToFileTransfer";
	}
}
