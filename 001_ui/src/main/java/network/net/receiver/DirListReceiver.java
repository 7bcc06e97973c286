package network.net.receiver;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.DirListing;

/**
 * The listing of a directory the peer is about to transfer: the directory, its source files, the
 * sink files they go to (one path a line) and their total size. Goes to the acceptor under the
 * uuid of the request.
 */
public class DirListReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;

    public DirListReceiver(Communicator communicator, Acceptor acceptor) {
        this.communicator = communicator;
        this.acceptor = acceptor;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        long size = 0;
        try {
            size = Long.parseLong(value(parameterMapping, "listingSize"));
        } catch (Exception ex) {
        }
        DirListing listing = new DirListing(value(parameterMapping, "dir"), lines(value(parameterMapping, "source")),
                lines(value(parameterMapping, "sink")), size);
        acceptor.communicatorDirListing(communicator, value(parameterMapping, "uuid"), listing);
    }

    private static List<String> lines(String text) {
        if (text == null || text.length() == 0) {
            return new LinkedList<String>();
        }
        return new LinkedList<String>(Arrays.asList(text.split("\n")));
    }
}
