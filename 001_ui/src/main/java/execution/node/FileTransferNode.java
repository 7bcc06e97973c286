/*
 * Represents a graph step that copies files, pairing each source argument with the destination at
 * the same index. It hands itself to the execution bridge to build the transfer command. Host and
 * port, used for the locality and same-host checks, are taken once from the first destination.
 * getFileTransferMap turns the argument pairs into a destination-to-source URL map covering main
 * files, their needed companion files and metadata files. Marking the transfer done notifies the
 * listener supplied at construction.
 */
package execution.node;

import data.URL;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.SchedulerCommand;
import execution.controllers.ExecutionController;
import execution.event.ExecutionListener;
import execution.event.TransferListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import network.PLConnection;

import translation.ParameterArgument;

public class FileTransferNode extends ExecutionNode{
    private List<ParameterArgument> sources;
    private List<ParameterArgument> destinations;
    private boolean needsProvenance;
    private boolean isViewer;
    private String hostname;
    private int port;
    private boolean transferringDone;
    private TransferListener transferListener;

    public FileTransferNode(String nodeName, ExecutionGraph executionGraph,
                            List<ParameterArgument> sources, List<ParameterArgument> destinations,
                            TransferListener transferListener,
                            boolean needsProvenance, boolean isViewer) {
        super(nodeName, executionGraph);

        if(sources == null)
            throw new IllegalArgumentException("Sources can't be null");

        if(destinations == null)
            throw new IllegalArgumentException("Destinations can't be null");

        if(sources.isEmpty())
            throw new IllegalArgumentException("You must have at least 1 file to copy");

        // Positional pairing in getFileTransferMap depends on equal sizes; with the empty check
        // above this also guarantees that a first destination exists for the host lookup.
        if(sources.size() != destinations.size())
            throw new IllegalArgumentException("Number of sources and destinations must be equal");

        if(transferListener == null)
            throw new IllegalArgumentException("TransferListener can't be null");

        this.sources = sources;
        this.destinations = destinations;
        this.transferListener = transferListener;

        this.needsProvenance = needsProvenance;
        this.isViewer = isViewer;

        // We will get the host information from the first URL
        URL destURL = null;
        // When the first destination is not a URL argument, its metadata URL supplies the host; no
        // other destination is consulted, so host and port describe that one entry.
        if (destinations.get(0).isURL()) {
            destURL = destinations.get(0).getURL();
        } else {
            destURL = destinations.get(0).getMetadataURL();
        }

        hostname = destURL.getHost();
        port = destURL.getPort();

        transferringDone = false;
    }

    @Override
    public SchedulerCommand getControllerCommand(ExecutionController executionController,
                                                 ExecutionListener executionListener,
                                                 ExecutionBridge executionBridge) {
        // The bridge builds the transfer command from this node's own data.
        return executionBridge.createTransferCommand(this);
    }

    /**
     * The map is keyed by destination, so two pairs with the same destination URL leave only the
     * later source. Example: one URL pair with two needed files on each side and metadata on both
     * adds four entries, namely the file, the two needed files and the metadata.
     */
    public Map<URL, URL> getFileTransferMap() {
        Map<URL, URL> transferMap = new HashMap<URL, URL>();
        Iterator<ParameterArgument> srcIter = sources.iterator();
        Iterator<ParameterArgument> dstIter = destinations.iterator();

        while (srcIter.hasNext()) {
            ParameterArgument srcArg = srcIter.next();
            ParameterArgument dstArg = dstIter.next();

            if (srcArg.isURL()) {
                transferMap.put(dstArg.getURL(), srcArg.getURL());

                List<URL> srcNeeds = srcArg.getNeedsFiles();
                List<URL> dstNeeds = dstArg.getNeedsFiles();

                // Needed files are added only when both sides list them, and they are matched by
                // position in the two lists.
                if (srcNeeds != null && dstNeeds != null) {
                    Iterator<URL> srcNeedsIter = srcNeeds.iterator();
                    Iterator<URL> dstNeedsIter = dstNeeds.iterator();

                    while (srcNeedsIter.hasNext()) {
                        URL srcNeed = srcNeedsIter.next();
                        URL dstNeed = dstNeedsIter.next();
                        transferMap.put(dstNeed, srcNeed);
                    }
                }
            }

            // Metadata is paired for every argument pair, including non-URL arguments whose file
            // part was skipped above.
            URL srcMeta = srcArg.getMetadataURL();
            URL dstMeta = dstArg.getMetadataURL();
            if (srcMeta != null && dstMeta != null)
                transferMap.put(dstMeta, srcMeta);

        }

        return transferMap;
    }

    @Override
    public String getHostName() {
        return hostname;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isLocal() {
        // Locality is worked out again on each call from a new connection object built from the
        // stored host and port.
        PLConnection plc = new PLConnection(hostname, port, null, null, null);
        return plc.isLocal();
    }

    public boolean getTransferringDone() {
        return transferringDone;
    }

    public void setTransferringDone(boolean transferringDone) {
        // Each call with true notifies the listener, even if the flag was already set; false only
        // clears the flag.
        this.transferringDone = transferringDone;
        if (transferringDone)
            transferListener.transferCompleted();
    }


    @Override
    public boolean needsProvenance() {
        return needsProvenance;
    }

    public boolean isViewer() {
        return isViewer;
    }

    public String toXML() {
        return null;
    }
}
