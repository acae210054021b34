package com.sellarix.git.grep;

import com.sellarix.git.PaGitConfig;
import com.sellarix.git.exceptions.PaGitGrepException;
import com.sellarix.git.model.grep.Result;
import com.sellarix.git.model.grep.ResultContext;
import com.sellarix.git.model.grep.ResultStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Repository;

public class GitCliGrep extends GitGrep {

	/**
	 * Config keys whose values are the path prefixes for the SRC and PDI search scopes.
	 */
	private static final String SRC_PATH = "pa.src_path";
	private static final String PDI_PATH = "pa.pdi_path";

	/**
	 * Position in the `git grep --heading --break -p -n -W` output: UNKNOWN expects a
	 * "branch:file" heading, FILE expects the first line of a hunk, and PROCEDURE consumes
	 * numbered lines until "--" (next hunk) or an empty line (next file).
	 */
	private enum ParserState {
		UNKNOWN, FILE, PROCEDURE
	};

	private String gitCLI = "C:\\Program Files\\Git\\bin\\git.exe";
	private ParserState state = ParserState.UNKNOWN;

	private ResultContext currentContext;

	private Boolean returnSearchLines = false;
	private List<String> resultLines = new ArrayList<String>();

	public GitCliGrep(Repository repository, String searchTerm, GrepConfig config) {
		super(repository, searchTerm, config);
	}

	public GitCliGrep(String repositoryPath, String searchTerm, GrepConfig config) throws IOException {
		super(repositoryPath, searchTerm, config);
	}

	public GitCliGrep(Repository repository, String searchTerm) {
		super(repository, searchTerm);
	}

	public GitCliGrep(String repositoryPath, String searchTerm) throws IOException {
		super(repositoryPath, searchTerm);
	}

	@Override
	public void retrieveResults() throws IOException, PaGitGrepException {
		// Initialize storage and parser
		resultStorage = new ResultStorage();
		state = ParserState.UNKNOWN;
		// run command; git's error messages go to this program's error stream
		ProcessBuilder builder = new ProcessBuilder(getCommand());
		builder.directory(repository.getDirectory());
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = builder.start();
		// consume input stream
		InputStream is = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader bir = new BufferedReader(isr);
		String line;
		// Both loops stop at end of output. The parsing loop also stops when parseLine returns
		// false, which happens once the result limit is reached at a hunk or file boundary.
		if (returnSearchLines) {
			// if search lines should be returned, return each line of git output
			while ((line = bir.readLine()) != null && resultLines.add(line))
				;
		} else {
			// parse each line and add results to storage
			while ((line = bir.readLine()) != null && parseLine(line))
				;
		}
		// releases git also when its output was not read to the end
		bir.close();
		process.destroy();

		if (logger.isInfoEnabled()) {
			if (returnSearchLines) {
				logger.info("Number of retrieved results {}", resultLines.size());
			} else {
				logger.info("Number of retrieved results {}", resultStorage.getResults().size());
			}
		}
	}

	/**
	 * The returned list is this instance's member list, so the next call clears it. On an error
	 * the lines read so far are returned.
	 */
	public List<String> retriveResultLines() {
		// remove old entries
		resultLines.clear();
		// retrieve grep output
		try {
			// The flag must be reset in finally so later retrieveResults calls parse again instead
			// of collecting raw lines.
			returnSearchLines = true;
			retrieveResults();
		} catch (PaGitGrepException | IOException e) {
			if (logger.isInfoEnabled()) {
				logger.info("Error while store search results {}", e.getMessage());
			}
		} finally {
			// reset member flag, and drop the storage this run left empty so getResults parses again
			returnSearchLines = false;
			resultStorage = null;
		}
		// return grep output
		return resultLines;
	}

	private boolean parseProcedure(String line) {
		Pattern p = Pattern.compile("([\\d]+)(-|:)(.*)");
		Matcher m = p.matcher(line);
		// Non-numbered lines mark boundaries, so the limit is only checked here and the current
		// context is always finished before parsing stops.
		if (!m.matches()) {
			// Stopping parsing when there are already maximum results
			if (resultStorage.getResults().size() >= config.getLimit()) {
				return false;
			}
			// With --break, git prints an empty line between files, so the next line is a new
			// heading.
			if (line.equals("")) {
				state = ParserState.UNKNOWN;
			} else if (line.equals("--")) {
				// With -W, "--" separates hunks of the same file. Branch and file are kept, but
				// function and context start fresh.
				state = ParserState.FILE;
				// new file --> new complete context
				currentContext = new ResultContext(currentContext.getBranch(), currentContext.getFile());
			} else {
				logger.warn("Unexpected line found in state PROCEDURE while parsing output of git grep: {}", line);
			}
		} else {
			try {
				int lineNo = Integer.parseInt(m.group(1));
				Character type = m.group(2).charAt(0);
				String content = m.group(3);

				switch (type) {
				case '-':
					// context
					currentContext.appendContext(content);
					break;
				// Matches beyond the limit are not stored, but they still go into the context so
				// it stays complete.
				case ':':
					// result; only add available
					if (resultStorage.getResults().size() < config.getLimit()) {
						resultStorage.addResult(new Result(currentContext, content, lineNo));
					}
					// also add it to context
					currentContext.appendContext(content);
					break;
				default:
					// unknown, will never occur
				}
			} catch (NumberFormatException e) {
				logger.error("", e);
			}
		}
		return true;
	}

