package nus.dtn.middleware.api;

/**
 * Checked exception thrown by every DtnMiddlewareInterface method; its message carries the
 * specific error.
 */
public class MiddlewareException extends Exception {
	/** Empty constructor */
	public MiddlewareException() {
		super();
	}
	
	/** Constructor that allows a specific error message to be thrown. */
	public MiddlewareException(String description) {
		super(description);
	}
	
	/** 
	 * Creates an instance of <code>MiddlewareException</code> based on a error message and 
	 * other throwable object.
	 * 
	 * @param description The error message.
	 * @param cause The base throwable.
	 */
	public MiddlewareException(String description, Throwable cause) {
		// Keeps the underlying throwable so callers can inspect its cause.
		super(description, cause);
	}

}
