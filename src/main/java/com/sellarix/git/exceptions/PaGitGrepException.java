/*
 * Grep failure, for example an unknown branch or an unsupported search scope in JgitGrep.
 */
package com.sellarix.git.exceptions;

public class PaGitGrepException extends PaGitException {
 
	private static final long serialVersionUID = -7032168628303230574L;

	public PaGitGrepException(String message){
        super(message);
    }
    
}
