/*
 * Stages the files of one FileTransferNode or PostProcessingNode. Each source/destination pair in
 * the node's transfer map is either copied at once, when both hosts are local, or persisted as a
 * pending transfer and given to a TransferOp, which pulls or pushes the file through the execution
 * manager. No more than ten TransferOps run at a time. Each op that finishes or fails removes
 * itself, which deletes its record and starts the next pending pair. FileSizeCheckers add remote
 * sizes to totalTransferSize, and progress events go out about once a second. When the pending
 * list empties, scene references are rewritten and duplicate destinations are copied from the
 * first transferred copy of their source.
 */
package execution.command;

import data.URL;
import data.file.SceneFile;

import entity.dao.FileTransferDAO;
import entity.ram.FileTransferRAM;

import execution.ExecutionGraph;
import execution.ExecutionManager;
import execution.SchedulerCommand;
import execution.StatusSubscriberManager;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionTransferEvent;
import execution.event.StatusSubscriberListener;
import execution.fileTransfer.FileTransferEngine;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.FileTransferNode;
import execution.node.PostProcessingNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;

import server.util.SudoCopy;

import util.FileCopier;

public class FileTransferExecuteNodeCommand extends SchedulerCommand
{
	public FileTransferExecuteNodeCommand(ExecutionNode executionNode,
										  FileTransferEngine ftEngine,
			                              ExecutionListener executionListener,
			                              ExecutionManager executionManager,
			                              boolean usePrivilegeEscalation) 
	{
		super();
		// Later casts in execute and TransferOp depend on this check, so only these two node kinds
		// can get past the constructor.
		if (!(executionNode instanceof FileTransferNode) && !(executionNode instanceof PostProcessingNode)) {
			throw new IllegalArgumentException("Only FileTransferNodes and PostProcessingNodes are allowed " +
					                           "(Given node " + executionNode.getName());
		}
		this.executionNode = executionNode;
		this.ftEngine = ftEngine;
		this.executionListener = executionListener;
		this.executionManager = executionManager;
		ssManager = StatusSubscriberManager.getStatusSubscriberManager();
		sessionId = executionNode.getSessionId();
		fileNodeName = executionNode.getName();
		fileNodeType = executionNode.getNodeType();
		this.usePrivilegeEscalation = usePrivilegeEscalation;
		actualTotalBytesSoFar = 0;
		totalTransferSize = 0;
		lastEventSentTime = 0;
		transferFiles = new HashMap<URL, URL>();
		duplicateFiles = new HashMap<URL, URL>();
		sceneFiles = new LinkedList<SceneFile>();
		// These two collections are wrapped as synchronized views because network callbacks on
		// TransferOp change them, and so do execute and stop.
		pendingTransfers = Collections.synchronizedList(new LinkedList<FileTransferRAM>());
		activeTransfers = Collections.synchronizedMap(new HashMap<TransferOp, FileTransferRAM>());
		fileSizeCheckers = new HashSet<FileSizeChecker>();
	}

