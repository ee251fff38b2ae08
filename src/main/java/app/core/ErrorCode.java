package app.core;

/**
 * A mutable error code that a method fills in for its caller; 0 means no error.
 */
public class ErrorCode {
	private int code;

	/**
	 * The code starts at 0, meaning no error, until the callee sets one.
	 */
	public ErrorCode() {
	}

	public ErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
