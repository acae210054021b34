package com.sellarix.git.exceptions;

/**
 * PaCherryPickException gets thrown if an error during the executing of the cherry-pick command occurs.
 */
public class PaCherryPickException extends PaGitException {

	private static final long serialVersionUID = -6301730538224859839L;

	public PaCherryPickException(String message){
        super(message);
    }
    
}
