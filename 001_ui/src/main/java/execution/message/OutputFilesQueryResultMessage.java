package execution.message;

import data.URL;

import entity.EntityRequest;

import java.util.List;

import messaging.AbstractMessage;

@SuppressWarnings("javadoc")
public class OutputFilesQueryResultMessage extends AbstractMessage {
	private final EntityRequest	eReq;
	private final String parameterId;
	private String metadataPId;
	private final List<URL> outputFiles;
	private List<URL> metadataFiles;
	private final int requester;
	static final long serialVersionUID = 1L;

	//	TODO append had there been meta-files for this parameter
	/**
	 * 
	 * @param source
	 * @param sink
	 * @param eReq
	 * @param parameterId
	 * @param outputFiles
	 * @param requester  Defined within OutputFilesQueryMessage
	 */
	public OutputFilesQueryResultMessage(final String source, final String sink,
			final EntityRequest eReq, final String parameterId,
			final List<URL> outputFiles, final int requester) {
		super(source, sink, "outputFilesQueryResult");
		if (parameterId == null) {
			throw new IllegalArgumentException("Parameter id can't be null");
		}
		// outputFiles must be a list, possibly empty; null throws. The list is kept by reference,
		// not copied.
		if (outputFiles == null) {
			throw new IllegalArgumentException("You need to provide a list of output files");
		}
		// Same validate_Instance rule as OutputFilesQueryMessage, applied after the two null
		// checks.
		EntityRequest.validate_Instance(eReq);
		this.eReq = eReq;
		this.parameterId = parameterId;
		this.outputFiles = outputFiles;
		this.requester = requester;
	}
	
	/**
	 * 
	 * @return Workflow, module or instance
	 */
	public EntityRequest getEntityRequest() {
		return eReq;
	}

	/**
	 * @return the outputFiles
	 */
	public List<URL> getOutputFiles() {
		return outputFiles;
	}

	/**
	 * Return the metadata files associated with the eReq and parameterId
	 * @return the metadata files, null if none have been set
	 */
	public List<URL> getMetadataFiles() {
		return metadataFiles;
	}
	/**
	 * Metadata files and their parameter id are not constructor arguments. Both stay null until
	 * their setters are called, and nothing keeps the two consistent with each other.
	 */
	public void setMetadataFiles(final List<URL> metadataFiles) {
		this.metadataFiles = metadataFiles;
	}

	/**
	 * @return the parameterId
	 */
	public String getParameterId() {
		return parameterId;
	}

	/**
	 * Return the parameterId associated with the returned metadataFiles if any,
	 * otherwise it returns the value null
	 * @return
	 */
	public String getMetadataParameterId() {
		return metadataPId;
	}
	public void setMetadataParameterId(final String metadataPId) {
		this.metadataPId = metadataPId;
	}

	/**
	 * Associate to the type defined in REQUESTER_XX
	 * @return the requester
	 */
	public int getRequester() {
		return requester;
	}

}
