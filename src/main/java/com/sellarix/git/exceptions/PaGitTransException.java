/*
 * A PaGitException subtype that carries only a message and adds no state.
 */
package com.sellarix.git.exceptions;

public class PaGitTransException extends PaGitException {

	private static final long serialVersionUID = -8217290765560509078L;

	public PaGitTransException(String message) {
		super(message);
	}

}
