/*
 * Searches file contents of one branch's commit in-process with JGit and Java regular expressions.
 * The public retrieveResults resets the result storage, resolves the configured branch and passes
 * the commit to the private overload. That overload walks the commit tree recursively, limited to
 * the paths of the configured search scope. It skips binary blobs and files outside the glob,
 * reads each remaining blob line by line as UTF-8, and stores a Result for each matching line
 * until the limit is reached. Each hit's context holds only the matching line, an empty function
 * name and a first line number of -1.
 */
package com.sellarix.git.grep;

import com.sellarix.git.PaGitConfig;
import com.sellarix.git.exceptions.PaGitGrepException;
import com.sellarix.git.model.grep.Result;
import com.sellarix.git.model.grep.ResultContext;
import com.sellarix.git.model.grep.ResultStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class JgitGrep extends GitGrep {

	public JgitGrep(Repository repository, String searchTerm, GrepConfig config) {
		super(repository, searchTerm, config);
		logger.warn(
				"You are using the Jgit grep implementation. Compared to the CLI grep implementation, several filters are not supported!");
	}

	public JgitGrep(String repositoryPath, String searchTerm, GrepConfig config)
			throws IOException {
		super(repositoryPath, searchTerm, config);
		logger.warn(
				"You are using the Jgit grep implementation. Compared to the CLI grep implementation, several filters are not supported!");
	}

	@Override
	public void retrieveResults() throws IOException, PaGitGrepException {
		// A fresh storage on each call keeps a second search from appending to earlier hits.
		resultStorage = new ResultStorage();
		try (ObjectReader objectReader = repository.newObjectReader()) {
			// The branch string is resolved like any revision expression, and resolve returns null
			// when nothing matches, which becomes a PaGitGrepException.
			ObjectId commitId = repository.resolve(config.getBranch());
			if (commitId == null) {
				throw new PaGitGrepException("The branch '" + config.getBranch() + "' does not exist.");
			}
			retrieveResults(objectReader, commitId);
			if (logger.isInfoEnabled()) {
				logger.info("Number of retrieved results {}", resultStorage.getResults().size());
			}
		}
	}

	private void retrieveResults(ObjectReader objectReader, ObjectId commitId)
			throws IOException, PaGitGrepException {
		// The search term is compiled as a Java regular expression, so a malformed term throws an
		// unchecked PatternSyntaxException here.
		Pattern searchPattern;
		if (config.isIgnoreCase()) {
			searchPattern = Pattern.compile(searchTerm, Pattern.CASE_INSENSITIVE);
		} else {
			searchPattern = Pattern.compile(searchTerm);
		}
		PathMatcher fileMatcher = null;
		if (config.getFileFilter() != null && !config.getFileFilter().isEmpty()) {
			// The glob is matched against the whole entry path: "**.py" matches "src/a/b.py"
			// because ** crosses directories, while "*.py" would not match it because * stops at
			// '/'.
			fileMatcher = FileSystems.getDefault().getPathMatcher("glob:" + config.getFileFilter());
		}

		RevWalk revWalk = new RevWalk(objectReader);
		RevCommit commit = revWalk.parseCommit(commitId);

		TreeWalk treeWalk = new TreeWalk(objectReader);
		try {
			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			treeParser.reset(objectReader, commit.getTree());

			// The returned index is needed later to fetch this tree's iterator for each entry.
			int treeIndex = treeWalk.addTree(treeParser);
			// With recursion on, next() descends into subtrees and yields file entries, not
			// directories.
			treeWalk.setRecursive(true);

			TreeFilter filter = null;
			// The scope picks path prefixes from PaGitConfig keys, and any other scope throws
			// before the walk starts.
			if (config.getSearchScope() == GrepConfig.SearchScope.SRC_PDI) {
				filter = PathFilterGroup.createFromStrings(PaGitConfig.getStringFromConfig("pa.pdi_path"),
						PaGitConfig.getStringFromConfig("pa.src_path"));
			} else if (config.getSearchScope() == GrepConfig.SearchScope.PDI) {
				filter = PathFilterGroup.createFromStrings(PaGitConfig.getStringFromConfig("pa.pdi_path"));
			} else if (config.getSearchScope() == GrepConfig.SearchScope.SRC) {
				filter = PathFilterGroup.createFromStrings(PaGitConfig.getStringFromConfig("pa.src_path"));
			} else {
				throw new PaGitGrepException("The Jgit grep backend does not support the search scope '" + config.getSearchScope().name() + "'.");
			}
			treeWalk.setFilter(filter);
			while (treeWalk.next()) {
				AbstractTreeIterator it = treeWalk.getTree(treeIndex, AbstractTreeIterator.class);
				ObjectId objectId = it.getEntryObjectId();
				ObjectLoader objectLoader = objectReader.open(objectId);
				// TODO Handhabung der binary Files noch anpassen
				if (!isBinary(objectLoader.openStream())) {
					String path = it.getEntryPathString();
					if (fileMatcher != null) {
						Path filePath = Paths.get(path);
						if (fileMatcher.matches(filePath) == false) {
							continue;
						}
					}
					InputStreamReader isr = null;
					LineNumberReader lnr = null;
					try {
						isr = new InputStreamReader(objectLoader.openStream(), "UTF-8");
						lnr = new LineNumberReader(isr);
						String line;
						while ((line = lnr.readLine()) != null) {
							Matcher contentMatcher = searchPattern.matcher(line);
							if (!contentMatcher.find()) {
								continue;
							}
							ResultContext context = new ResultContext(config.getBranch(), path);
							context.setFunction("");
							context.setFirstLineNo(-1);
							context.appendContext(line);
							// After readLine, getLineNumber gives the 1-based number of the line
							// just read, so a hit on the first line reports 1.
							Result r = new Result(context, line, lnr.getLineNumber());
							r.setLineNo(lnr.getLineNumber());
							// only add available
							if (resultStorage.getResults().size() < config.getLimit()) {
								resultStorage.addResult(r);
							}
							if (resultStorage.getResults().size() >= config.getLimit()) {
								// Returning leaves both loops, and the finally blocks still close
								// the line reader, the tree walk and the rev walk.
								return;
							}
						}
					} finally {
						// closing the line reader also closes the wrapped stream reader
						if (lnr != null) {
							lnr.close();
						}
					}
				}
			}
		} finally {
			treeWalk.close();
			revWalk.dispose();
			revWalk.close();
		}
	}

	/**
	 * Determines if the given stream contains binary content.
	 *
	 * @param stream
	 *            content stream
	 * @return true is the stream is binary, otherwise returns false
	 */
	private static boolean isBinary(InputStream stream) throws IOException {
		// RawText.isBinary reads from the stream, and the finally block closes it while ignoring
		// close errors, so a close failure cannot hide the result.
		try {
			return RawText.isBinary(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
