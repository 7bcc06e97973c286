package network.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import messaging.Message;
import messaging.MessageKeys;

/**
 * Objects in protocol commands: a message of the program's own classes comes back whole, and an
 * object of a class outside them is refused.
 */
public class ObjectCoderTest {

    @Test
    public void messagesDecodeAndOtherClassesAreRefused() throws Exception {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.Port, 8020);
        Message decoded = (Message) ObjectCoder.decode(ObjectCoder.encode(new Message("GUIManager", "ServerManager", "hello", attachment)));
        assertEquals(attachment, decoded.getObject());
        try {
            ObjectCoder.decode(ObjectCoder.encode(new nu.xom.ParsingException("not a message")));
            fail("an object of another library was decoded");
        } catch (InvalidClassException expected) {
        }
    }
}