	@Override
	public void execute()
	{
		// The map is keyed by destination, so one source can appear under several destinations.
		Map<URL, URL> transferMap = null;
		boolean isAllParentsDone = true;

		// A post-processing node counts as ready only when every graph node that lists it among
		// its children reports complete; a single unfinished parent ends the scan.
		if (!(executionNode instanceof FileTransferNode)) {
			PostProcessingNode ppn = (PostProcessingNode)executionNode;
			transferMap = ppn.getFileTransferMap();
			ExecutionGraph graph = ppn.getGraph();
			for (ExecutionNode en : graph.getNodes()) {
				if (!en.getChildrenNames().contains(ppn.getName())) {
					continue;
				}
				ExecutableNode enode = (ExecutableNode)en;
				if (!enode.isComplete()) {
					isAllParentsDone = false;
					break;
				}
			}
			// A linked post-processing node with nothing to transfer completes at once. With no
			// bytes counted yet (0 + 0 == 0 total), sendTransferEvent always emits its 0/0 event
			// here, but only when all parents are done.
			if (transferMap.isEmpty() && ppn.isLinked()) {
				if (isAllParentsDone) {
					sendTransferEvent(totalTransferSize, null, null, 1);
				}
				ExecutionCompleteEvent completeEvt = new ExecutionCompleteEvent(
						fileNodeName,
						fileNodeType,
						sessionId,
						0, 0);
				completeEvt.setAborted(false);
				completeEvt.setExitedNormally(true);
				executionListener.executionComplete(completeEvt);
				return;
			}
		} else {
			transferMap = ((FileTransferNode)executionNode).getFileTransferMap();
		}

		boolean hasError = false;

		// A stop request ends the loop before the next pair, and pairs with a null source are
		// skipped.
		for (URL destURL : transferMap.keySet()) {
			if (!continueRunning) {
				break;
			}
			URL srcURL = transferMap.get(destURL);
			if(srcURL == null) {
				continue;
			}
			String src_host = srcURL.getHost();
			String dest_host = destURL.getHost();
			if (PLConnection.isLocal(src_host) && PLConnection.isLocal(dest_host)) {
				// Both source and sink are local
				if (totalTransferSize == 0) {// first time pass
					// The total stays zero if every local source is empty or missing, and then
					// this sum is recomputed on the next local pair.
					calculateLocalTotalBytes(transferMap);
				}
				boolean copied = copyLocally(srcURL, destURL);
				if(!copied) {
					hasError = true;
				}
				File f = new File(srcURL.getPath());
				// A local copy counts toward progress only once it succeeds and all parents are
				// done. Its size is read from the source, which may be a directory.
				if (isAllParentsDone && copied) {
					increaseTransferProgress(getFileSize(f), srcURL, destURL, 1);
				}
			} else {
				// Remote source or sink: query the remote file size
				if (!PLConnection.isLocal(srcURL.getHost())) {
					// Each remote end gets its own size query, so a remote-to-remote pair starts
					// two checkers.
					FileSizeChecker fsc = new FileSizeChecker(srcURL);
					fileSizeCheckers.add(fsc);
				}
				if (!PLConnection.isLocal(destURL.getHost())){
					FileSizeChecker fsc = new FileSizeChecker(destURL);
					fileSizeCheckers.add(fsc);
				}
				// A remote source that was already queued is not fetched again. The extra
				// destination is remembered and later copied from the first destination.
				if (transferFiles.containsKey(srcURL)) {
					URL transferredDstURL = transferFiles.get(srcURL);
					duplicateFiles.put(destURL, transferredDstURL);
					continue;
				}

				// A false return means the engine is not running, and every pair still left in the
				// map is dropped.
				if (!addPendingTransfer(srcURL, destURL)) {
					break;
				}
				// The pair is recorded only after it is queued, so a later repeat of this source
				// is treated as a duplicate.
				transferFiles.put(srcURL, destURL);
			}
		}
		// A failed local copy has already raised its own error event. The loop kept copying the
		// other pairs, and the listener is then handed the node through nodeComplete.
		if(hasError){
			executionListener.nodeComplete(executionNode);
		}

		// This covers a node whose pairs were all local. When remote work is queued, completion
		// comes from netTransferProgress after the last op finishes.
		if (isAllParentsDone && pendingTransfers.isEmpty()) {
			ExecutionCompleteEvent completeEvt = new ExecutionCompleteEvent(
					                                 fileNodeName,
					                                 fileNodeType,
					                                 sessionId,
					                                 0, 0);
			completeEvt.setAborted(false);
			completeEvt.setExitedNormally(true);
			executionListener.executionComplete(completeEvt);
		}
	}/*end execute*/

	/**
	 * Works on a snapshot of the pending list. Records stay in that list while they are active, so
	 * the containsValue check skips them. Example: with 11 pending and 9 active, the first record
	 * that is not active gets an op and the loop stops at 10.
	 */
	private synchronized void updateActiveTransfers() {
		List<FileTransferRAM> fileTransfers = new LinkedList<FileTransferRAM>();
		fileTransfers.addAll(pendingTransfers);

		int index = 0;
		while ((activeTransfers.size() < MAX_ACTIVE_TRANSFERS) && (index < fileTransfers.size())) {
			FileTransferRAM ft = fileTransfers.get(index++);
			if (activeTransfers.containsValue(ft)) 
				continue;

			URL srcURL = ft.getSrcURL();
			URL dstURL = ft.getDstURL();
			if (srcURL == null || dstURL == null) {
				continue;
			}
			// The loop stops at the first sign of a stopped engine, so the remaining records wait
			// until a later removeActiveTransfer call refills the slots.
			if (!ftEngine.isRunning()) {
				// ensure engine is running
				break;
			}
			// Constructing the op starts its connection or client subscription, so the transfer
			// begins at this point.
			TransferOp op = new TransferOp(srcURL, dstURL, this);
			activeTransfers.put(op, ft);
		}
	}

