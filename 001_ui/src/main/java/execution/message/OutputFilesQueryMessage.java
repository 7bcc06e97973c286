package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Ask Execution Manager for a list of all files linked to the parmeterId
 * associated with the Entity Request
 * The eReq is a must since the parameterId may not be unique across the three entities
 */
public class OutputFilesQueryMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String parameterId;
	private final String mdataParamId;
	private final String requestingManager;
	private final int requester;
	private final EntityRequest	eReq;
	/** used to know who requested this associated parameter */
	public static final int REQUESTER_PIPELINE_FRAME = 1;
	/**
	 * Values for requester. The constructors do not check it, so any int is accepted, including
	 * one matching none of these constants.
	 */
	public static final int REQUESTER_OUTPUT_PANEL = 2;
	public static final int REQUESTER_POPUP_MANAGER = 3; 

	//	TODO
	//		mdataParamId should NOT be passed here (extracted or fetched at node instead) since that would break
	//		the generic boundaries required by QueryMessage
	/**
	 * 
	 * @param source
	 * @param sink
	 * @param eReq  Workflow, module or instance
	 * @param parameterId
	 * @param mdataParamId
	 * 				optional
	 * @param requestingManager - Where to return the result
	 * @param requester  Defined within OutputFilesQueryMessage
	 */
	public OutputFilesQueryMessage(final String source, final String sink,
			final EntityRequest eReq, final String parameterId, final String mdataParamId,
			final String requestingManager, final int requester) {
		super(source, sink, "outputFilesQuery");
		// parameterId and requestingManager must be non-null but may be empty. mdataParamId is
		// optional and may be null.
		if (parameterId == null) {
			throw new IllegalArgumentException("Parameter id can't be null");
		}
		if (requestingManager == null) {
			throw new IllegalArgumentException("Requesting manager name can't be null");
		}
		// eReq must pass validate_Instance, unlike the status query, which uses validate_Node. The
		// request is required because a parameter id alone may not be unique across the three
		// entity kinds.
		EntityRequest.validate_Instance(eReq);
		this.eReq = eReq;
		this.parameterId = parameterId;
		this.requestingManager = requestingManager;
		this.requester = requester;
		this.mdataParamId = mdataParamId;
	}

	/**
	 * 
	 * @param source
	 * @param sink
	 * @param eReq
	 * @param parameterId
	 * @param requestingManager - Where to return the result
	 * @param requester  Defined within OutputFilesQueryMessage
	 */
	public OutputFilesQueryMessage(final String source, final String sink,
			final EntityRequest eReq, final String parameterId, 
			final String requestingManager, final int requester) {
		// Delegates with a null metadata parameter id, so getMetadataParameterId returns null for
		// queries built this way.
		this(source, sink, eReq, parameterId, null, requestingManager, requester);
	}

	/**
	 * Return the eReq that has been appended to the message
	 * @return
	 */
	public EntityRequest getEntityRequest() {
		return eReq;
	}

	/**
	 * Return the parameterId that's associated with the output files
	 * @return the parameterId
	 */
	public String getParameterId() {
		return parameterId;
	}

	/**
	 * If needed; return the paramterId associated with the meta-file
	 * @return
	 */
	public String getMetadataParameterId() {
		return mdataParamId;
	}

	/**
	 * Manager who asked for this Query and where to return the result
	 * @return the requestingManager
	 */
	public String getRequestingManager() {
		return requestingManager;
	}

	/**
	 * Associate to the type defined in REQUESTER_XX
	 * @return
	 */
	public int getRequester() {
		return requester;
	}


}
