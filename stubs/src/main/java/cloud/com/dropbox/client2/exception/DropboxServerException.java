// Stands in for the Dropbox client library's server error (com.dropbox.client2.exception.DropboxServerException), which no registry serves.
package cloud.com.dropbox.client2.exception;

/**
 * The account refused a request; body.error tells why.
 */
public class DropboxServerException extends Exception {
	static final long serialVersionUID = 1L;

	/** The error part of the answer. */
	public static class Error {
		public final String error;

		public Error(String error) {
			this.error = error;
		}
	}

	public final Error body;

	public DropboxServerException(int error, String reason) {
		super(error + " " + reason);
		this.body = new Error(reason);
	}
}