	/**
	 * An op missing from the map, for example after stop cleared it, deletes nothing, but the free
	 * slots are still refilled.
	 */
	private synchronized void removeActiveTransfer(TransferOp op) {
		FileTransferRAM fileTransfer = activeTransfers.remove(op);
		if (fileTransfer != null) {
			FileTransferDAO.delete(fileTransfer.getId());
			pendingTransfers.remove(fileTransfer);
		}
		updateActiveTransfers();
	}

	/**
	 * The record is persisted through the DAO before it joins the pending list; a stopped engine
	 * returns false with nothing recorded.
	 */
	private synchronized boolean addPendingTransfer(URL srcURL, URL destURL)
	{
		if (!ftEngine.isRunning())
		{
			return false;
		}

		FileTransferRAM fileTransfer = FileTransferDAO.add(sessionId, fileNodeName, srcURL, destURL);
		pendingTransfers.add(fileTransfer);
		updateActiveTransfers();
		return true;
	}// end addPendingTransfer

	/**
	 * Adds the sizes of all local-to-local sources; a directory counts with all its contents.
	 */
	private void calculateLocalTotalBytes(Map<URL, URL> transferMap)
	{
		boolean waited = false;

		for (URL destURL : transferMap.keySet())
		{
			URL srcURL = transferMap.get(destURL);
			if (srcURL != null &&
				PLConnection.isLocal(srcURL.getHost()) &&
				PLConnection.isLocal(destURL.getHost()))
			{
				File f = new File(srcURL.getPath());
				// Due to delays in NFS, file may not appear immediately
				if (!f.exists() && !waited) {
					// Only the first missing file triggers the single one-second wait, because
					// waited stays true. Files still missing after that add nothing.
					try {
						Thread.sleep(1000);
						waited = true;
					} catch (Exception e) { }
				}
				if (f.exists()) {
					totalTransferSize += getFileSize(f);
				}
			}
		}
	}// end calculateLocalTotalbytes


	/**
	 * The event is sent before the counter grows, so it already reports the new running total. The
	 * total is raised whenever the bytes counted pass it, which keeps the reported ratio at or
	 * below one.
	 */
	private synchronized void increaseTransferProgress(long bytesTransferred, URL origSrcURL,
			                              URL origDstURL, int retryCount)
	{
		sendTransferEvent(bytesTransferred, origSrcURL, origDstURL, retryCount);
		actualTotalBytesSoFar += bytesTransferred;
		if (actualTotalBytesSoFar > totalTransferSize) {
			totalTransferSize = actualTotalBytesSoFar;
		}
	}

	private synchronized void sendTransferEvent(long bytesTransferred, URL origSrcURL,
			                       URL origDstURL, int retryCount)
	{
		long  currentTime = System.currentTimeMillis();
		// Events are throttled: one is sent if more than 1000 ms have passed, or if this event
		// lands exactly on the total. Example: with a total of 500 and 300 counted, an event for
		// 200 more goes out at once.
		if (((currentTime - lastEventSentTime) > 1000) ||
		   ((actualTotalBytesSoFar + bytesTransferred) == totalTransferSize)) {
			if (actualTotalBytesSoFar + bytesTransferred > totalTransferSize) {
				totalTransferSize = actualTotalBytesSoFar + bytesTransferred;
			}
			ExecutionTransferEvent evt = new ExecutionTransferEvent(
					                           fileNodeName, fileNodeType,
					                           sessionId, origSrcURL, origDstURL,
					                           actualTotalBytesSoFar + bytesTransferred,
					                           totalTransferSize, retryCount, false);
			executionListener.executionTransfer(evt);
			lastEventSentTime = currentTime;
		}
	}

