/*
 * Hook failure that extends GitAPIException directly, so catching PaGitException does not catch
 * it.
 */
package com.sellarix.git.exceptions;

import org.eclipse.jgit.api.errors.GitAPIException;

public class PaHookException extends GitAPIException {

	private static final long serialVersionUID = -8524334091497887136L;

	public PaHookException(String message) {
		super(message);
	}

}
