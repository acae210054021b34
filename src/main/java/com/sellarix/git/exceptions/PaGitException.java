/*
 * Base checked exception for this package's git errors, a GitAPIException carrying only a message.
 */
package com.sellarix.git.exceptions;

import org.eclipse.jgit.api.errors.GitAPIException;

public class PaGitException extends GitAPIException {

	private static final long serialVersionUID = 3086739152934674013L;

	public PaGitException(String message){
        super(message);
    }
    
}
