/*
 * LoBatchException subtype whose two constructors hand either a cause or a message directly to the
 * parent.
 */
package cn.talreren.batch.exceptions;

public class LoBatchRunkeyNotExistException extends LoBatchException{

	private static final long serialVersionUID = 1L;

	public LoBatchRunkeyNotExistException(Exception e){
		super(e);
	}
	public LoBatchRunkeyNotExistException(String s){
		super(s);
	}
}
