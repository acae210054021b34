/*
 * Runs a text search through the git program. A GrepConfig is set to a limit of 10, a branch, a
 * file glob, the SRC scope, case-insensitive matching and no word boundaries. It is handed with
 * the repository path and search term to GitCliGrep. The first getResults call runs the search and
 * stores the hits, and printResults then prints those stored hits without context.
 */
package com.sellarix.git.example;

import com.sellarix.git.exceptions.PaGitGrepException;
import com.sellarix.git.grep.GitCliGrep;
import com.sellarix.git.grep.GrepConfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitGrepExample {
	
	protected final static Logger logger = LoggerFactory.getLogger(GitGrepExample.class);
	
	private static final String REPOSITORY = "D:\\Projekte\\ide_test\\71c01\\proalpha\\.git";
		
	/**
	 * Greps with the git program on the PATH. Arguments, each optional: repository (.git path),
	 * search term, branch.
	 */
	public static void main(String[] args) {
		try {
			
			logger.info("Start");
			long start = System.currentTimeMillis();
			GrepConfig config = new GrepConfig();
			// one pattern: lines with both "def c" and "Jira"
			String searchTerm = args.length > 1 ? args[1] : "def c.*Jira\\|Jira.*def c";
			config.setLimit(10);
			config.setBranch(args.length > 2 ? args[2] : "71.master");
			config.setFileFilter("**.py");
			config.setSearchScope(GrepConfig.SearchScope.SRC);
			config.setWordBoundaries(false);
			config.setIgnoreCase(true);
			String repositoryPath = args.length > 0 ? args[0] : REPOSITORY;
			
			GitCliGrep cliGrep = new GitCliGrep(repositoryPath, searchTerm, config);
			// The executable must be set before the first getResults call, because that call runs
			// the search.
			cliGrep.setGitCLI("git");
			logger.info("CLI grep: Number of results = {} ", cliGrep.getResults().size());
			// Reuses the stored results from the getResults call above, so git is not run a second
			// time.
			cliGrep.printResults(false);
			
			if (logger.isInfoEnabled()) {
				logger.info("End: {} ", Long.toString(System.currentTimeMillis() - start));
			}
			
		} catch (PaGitGrepException | IOException e) {
			logger.error("", e);
		}	


	}
	
}
