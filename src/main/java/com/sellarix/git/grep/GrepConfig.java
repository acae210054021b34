/*
 * Holds the settings of one grep search as a serializable bean: repository, branch, result limit,
 * file filter, search scope, and the case, word-boundary and names-only switches, each with a
 * default and a plain getter and setter. GitCliGrep reads these settings when it builds the git
 * grep command, and checks the limit to decide when to stop parsing.
 */
package com.sellarix.git.grep;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrepConfig implements Serializable {

  private static final long serialVersionUID = 6875885596507082780L;

  /**
   * Transient, so the logger is left out when a config is serialized.
   */
  protected final transient Logger logger = LoggerFactory.getLogger(GrepConfig.class);

  public enum SearchScope {
    PDI, SRC, SRC_PDI, ALL
  };

  private String repository = "";
  /**
   * Upper bound on stored results; the output parser stops reading git output once this many are
   * stored.
   */
  private int limit = 50;
  private String branch = "master";
  /**
   * Under scope ALL an empty filter adds no path, so the whole tree of the branch is searched.
   */
  private String fileFilter = "";
  private SearchScope searchScope = SearchScope.SRC;
  /**
   * On by default, which adds -i to the git grep command.
   */
  private boolean ignoreCase = true;
  private boolean wordBoundaries = false;
  /**
   * When set, git grep runs with --name-only in place of the numbered, function-context output.
   */
  private boolean filenameonly = false;

  public boolean isFilenameonly() {
    return filenameonly;
  }

  public void setFilenameonly(boolean filenameonly) {
    this.filenameonly = filenameonly;
  }

  public void setRepository(String repository) {
    this.repository = repository;
  }

  public String getRepository() {
    return repository;
  }

  public SearchScope getSearchScope() {
    return searchScope;
  }

  public void setSearchScope(SearchScope searchScope) {
    this.searchScope = searchScope;
  }

  public String getBranch() {
    return branch;
  }

  public void setBranch(String branch) {
    this.branch = branch;
  }

  public String getFileFilter() {
    return fileFilter;
  }

  public void setFileFilter(String fileFilter) {
    this.fileFilter = fileFilter;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  public boolean isWordBoundaries() {
    return wordBoundaries;
  }

  public void setWordBoundaries(boolean wordBoundaries) {
    this.wordBoundaries = wordBoundaries;
  }

  /**
   * Writes to standard output rather than to the logger.
   */
  public void print() {
    System.out.println("Current grep config:");
    System.out.println("Repository: " + repository);
    System.out.println("Branch: " + branch);
    System.out.println("File filter: " + fileFilter);
    System.out.println("Search scope: " + searchScope);
    System.out.println("Limit: " + Integer.toString(limit));
    System.out.println("Ignore case: " + Boolean.toString(ignoreCase));
    System.out.println("Word boundaries: " + Boolean.toString(wordBoundaries));
    System.out.println("Files names only: " + Boolean.toString(filenameonly));
  }

}
