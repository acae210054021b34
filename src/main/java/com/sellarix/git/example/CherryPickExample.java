/*
 * Runs one issue conveyance from the command line. It opens a file repository, registers it with
 * PaGit, sets up a PaIssueConveyanceCommand with source ref, target ref, issue and target issue,
 * and prints the fields of the result it returns. Each argument falls back to a built-in default
 * by its position. PaGit.init runs before the command is called, and the shared Git is closed in
 * the finally block.
 */
package com.sellarix.git.example;

import com.sellarix.git.PaGit;
import com.sellarix.git.commands.PaIssueConveyanceCommand;
import com.sellarix.git.model.PaCherryPickResult;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CherryPickExample {
	
	protected final static Logger logger = LoggerFactory.getLogger(CherryPickExample.class);
	
	private static final String REPOSITORY = "D:\\Projekte\\ide_test\\71c01\\proalpha\\.git";
	private static final String SOURCE_REF = "refs/heads/71.master";
	private static final String TARGET_REF = "refs/heads/71c01";
	private static final String ISSUE = "PA-123";
	
	/**
	 * Conveys an issue to the checked-out target branch. Arguments, each optional: repository
	 * (.git path), source ref, target ref, issue, target issue (default: the issue).
	 */
	public static void main(String[] args) {
		
		logger.info("Start");
		long start = System.currentTimeMillis();

		try {			
			// Arguments are read by position, so to give a target ref all earlier arguments must
			// be given too; with two arguments, args[1] is the source ref and the target ref falls
			// back to TARGET_REF.
			try (FileRepository repo = new FileRepository(new File(args.length > 0 ? args[0] : REPOSITORY));) {
				Git git;
				
				git = new Git(repo);
				PaGit.init(git);
				
				// The issue is read once so it can also serve as the target issue; with exactly
				// four arguments, the target issue equals args[3].
				String issue = args.length > 3 ? args[3] : ISSUE;
				PaCherryPickResult result = new PaIssueConveyanceCommand()
						.setSourceRef(args.length > 1 ? args[1] : SOURCE_REF)
						.setTargetRef(args.length > 2 ? args[2] : TARGET_REF)
						.setIssue(issue)
						.setTargetIssue(args.length > 4 ? args[4] : issue)
						.call();
				System.out.println("Status: " + result.getStatus());
				System.out.println("Picked: " + result.getSuccessfulPicks());
				System.out.println("Open: " + result.getOpenPicks());
				System.out.println("Applied: " + result.getAppliedCommits());
				System.out.println("New head: " + result.getNewHead());
			}			
		} catch (Exception e) {
			logger.error("General exception during example run.", e);
		} finally {
			// Closes the Git held by the PaGit instance rather than a local reference, after
			// success or failure alike.
			PaGit.getInstance().getGit().close();
		}

		// Logs the elapsed run time in milliseconds.
		if (logger.isInfoEnabled()) {
			logger.info("End: {} ", Long.toString(System.currentTimeMillis() - start));
		}

	}

}
