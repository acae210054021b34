/*
 * Classifies branch refs by matching their short names against regular expressions read from
 * PaGitConfig, and derives an issue key or a version from a name. Every check first runs the ref
 * through getShortBranchName. Every overload without a Repository uses the repository of the PaGit
 * singleton.
 */
package com.sellarix.git.util;

import com.sellarix.git.PaGit;
import com.sellarix.git.PaGitConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Repository;

public class PaBranchName {

  private PaBranchName() {}

  /**
   * A ref is valid when it names a feature, master or code-freeze branch; sprint branches do not
   * count.
   */
  public static boolean isValidRef(String ref, Repository rep) {
    String shortRef = getShortBranchName(ref, rep);
    return isFeatureBranch(shortRef, rep) || isMasterBranch(shortRef, rep)
            || isCodeFreezeBranch(shortRef, rep);
  }

  public static boolean isValidRef(String ref) {
    return isFeatureBranch(ref, PaGit.getInstance().getGit().getRepository())
            || isMasterBranch(ref, PaGit.getInstance().getGit().getRepository())
            || isCodeFreezeBranch(ref, PaGit.getInstance().getGit().getRepository());
  }

  /**
   * Unlike the master, sprint and code-freeze checks, this one does not lowercase the name, so the
   * feature pattern sees the original case.
   */
  public static boolean isFeatureBranch(String ref, Repository rep) {
    return getShortBranchName(ref, rep)
            .matches(PaGitConfig.getStringFromConfig("branch_name.feature"));
  }

  public static boolean isFeatureBranch(String ref) {
    return isFeatureBranch(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static boolean isMasterBranch(String ref, Repository rep) {
    return getShortBranchName(ref, rep).toLowerCase()
            .matches(PaGitConfig.getStringFromConfig("branch_name.master"));
  }

  public static boolean isMasterBranch(String ref) {
    return isMasterBranch(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static boolean isSprintBranch(String ref, Repository rep) {
    return getShortBranchName(ref, rep).toLowerCase()
            .matches(PaGitConfig.getStringFromConfig("branch_name.sprint"));
  }

  public static boolean isSprintBranch(String ref) {
    return isSprintBranch(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static boolean isCodeFreezeBranch(String ref) {
    return isCodeFreezeBranch(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static boolean isCodeFreezeBranch(String ref, Repository rep) {
    return getShortBranchName(ref, rep).toLowerCase()
            .matches(PaGitConfig.getStringFromConfig("branch_name.codefreeze"));
  }

  public static String getBranchName(String ref) {
    return Repository.shortenRefName(ref);
  }

  /**
   * Shortens the ref with JGit, then strips a matching remote prefix: with remote origin,
   * refs/remotes/origin/feature/x becomes origin/feature/x and then feature/x.
   */
  public static String getShortBranchName(String ref, Repository rep) {
    String shortName = getBranchName(ref);
    for (String remote : rep.getRemoteNames()) {
      String remotePrefix = remote + "/";
      if (shortName.startsWith(remotePrefix)) {
        return shortName.substring(remotePrefix.length());
      }
    }
    return shortName;
  }

  public static String getShortBranchName(String ref) {
    return getShortBranchName(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static String getIssue(String ref) {
    return getIssue(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static String getIssue(String ref, Repository rep) {
    // Only feature branches carry an issue key; any other ref gives null.
    if (!isFeatureBranch(ref, rep)) {
      return null;
    }
    String shortBranchName = getShortBranchName(ref, rep);
    // The key must end the name and may follow text up to a dot; with a key format such as
    // [A-Z]+-\d+, the name 7.ABC-12 yields ABC-12.
    Pattern p = Pattern.compile("(.*\\.)?("
            + PaGitConfig.getStringFromConfig("issue_key_format") + ")$");
    Matcher m = p.matcher(shortBranchName);
    if (m.find()) {
      return m.group(2);
    }
    return null;
  }

  public static String getVersion(String ref) {
    return getVersion(ref, PaGit.getInstance().getGit().getRepository());
  }

  public static String getVersion(String ref, Repository rep) {
    String shortBranchName = getShortBranchName(ref, rep);

    if (isCodeFreezeBranch(shortBranchName, rep) || isFeatureBranch(shortBranchName, rep)
            || isMasterBranch(shortBranchName, rep) || isSprintBranch(shortBranchName, rep)) {
      // Returns the text before the first dot, so 7.ABC-12 gives 7; a code-freeze name without a
      // dot is returned whole, and any other name without a dot gives null.
      if (shortBranchName.indexOf('.') >= 0) {
        return shortBranchName.substring(0, shortBranchName.indexOf('.'));
      } else if (isCodeFreezeBranch(shortBranchName, rep)) {
        return shortBranchName;
      }
    }
    return null;
  }
}
