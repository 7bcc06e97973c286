package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.XMLProtocolGenerator;

/**
 * A {@link Sender} which stops a file transfer
 */
public class StopFileTransferSender extends AbstractSender {
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private String path = null;
	private boolean fromClient = false;

	/**
	 * Class constructor
	 * 
	 * @param communicator the communicator using the sender
	 * @param acceptor the associated acceptor
	 * @param dataOutputStream the stream to write on
	 * @param path path of file being stopped
	 * @param fromClient flag indicating if this is from a client
	 */
	public StopFileTransferSender(Communicator communicator, Acceptor acceptor,
			DataOutputStream dataOutputStream, String path,
			boolean fromClient) {
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.path = path;
		this.fromClient = fromClient;
	}

	@Override
	public void send() {
		try {

			// create the xml message
			String xml = generateXML();
			// The length prefix counts bytes in the default charset, not characters.
			byte[] xmlBytes = xml.getBytes();

			// send it
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		} catch (IOException ex) {
			// A failed write is only printed; send still returns normally.
			ex.printStackTrace();
		}
	}

	@Override
	public String generateXML() throws IOException {
		// Only path and fromClient are sent, in that order.
		List<DataObject> dataObjects = new LinkedList<DataObject>();

		dataObjects.add(new DataObject("path",
				path));
		// fromClient is passed as a boolean, while path is passed as a string, possibly null.
		dataObjects.add(new DataObject("fromClient",
				fromClient));

		return XMLProtocolGenerator
				.generate("stopFileTransfer", dataObjects);
	}

	@Override
	public String getSenderType() {
		// Matches the message type given to generate.
		return "stopFileTransfer";
	}
}
