/*
 * Carries the text of a failed IDA download; toString returns the same message as getMessage.
 */
package util.ida;

/**
 * An IDA download failed.
 */
public class IDAErrorEvent extends IDAEvent {
	static final long serialVersionUID = 1L;

	private final String message;

	public IDAErrorEvent(String message) {
		this.message = message;
	}

	public String getMessage() { return message; }

	@Override
	public String toString() { return message; }
}
