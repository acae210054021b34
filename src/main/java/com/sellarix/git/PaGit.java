package com.sellarix.git;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.transport.CredentialsProvider;

/**
 * Static holder of the repository PA-Git works on. A caller opens the repository, hands it over
 * with {@link #init(Git)} and then runs the commands and helpers, which all ask
 * {@link #getInstance()} for it.
 */
public class PaGit {

	private static PaGit instance = null;

	private final Git git;

	private PaGit(Git git) {
		this.git = git;
	}

	/**
	 * Replaces the current instance, so the repository given last is the one worked on.
	 */
	public static PaGit init(Git git) {
		instance = new PaGit(git);
		return instance;
	}

	/**
	 * Null until {@link #init(Git)} is called.
	 */
	public static PaGit getInstance() {
		return instance;
	}

	public Git getGit() {
		return git;
	}

	/**
	 * Never null: progress is not reported anywhere.
	 */
	public ProgressMonitor getProgressMonitor() {
		return NullProgressMonitor.INSTANCE;
	}

	/**
	 * JGit's default credentials provider, as set by the caller with
	 * {@link CredentialsProvider#setDefault(CredentialsProvider)}, or null when none is set.
	 */
	public CredentialsProvider getCredentialProvider() {
		return CredentialsProvider.getDefault();
	}
}
