/*
 * LoBatchException subtype whose constructors pass a cause or a message straight to the parent.
 */
package cn.talreren.batch.exceptions;

public class LoBatchNoBeanException extends LoBatchException{

	private static final long serialVersionUID = 1L;

	public LoBatchNoBeanException( Exception e){
		super(e);
	}
	
	public LoBatchNoBeanException( String s){
		super(s);
	}
}
