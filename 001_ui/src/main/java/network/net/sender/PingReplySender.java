package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import network.net.XMLProtocolGenerator;

/**
 * Sends a pingReply to a client/server who is expecting a reply
 */
public class PingReplySender extends AbstractSender {
	private DataOutputStream dataOutputStream = null;

	/**
	 * Class constructor
	 * 
	 * @param dataOutputStream
	 *            the output stream to write on
	 */
	public PingReplySender(DataOutputStream dataOutputStream) {
		this.dataOutputStream = dataOutputStream;
	}

	@Override
	public void send() {
		// Write failures are swallowed: a lost connection or I/O error leaves no trace and send
		// returns normally.
		try {

			// create the XML message and get its byte array equivalent
			String xml = generateXML();
			// getBytes uses the platform default charset, so the length prefix counts encoded
			// bytes, not characters.
			byte[] xmlBytes = xml.getBytes();

			// tell the reader the length of the message and send the xml
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		} catch (SocketException ex) {
			// connection failed
		} catch (IOException ex) {
			// io exception
		}
	}

	@Override
	public String generateXML() throws IOException {
		// will only contain 'msgtype'
		return XMLProtocolGenerator.generate("pingReply", null);
	}

	@Override
	public String getSenderType() {
		// Same type string as the one passed to generate above.
		return "pingReply";
	}
}