	/**
	 * Copies a duplicate destination from the transferred copy of its source. A failed copy is
	 * reported as an error of the node.
	 */
	private boolean copyDuplicate(URL dstURL)
	{
		// The copy source is the path of the earlier destination, so that transfer must already be
		// finished.
		String srcPath = duplicateFiles.get(dstURL).getPath();
		if (FileCopier.copy(srcPath, dstURL.getPath()))
			return true;
		ExecutionErrorEvent evt = new ExecutionErrorEvent(
						fileNodeName, (byte) 1, sessionId);
		evt.setError("Unable to copy: src=" + srcPath + ", dest=" + dstURL.getPath(),
								new Exception());
		executionListener.executionError(evt);
		return false;
	}

	/**
	 * Returns false after raising an error event. The event is marked to continue running, so a
	 * single failed pair does not halt the node.
	 */
	private boolean copyLocally(URL src, URL dst)
	{
		boolean success = true;
		if (usePrivilegeEscalation)
		{// Use binding to script for privilege separation
			String username = Constants.getMappedUser(
								executionNode.getUsername());
			// The copy runs as the mapped user. It is kept in a field so that stop() can interrupt
			// it, and a nonzero result means failure.
			sudoCopy = new SudoCopy(
								username, src.getPath(), dst.getPath());
			if (sudoCopy.doCopy() != 0)
			{
				ExecutionErrorEvent evt = new ExecutionErrorEvent(
								fileNodeName, (byte) 1, sessionId);
				evt.setError("Unable to copy: src=" + src.getPath() + ", dest=" + dst.getPath(),
										new Exception());
				evt.setContinueToRun(true);
				executionListener.executionError(evt);
				success = false;
			}
			// The field is cleared after the copy so that a later stop() does not act on a copy
			// that has already finished.
			sudoCopy = null;
		}
		else
		{// Run copy as is
			File f = new File(src.getPath());
			// A missing or unreadable source fails before any copy is tried.
			if (!f.exists()
				|| !f.canRead()
				|| !FileCopier.copy(
								src.getPath(), dst.getPath()))
			{
				ExecutionErrorEvent evt = new ExecutionErrorEvent(
								fileNodeName, (byte) 1, sessionId);
				evt.setError("Unable to copy: src=" + src.getPath() + ", dest=" + dst.getPath(),
										new Exception());
				evt.setContinueToRun(true);
				executionListener.executionError(evt);
				success = false;
			}
		}
		return success;
	}/*end copy*/

	@Override
	public void stop() {
		// Loops in execute, netDirListing, the scene handling and DuplicateFilesCopier check this
		// flag.
		continueRunning = false;
		if (sudoCopy != null) sudoCopy.stopCopy();

		// The loop repeats until the list is empty, since callbacks can queue new records while
		// earlier ones are being deleted.
		do {
			List<FileTransferRAM> fileTransfers = new ArrayList<FileTransferRAM>();
			fileTransfers.addAll(pendingTransfers);

			for (FileTransferRAM ft : fileTransfers) {
				FileTransferDAO.delete(ft.getId());
				pendingTransfers.remove(ft);
			}
		} while (!pendingTransfers.isEmpty());

		// Ops are stopped from a copy of the key set, and the map is cleared afterwards. A
		// callback that arrives later then finds nothing to remove.
		List<TransferOp> activeTransferOps = new LinkedList<TransferOp>();
		activeTransferOps.addAll(activeTransfers.keySet());
		for (TransferOp op : activeTransferOps) {
			op.stopTransfer();
		}
		activeTransfers.clear();
	}

	/**
	 * Returns the length for a plain file and the recursive sum for a directory. An empty
	 * directory, or a path listFiles cannot read, gives 0. Example: a directory holding files of
	 * 10 and 20 bytes plus an empty subdirectory gives 30.
	 */
	public long getFileSize(File file) {
		if(file.isFile()) 
			return file.length();

		File[] children = file.listFiles();
		if(children==null || children.length==0) 
			return 0;
		long size=0;
		for(File f : children) size+=getFileSize(f);
		return size;
	}

