/*
 * Defines a JGit command bound to a repository whose call is typed to return a cherry-pick result,
 * but invoking call throws UnsupportedOperationException.
 */
package com.sellarix.git.commands;

import org.eclipse.jgit.api.CherryPickResult;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;

public class PaIssueExtractCommand extends GitCommand<CherryPickResult> {
	public PaIssueExtractCommand(Repository repo) {
		super(repo);
	}

	@Override
	public CherryPickResult call() throws GitAPIException {
		throw new UnsupportedOperationException(
				"PaIssueExtractCommand not yet implemented.");
	}
}
