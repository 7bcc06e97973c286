package execution.message;

import data.ModuleInstanceVolume;

import java.util.List;

import messaging.AbstractMessage;

/** A Message containing the requested images */
public class OutputImageResultMessage extends AbstractMessage {
	/**
	 * Serial version UID, change when breaking compatibility
	 */
	static final long serialVersionUID = 1L;
	private final String sessionID;
	private final List<ModuleInstanceVolume> moduleinstances;
	
	/**
	 * @param source
	 * @param sink
	 * @param sessionID
	 * @param moduleinstances
	 */
	public OutputImageResultMessage(final String source, final String sink,
			final String sessionID, final List<ModuleInstanceVolume> moduleinstances) {
		super(source, sink,"outputImageResponse");
		// Only sessionID is validated. moduleinstances may be null or empty and is kept by
		// reference, not copied.
		if (sessionID == null || sessionID.equals("")) {
			throw new IllegalArgumentException("sessionID can not be null or empty");
		}
		this.sessionID = sessionID;
		this.moduleinstances = moduleinstances;
	}
	
	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * @return the moduleinstances
	 */
	public List<ModuleInstanceVolume> getModuleInstances() {
		return moduleinstances;
	}

}