	/**
	 * The first line of a hunk starts with the function line from -p. "N=" marks a context line
	 * and "N:" marks a line that is itself a match.
	 */
	private void parseFile(String line) {
		Pattern p = Pattern.compile("([\\d]+)(=|:)(.*)");
		Matcher m = p.matcher(line);
		if (!m.matches()) {
			logger.warn("Unexpected line found in state FILE while parsing output of git grep: {}", line);
		} else {
			// The state must be PROCEDURE before the recursive parseLine below, so a matching
			// function line is recorded as a result.
			state = ParserState.PROCEDURE;
			try {
				int lineNo = Integer.parseInt(m.group(1));
				Character type = m.group(2).charAt(0);
				String content = m.group(3);
				currentContext.setFunction(content);
				currentContext.setFirstLineNo(lineNo);
				if (type.equals('=')) {
					// context
					currentContext.appendContext(content);
				} else {
					// result, pass line to result parser
					parseLine(line);
				}
			} catch (NumberFormatException e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * Parses one line of the output of git grep.
	 * 
	 * @param line
	 *            A line of grep output.
	 * @return Status whether next line should be handled.
	 */
	private boolean parseLine(String line) {
		switch (state) {
		case FILE:
			parseFile(line);
			break;
		case PROCEDURE:
			return parseProcedure(line);
		case UNKNOWN:
			// Parse line which should have following format:
			// [branch]:[file]
			Pattern p = Pattern.compile("([\\w-/_.]+):([\\w-/_\\.]*)");
			Matcher m = p.matcher(line);
			if (!m.matches()) {
				logger.warn("Unexpected line found in state UNKNOWN while parsing output of git grep: {}", line);
				return true;
			}
			// create new context object
			String branch = m.group(1);
			String file = m.group(2);
			currentContext = new ResultContext(branch, file);
			// change state
			state = ParserState.FILE;
			break;
		}
		return true;
	}

	private List<String> getCommand() {
		// build command
		ArrayList<String> command = new ArrayList<String>();
		command.add(gitCLI);
		command.add("grep");

		if (config.isFilenameonly()) {
			command.add("--name-only");
		} else {
			command.add("-W");
			command.add("--break");
			command.add("-p");
			command.add("-n");
			command.add("--heading");
		}
		if (config.isIgnoreCase()) {
			command.add("-i");
		}
		if (config.isWordBoundaries()) {
			command.add("-w");
		}
		command.add("-e");
		// ProcessBuilder hands each argument to git as it is, so the term goes unescaped.
		command.add(searchTerm);
		command.add(config.getBranch());
		// "--" separates the revision from the path arguments, so a path is never read as a
		// revision.
		command.add("--");
		switch (config.getSearchScope()) {
		case SRC:
			// An empty file filter is not null, so the default "" yields the scope path followed
			// by "/".
			if (config.getFileFilter() != null) {
				command.add(PaGitConfig.getStringFromConfig(SRC_PATH) + "/" + config.getFileFilter());
			} else {
				command.add(PaGitConfig.getStringFromConfig(SRC_PATH));
			}
			break;
		case PDI:
			if (config.getFileFilter() != null) {
				command.add(PaGitConfig.getStringFromConfig(PDI_PATH) + "/" + config.getFileFilter());
			} else {
				command.add(PaGitConfig.getStringFromConfig(PDI_PATH));
			}
			break;
		case SRC_PDI:
			if (config.getFileFilter() != null) {
				command.add(PaGitConfig.getStringFromConfig(SRC_PATH) + "/" + config.getFileFilter());
				command.add(PaGitConfig.getStringFromConfig(PDI_PATH) + "/" + config.getFileFilter());
			} else {
				command.add(PaGitConfig.getStringFromConfig(SRC_PATH));
				command.add(PaGitConfig.getStringFromConfig(PDI_PATH));
			}
			break;
		// With no or an empty filter, ALL adds no path and searches the whole tree of the branch.
		case ALL:
			if (config.getFileFilter() != null && !config.getFileFilter().isEmpty()) {
				command.add(config.getFileFilter());
			}
			break;
		}

		logger.info("Calling following command: {} ", command);

		return command;
	}

	public String getGitCLI() {
		return gitCLI;
	}

	public void setGitCLI(String gitCLI) {
		this.gitCLI = gitCLI;
	}
}
