package com.sellarix.git.example;

import com.sellarix.git.exceptions.PaHookException;
import com.sellarix.git.util.PaServerHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.ReceiveCommand;

/**
 * Runs the push checks of {@link PaServerHooks} as a bare repository's pre-receive hook. Git
 * hands over one "old new ref" line per updated ref on standard input. A refused check prints
 * its message and ends with exit code 1, so git refuses the whole push.
 */
public class PreReceiveHook {

	public static void main(String[] args) throws IOException {
		// The environment git sets for the hook names the repository and the quarantine that
		// holds the pushed objects until the push is accepted.
		try (Repository repository = new FileRepositoryBuilder().readEnvironment().findGitDir().build();
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split(" ");
				ReceiveCommand command = new ReceiveCommand(ObjectId.fromString(fields[0]),
						ObjectId.fromString(fields[1]), fields[2]);
				try {
					PaServerHooks.areCommitMsgsWithIssueKey(repository, command);
					PaServerHooks.areCommitsOnCorrectFeatureBranch(repository, command);
					PaServerHooks.areIssuesOpenForAction(repository, command);
					PaServerHooks.areIssuesForVersion(repository, command);
					PaServerHooks.areFilesTextual(repository, command);
					PaServerHooks.areFilesWithinSizeLimit(repository, command);
					PaServerHooks.areCommitsMergedFromMaster(repository, command);
				} catch (PaHookException e) {
					System.err.println(e.getMessage());
					System.exit(1);
				}
			}
		}
	}
}
