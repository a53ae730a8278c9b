// Stand-in for the maker's framework (cn.talreren.resource.exception), which no registry serves.
package cn.talreren.resource.exception;

import cn.talreren.exception.LOException;

public class LOResourceException extends LOException {

	private static final long serialVersionUID = 1L;

	public LOResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
