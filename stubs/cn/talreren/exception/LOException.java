// Stand-in for the maker's framework (cn.talreren.exception), which no registry serves.
package cn.talreren.exception;

public class LOException extends Exception {

	private static final long serialVersionUID = 1L;

	public LOException(String message) {
		super(message);
	}

	public LOException(String message, Throwable cause) {
		super(message, cause);
	}
}
