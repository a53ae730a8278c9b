/*
 * Unchecked exception for batch code that stores its message both in the base exception and in a
 * separate errMsg field.
 */
package cn.talreren.batch.exceptions;

public class LoBatchException extends RuntimeException{

	private static final long serialVersionUID = -6063137834592031558L;

	private String errMsg;
	
	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	
	public LoBatchException(String errMsg){
		super( errMsg);
		this.errMsg = errMsg;
	}
	/**
	 * errMsg stays null here; only getMessage carries text, taken from the cause.
	 */
	public LoBatchException(Throwable e){
		super(e);
	}
	public LoBatchException(String errMsg, Throwable e){
		super(errMsg,e);
		this.errMsg = errMsg;
	}
}