	private SudoCopy sudoCopy = null;
	private boolean continueRunning = true;
	private final ExecutionNode executionNode;
	private final StatusSubscriberManager ssManager;
	private final FileTransferEngine ftEngine;
	private final ExecutionListener executionListener;
	private final ExecutionManager executionManager;
	/**
	 * Maps each running op to its persisted record; the record also stays in pendingTransfers
	 * until the op finishes.
	 */
	private final Map<TransferOp, FileTransferRAM> activeTransfers;
	/**
	 * Holds every queued record, active or waiting; the node is finished with remote work only
	 * when this list is empty.
	 */
	private final List<FileTransferRAM> pendingTransfers;
	/**
	 * Maps each queued remote source to the first destination it was sent to.
	 */
	private Map<URL, URL> transferFiles;
	/**
	 * Maps each extra destination to the earlier destination it will be copied from.
	 */
	private Map<URL, URL> duplicateFiles;
	/**
	 * Scene files received for a viewer node that have references; they are rewritten once the
	 * last transfer finishes.
	 */
	private List<SceneFile> sceneFiles;
	private final Set<FileSizeChecker> fileSizeCheckers; // to check remote file size
	/**
	 * Built from local sizes, remote size replies and any reported byte count that passes it.
	 */
	private long totalTransferSize;
	private final String sessionId;
	private final String fileNodeName;
	private final byte fileNodeType;
	private final boolean usePrivilegeEscalation;
	private long lastEventSentTime;
	/**
	 * Bytes of finished files and copies; the bytes of a file still in transfer are added only
	 * inside events.
	 */
	private long actualTotalBytesSoFar;
	private final int MAX_ACTIVE_TRANSFERS = 10;

	/**
	 * Asks for the size of one remote or client path and adds the reply to the node's total. It
	 * removes itself from the checker set when the answer arrives.
	 */
	private class FileSizeChecker extends NetworkAdapter
			implements StatusSubscriberListener {
		public FileSizeChecker(URL pathurl) {
			this.pathURL = pathurl;
			// Paths on the client host wait for the session's status subscriber, while all other
			// hosts are reached through a connection request.
			boolean isClientSource = pathurl.getHost().equals(URL.CLIENT);
			if (isClientSource) {
				ssManager.addListener(this, sessionId);
			} else {
				String host = pathurl.getHost();
				int port = pathurl.getPort();
				ConnectionManager cm = ConnectionManager.getConnectionManager();
				cm.getConnection(host, port, null, null, this);
			}
		}

		@Override
		public void netFoundConnection(String commId, CommunicatorInfo commInfo)
		{
			// A one-character id does not start the size query.
			if (commId.length() != 1) {
				this.commId = commId;
				getFileSize();
			}
		}

		public void getFileSize() {
			executionManager.getRemoteFileSize(pathURL, commId, this);
		}

		@Override
		public void netFileCheckResponse(FileCheck fileCheck) {
			// Locks the outer command because the progress methods change the same total under
			// that monitor.
			synchronized (FileTransferExecuteNodeCommand.this) {
				totalTransferSize += fileCheck.length();
			}
			synchronized(fileSizeCheckers) {
				fileSizeCheckers.remove(this);
			}
			if (pathURL.getHost().equals(URL.CLIENT)) {
				ssManager.removeListener(this, sessionId);
			}
		}

		@Override
		public void statusSubscriberAdded(StatusSubscriberManager.StatusSubscriber subscriber) {
			// The subscriber's communicator id is used for the size query.
			client = subscriber;
			commId = client.communicatorId;
			getFileSize();
		}

		@Override
		public void statusSubscriberRemoved(StatusSubscriberManager.StatusSubscriber subscriber) {
			if(client != null && client.equals(subscriber)) {
				commId = null;
				client = null;
			}
		}

		private String commId = null;
		private URL pathURL;
		private StatusSubscriberManager.StatusSubscriber client;
	}

