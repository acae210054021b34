package com.sellarix.git.grep;

import com.sellarix.git.exceptions.PaGitGrepException;
import com.sellarix.git.model.grep.Result;
import com.sellarix.git.model.grep.ResultStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GitGrep {

	protected final Logger logger = LoggerFactory.getLogger(GitGrep.class);

	protected final Repository repository;
	protected final String searchTerm;
	protected final GrepConfig config;
	protected ResultStorage resultStorage = null;

	/**
	 * Initialize the GIT grep with all needed objects, e.g. repository and search term.
	 * GitCliGrep hands the search term to git unchanged.
	 * 
	 * @param repository
	 * @param searchTerm
	 * @param config
	 */
	public GitGrep(Repository repository, String searchTerm, GrepConfig config) {
		this.repository = repository;
		this.searchTerm = searchTerm;
		this.config = config;
	}

	/**
	 * Initialize the GIT grep with all needed objects, e.g. repository and search term.
	 * GitCliGrep hands the search term to git unchanged.
	 * 
	 * @param repositoryPath
	 * @param searchTerm
	 * @param config
	 * @throws IOException
	 */
	public GitGrep(String repositoryPath, String searchTerm, GrepConfig config) throws IOException {
		this.repository = new FileRepository(new File(repositoryPath));
		this.searchTerm = searchTerm;
		this.config = config;
	}

	/**
	 * Initialize the GIT grep with all needed objects, e.g. repository and search term.
	 * GitCliGrep hands the search term to git unchanged.
	 * 
	 * @param repository
	 * @param searchTerm
	 */
	public GitGrep(Repository repository, String searchTerm) {
		this.repository = repository;
		this.searchTerm = searchTerm;
		this.config = new GrepConfig();
	}

	/**
	 * Initialize the GIT grep with all needed objects, e.g. repository and search term.
	 * GitCliGrep hands the search term to git unchanged.
	 * 
	 * @param repositoryPath
	 * @param searchTerm
	 * @throws IOException
	 */
	public GitGrep(String repositoryPath, String searchTerm) throws IOException {
		this.repository = new FileRepository(new File(repositoryPath));
		this.searchTerm = searchTerm;
		config = new GrepConfig();
	}

	/**
	 * Executes the GIT grep call in the intended way.
	 * 
	 * @return The produced results.
	 * @throws IOException
	 * @throws PaGitGrepException
	 */
	public List<Result> getResults() throws IOException, PaGitGrepException {
		if (resultStorage == null) {
			retrieveResults();
		}
		return resultStorage.getResults();
	}

	/**
	 * Executes the GIT grep call in the intended way. Collects all results found in the stream,
	 * parses them and stores them into the result storage. Each implementation has to do the
	 * following steps.
	 * <ul>
	 * <li>Initializes the result storage.</li>
	 * <li>Escapes the search term if needed.</li>
	 * <li>Applies search term and various filter to the tree (essential if using JGit grep).</li>
	 * <li>For all trees apply the current branch and iterate to the next item. If these items fulfil
	 * the filter criteria hand it over to a procedure for getting searching using the search term.
	 * Store the found matches (ASTs) into the result storage.</li>
	 * <li>If the defined result limit is reached, stop the parsing and return the result.</li>
	 * </ul>
	 * 
	 * @throws IOException
	 * @throws PaGitGrepException
	 *             TODO Semantic des Grep ueberdenken und dazu die Unit Test schreiben. Wenn die
	 *             Parameter geaendert werden betrifft das die meisten Calls... Handhabung der
	 *             Eigenschaft Limit im Grep muss entschieden werden. Kein Reset des Ergebnis
	 *             Speichers wenn schon der gleiche Suchparamtern benutzt wurden. Mehrfach Stream des
	 *             Tree kann nochmals den Grep Call benutzen, davon nur jeden xten Eintrag nehmen.
	 *             Die anderen nacheinander anhaengen. Ein Wechsel der Suchparameters fuehrt zum
	 *             Reset des Ergebnis Speichers.
	 */
	public abstract void retrieveResults() throws IOException, PaGitGrepException;

	public void printResults(boolean printContext) throws IOException, PaGitGrepException {
		List<Result> results = getResults();
		int i = 0;
		if (results == null) {
			System.out.println("Keine Ergebnisse...");
		} else {
			for (Result r : results) {
				System.out
						.println("------------------------------------------------------------------------");
				System.out.println(Integer.toString(i) + " : " + r.getContext().getBranch() + " : "
						+ r.getContext().getFile() + " - " + Integer.toString(r.getLineNo()));
				System.out.println("Matching line: " + r.getHit());
				if (printContext) {
					System.out.println(r.getContext().getContext());
				}
				System.out
						.println("------------------------------------------------------------------------");
				i++;
			}
		}
	}

}
