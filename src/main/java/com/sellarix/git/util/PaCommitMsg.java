package com.sellarix.git.util;

import com.sellarix.git.PaGitConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of pa-specific functions how to deal with commit messages.
 */
public class PaCommitMsg {
    protected static final Logger logger = LoggerFactory.getLogger(PaCommitMsg.class);

    /**
     * Format of cherry picked message without the issue number and colon.
     */
    private static final String CP_COMMIT_SUFFIX = "(cherry picked from commit %s)";
    /**
     * Format of cherry picked message without the preceeding issue number and colon.
     */
    private static final String CP_COMMIT_SUFFIX_REGEX = "\\(cherry picked from commit ([0-9a-f]*)\\)";

    private PaCommitMsg() {
    }

    /**
     * Tries to extract an issue id as defined in the config, from the given commit message. If no issue
     * id is found, null is returned.
     *
     * @param commit Commit message to extract information from.
     * @return The issue id in the message, or null if the id could not be found
     */
    public static String getIssueKeyFromCommitMsg(RevCommit commit) {
        String msg = commit.getFullMessage();
        // The configured format is inserted as raw regex inside one outer group. Any groups it
        // contains are numbered after that group, so group 1 is always the whole key. The "^"
        // means the key must start the message.
        Pattern pattern = Pattern.compile("^(" + PaGitConfig.getStringFromConfig("issue_key_format") + ").*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(msg);
        if (matcher.find())
            return matcher.group(1);
        else
            return null;
    }

    /**
     * Returns whether the given commit message starts with an issue id as defined by the configuration.
     *
     * @param commit Commit message to be checked.
     * @return True, if the commit message starts with an issue id.
     */
    public static boolean isCommitMsgWithIssueKey(RevCommit commit) {
        String key = getIssueKeyFromCommitMsg(commit);
        if (key == null) {
            if (logger.isDebugEnabled())
                logger.debug("Following msg has INVALID format: {}", commit.getFullMessage());
            return false;
        }
        if (logger.isDebugEnabled())
            logger.debug("Following msg has valid format: {}", commit.getFullMessage());
        return true;
    }

    /**
     * Creates a cherry pick message.
     * If the message already contains the cherry pick identifier, the message will not be changed.
     *
     * @param issue         The issue of the cherry picked commit. Used if not already contained in the message.
     * @param origCommitMsg The commit message for the cherry picked commit.
     * @param commitId      The commit id of the commit that is cherry picked.
     * @return The created cherry pick message.
     */
    public static String getCherryPickMsg(String issue, String origCommitMsg, String commitId) {
        if (isCherryPickMsg(issue, origCommitMsg))
            return origCommitMsg;
        // The issue header goes first so that isCherryPickMsg, which is anchored at the start of
        // the text, recognises the result. Calling this again on its output therefore returns it
        // unchanged instead of adding a second header.
        return getCherryPickedFromString(issue, commitId) + System.getProperty("line.separator") + origCommitMsg;
    }

    /**
     * Creates a string that identifies the cherry pick.
     * No issue number is included.
     *
     * @param commitId The commit id that is cherry picked.
     * @return String that can be included into a commit message.
     */
    public static String getCherryPickedFromString(String commitId) {
        return String.format(CP_COMMIT_SUFFIX, commitId);
    }

    /**
     * Creates a string that identifies the cherry pick, including the given issue number.
     *
     * @param issue    The issue of the cherry picked commit.
     * @param commitId The commit id that is cherry picked.
     * @return String that can be included into a commit message to be recognized by isCherryPickMsg.
     */
    public static String getCherryPickedFromString(String issue, String commitId) {
        // The "\n" is a single whitespace character, matching the single "\s" that isCherryPickMsg
        // expects after the colon. For example, issue X and id 1a2b give "X:\n(cherry picked from
        // commit 1a2b)".
        return String.format("%s:\n" + CP_COMMIT_SUFFIX, issue, commitId);
    }


    /**
     * Extracts the original commit id from the message of a cherry picked commit.
     * Assumes that the given message is a cherry pick message.
     *
     * @param msg Message of a cherry picked commit.
     * @return The id of the original commit.
     */
    public static String getIdFromCherryPickMsg(String msg) {
        Pattern pattern = Pattern.compile(CP_COMMIT_SUFFIX_REGEX);
        Matcher matcher = pattern.matcher(msg);
        // If no suffix is present, find() returns false and group(1) throws IllegalStateException.
        // The first suffix anywhere in the message wins, and the id may be empty.
        matcher.find();
        return matcher.group(1);
    }

    /**
     * Returns whether a given message is a cherry pick message for the given issue.
     * The issue is matched case-insensitively.
     *
     * @param msg       Message of the commit to be checked.
     * @param issue     Issue the message has to be relevant for to get value "true".
     * @return True, if the message is a cherry pick message, otherwise false.
     */
    public static boolean isCherryPickMsg(String issue, String msg) {
        // The issue is used as regex syntax, not literal text. "(?i)" also makes the suffix
        // case-insensitive. Exactly one whitespace character may follow the colon, so a "\r\n"
        // there does not match.
        Pattern pattern = Pattern.compile("\\A(?i)" + issue + ":\\s" + CP_COMMIT_SUFFIX_REGEX);
        Matcher matcher = pattern.matcher(msg);
        return matcher.find();
    }
}