	/**
	 * Transfers one source/destination pair. It connects to the source host, except when the
	 * source is on this host and the destination is not. In that case it connects to the
	 * destination (the session's client for "$client") and pushes the file with sendRemoteFile,
	 * using the owner reported by that connection.
	 */
	private class TransferOp extends NetworkAdapter
			                 implements StatusSubscriberListener
	{
		/**
		 * The host chosen here must match the one used for a reconnect in netOpFailed.
		 */
		public TransferOp(URL srcURL, URL dstURL,
						  FileTransferExecuteNodeCommand ftExecNodeCommand) 
		{
			origSrcURL = srcURL;
			origDstURL = dstURL;
			commId = null;
			retryCount = 0;
			// isLocalSource is true only for a push from this host to a remote one. A
			// local-to-local pair never reaches a TransferOp.
			isClientSource = srcURL.getHost().equals(URL.CLIENT);
			isLocalSource = PLConnection.isLocal(srcURL.getHost()) &&
					        !PLConnection.isLocal(dstURL.getHost());
			// A file for the client is pushed over the connection of the session's client.
			if (isClientSource || dstURL.getHost().equals(URL.CLIENT))
				ssManager.addListener(this, sessionId);
			else
			{
				String host = srcURL.getHost();
				int port = srcURL.getPort();
				if (isLocalSource) { // source is localhost
					host = dstURL.getHost();
					port = dstURL.getPort();
				}
				ConnectionManager cm = ConnectionManager.getConnectionManager();
				cm.getConnection(host, port, null, null, this);
			}
		}// end constructor

		/**
		 * The first call always counts an attempt, and later calls count one only when asked.
		 * Example: after the first call, a reconnect through netFoundConnection leaves retryCount
		 * at 1. Nothing is sent while the engine is stopped.
		 */
		public void getFile(boolean increaseCount) {
			if (!ftEngine.isRunning()) {
				return;
			}
			if (increaseCount || retryCount == 0) {
				retryCount++;
			}

			// A push sends the file as fileOwner, which netFoundConnection sets; a pull asks the
			// source side for the file.
			if (isLocalSource) {
				executionManager.sendRemoteFile(origSrcURL, origDstURL, 
						fileOwner, commId, true, this); 	
			}
			else {
				executionManager.getRemoteFile(origSrcURL, origDstURL,
											   commId, true, this);
			}
		}// end getFile()

		/**
		 * The source was a directory. The reply pairs source and sink paths in order, and each
		 * pair is queued as its own transfer on the original hosts and ports before this op
		 * retires.
		 */
		@Override
		public void netDirListing(DirListing dirListing) {
			Iterator<String> srcIter = dirListing.source.iterator();
			Iterator<String> dstIter = dirListing.sink.iterator();
			while (srcIter.hasNext()){
				String srcPath = srcIter.next();

				URL srcURL = new URL();
				srcURL.setProtocol("pipeline");
				srcURL.setHost(origSrcURL.getHost());
				srcURL.setPort(origSrcURL.getPort());
				srcURL.setPath(srcPath);

				String dstPath = dstIter.next();
				URL dstURL = new URL();
				dstURL.setProtocol("pipeline");
				dstURL.setHost(origDstURL.getHost());
				dstURL.setPort(origDstURL.getPort());
				dstURL.setPath(dstPath);

				// Any pair that fails to queue, or a stop request, ends the expansion, and the
				// remaining paths are dropped.
				if (!addPendingTransfer(srcURL, dstURL)) {
					break;
				}
				if (!continueRunning) {
					break;
				}
			}
			removeActiveTransfer(this);
			ssManager.removeListener(this, sessionId);
		}/*end netDirListing*/

		@Override
		public void netFoundConnection(String commId, CommunicatorInfo commInfo) 
		{
			// The owner reported with the connection is kept for later pushes before the first
			// request is sent.
			if (commId.length() != 1)
			{
				this.commId = commId;

				if(commInfo != null) 
					fileOwner = commInfo.getUsername();

				getFile(false);
			}
		}/*end netFoundConnection*/

		@Override
		public void netOpFailed(ProblemReply reply)
		{
			// A failure on a ".prov" source raises no error event: the file counts as transferred
			// with no bytes, so the node still completes when it was the last transfer.
			boolean isProvenanceFile = origSrcURL.getPath().endsWith(".prov");
			if (isProvenanceFile) {
				netTransferProgress(new FileTransferProgress(commId, origSrcURL.getPath(), 0L, 0L));
				return;
			}

			// For a local node, a missing source is retried up to five times, five seconds apart.
			// Each retry counts toward retryCount.
			String problem = reply.getProblem();
			if("source file does not exist".equals(problem))
				if (executionNode.isLocal() && retryNFSDelayCount < 5)
				{// Due to delays in NFS, file may not appear immediately
					try {
						Thread.sleep(5000);
					} catch (Exception e) { }
					retryNFSDelayCount++;
					getFile(true);
					return;
				}

			System.err.println("Problem staging for " + sessionId + ":" + fileNodeName);
			System.err.println(reply);

			// The op leaves the active map and its record is deleted before any retry, and the
			// free slot may go to another pending record.
			removeActiveTransfer(this);
			// Reconnects happen only while retryCount is under 3. Example: the first request makes
			// it 1; a failure raises it to 2, and the reconnect's getFile(false) keeps it at 2; a
			// second failure raises it to 3, and a third failure raises the error.
			if ("invalid communicator id".equals(problem)) {
				if (retryCount < 3) {
					System.out.println("TransferOp::netOpFailed Retrying file request");
					retryCount++;
					commId = null;
					// Client-side ops are not reconnected here; a new request waits for the next
					// subscriber event.
					if (!isClientSource && !origDstURL.getHost().equals(URL.CLIENT)) {
						ConnectionManager cm = ConnectionManager.getConnectionManager();
						if (isLocalSource)
							cm.getConnection(origDstURL.getHost(), origDstURL.getPort(),
									null, null, this);
						else
							cm.getConnection(origSrcURL.getHost(), origSrcURL.getPort(),
									null, null, this);
					}
				} else {
					ExecutionErrorEvent evt = new ExecutionErrorEvent(
							fileNodeName, (byte) 1, sessionId);
					evt.setError("Unable to transfer file: " + reply.toString(), new Exception());
					executionListener.executionError(evt);
				}
			} else {
				ExecutionErrorEvent evt = new ExecutionErrorEvent(
						fileNodeName, (byte) 1, sessionId);
				evt.setError("Unable to transfer file: " + reply.toString(), new Exception());
				executionListener.executionError(evt);
			}
		}// end netOpFailed

		@Override
		public void netTransferProgress(FileTransferProgress progress) 
		{
			// The count is read before this op is removed. It is checked again after removal to
			// find out whether this was the last transfer.
			int numPendingTransfers = pendingTransfers.size();

			// A partial update only sends a throttled event that includes this file's bytes so
			// far.
			if (!progress.getBytesTransfered().equals(progress.getTotalSize()) && numPendingTransfers != 0) {
				sendTransferEvent(progress.getBytesTransfered(),
						          origSrcURL, origDstURL, retryCount);
			} else {
				// For viewer nodes, a completed scene file is parsed for referenced files. Each
				// reference is sized and queued the same way execute handles a remote pair.
				if(progress.getBytesTransfered().equals(progress.getTotalSize()) &&
				   progress.getFilePath().endsWith(".scene") &&
				   executionNode instanceof FileTransferNode &&
				   ((FileTransferNode)executionNode).isViewer()) {
					SceneFile sf = new SceneFile(origSrcURL, origDstURL);
					Map<URL, URL> refFiles = sf.getRefFromScene();
					if (refFiles != null && refFiles.size() > 0) {
						sceneFiles.add(sf);
						for (Map.Entry<URL, URL> entry : refFiles.entrySet()) {
							URL source = entry.getKey(); 
							URL dest = entry.getValue();
							FileSizeChecker fsc = new FileSizeChecker(source);
							fileSizeCheckers.add(fsc);
							if (!continueRunning) {
								break;
							}
							if (transferFiles.containsKey(source)) {
								URL transferredDstURL = transferFiles.get(source);
								duplicateFiles.put(dest, transferredDstURL);
								continue;
							}

							if (!addPendingTransfer(source, dest)) {
								break;
							}
							transferFiles.put(source, dest);
						}
					}
				}
				removeActiveTransfer(this);

				// The completed file's full size is added once it is removed. Example: with 3
				// pending before removal, 2 remain, so further work is left.
				if (numPendingTransfers > 0) {
					// re-read the count after this transfer was removed
					numPendingTransfers = pendingTransfers.size();
					increaseTransferProgress(progress.getTotalSize(),
							                 origSrcURL, origDstURL, retryCount);
				}

				// Once the last transfer finishes, scene references are rewritten, then duplicates
				// are copied, and a post-processing node is completed once its duplicates are copied.
				if (numPendingTransfers == 0) {
					if (sceneFiles.size() > 0) {
						for (SceneFile sf : sceneFiles) {
							sf.replaceRemoteRef();
						}
					}
					if (executionNode instanceof FileTransferNode) {
						// The transferring-done flag stops a second copier thread from starting if
						// another last-progress callback arrives.
						if (!((FileTransferNode)executionNode).getTransferringDone()) {
							DuplicateFilesCopier dfc = new DuplicateFilesCopier();
							dfc.start();
						}
					} else {
						// Duplicates are copied on this thread, and the node completes only if all
						// of them succeed; the first failure stops the loop.
						boolean duplicatesCopied = true;
						for (URL dupURL : duplicateFiles.keySet()) {
							if (!copyDuplicate(dupURL)) {
								duplicatesCopied = false;
								break;
							}
						}
						ExecutionCompleteEvent completeEvt = new ExecutionCompleteEvent(
								fileNodeName,
								fileNodeType,
								sessionId,
								0, 0);
						completeEvt.setAborted(false);
						completeEvt.setExitedNormally(true);
						if (duplicatesCopied)
							executionListener.executionComplete(completeEvt);
					}
				}

				// This drops the subscription added for client-side transfers; the call uses the
				// node's session id.
				ssManager.removeListener(this, executionNode.getSessionId());
			}
		}/*end netTransferProgress*/

		/**
		 * Copies each duplicate destination from the first transferred copy of its source, then
		 * marks transferring done if every copy succeeded. That flag, checked before this thread
		 * starts, keeps a second copier from being started.
		 */
		public class DuplicateFilesCopier extends Thread {
			/**
			 * Each successful copy counts its destination size toward progress. A failed copy ends
			 * the thread without setting the flag, while a stop request leaves the loop and still
			 * sets it.
			 */
			@Override
			public void run() {
				for (URL dstURL : duplicateFiles.keySet()) {
					if (!continueRunning) {
						break;
					}
					if (!copyDuplicate(dstURL)) {
						return;
					}
					File f = new File(dstURL.getPath());
					increaseTransferProgress(getFileSize(f), origSrcURL, origDstURL, retryCount);
				}
				((FileTransferNode)executionNode).setTransferringDone(true);
			}
		}

		@Override
		public void statusSubscriberAdded(StatusSubscriberManager.StatusSubscriber subscriber)
		{			
			// For a client-side op the subscriber's communicator id carries the request, and no
			// file owner is read on this path.
			client = subscriber;
			commId = client.communicatorId;
			getFile(false);
		}// end statusSubscriberAdded

		@Override
		public void statusSubscriberRemoved(StatusSubscriberManager.StatusSubscriber subscriber)
		{
			if(client != null && client.equals(subscriber))
			{
				commId = null;
				client = null;
			}
		}//end statusSubscriberRemoved

		public void stopTransfer() {
			// The download is matched by its communicator id and destination path.
			executionManager.stopFileDownload(commId, origDstURL.getPath());
		}

		private boolean isClientSource;
		private boolean isLocalSource;
		/**
		 * Counts request attempts, including NFS waits and reconnects; it is also reported in
		 * progress events.
		 */
		private int retryCount;
		/**
		 * NFS wait retries, capped at five in netOpFailed.
		 */
		private int retryNFSDelayCount;
		/**
		 * Null until a connection or subscriber supplies it, and reset to null before a reconnect.
		 */
		private String commId;
		private URL origSrcURL;
		private URL origDstURL;
		private String fileOwner; // Holds the file owner field (if isLocalSource is true)
		private StatusSubscriberManager.StatusSubscriber client;
		
	}// end TransferOp

}/*end class file transfer node command*/
