/*
 * Runs server-side checks on one received ref update, each returning true to accept it or logging
 * and throwing PaHookException with a reason. The commit checks walk the commits that
 * PaIssueExplorer reports as new and read an issue key from each message. Issue keys are looked up
 * through a JiraIssueCache made fresh on each call, so nothing is shared between checks but the
 * logger. The file checks compare the old and new trees through getDiffFiles, skipping deleted
 * paths and paths matched by the configured whitelist regexes.
 */
package com.sellarix.git.util;

import com.sellarix.git.PaGitConfig;
import com.sellarix.git.exceptions.PaHookException;
import com.sellarix.git.model.jira.JiraIssue;
import com.sellarix.git.model.jira.JiraIssueCache;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaServerHooks {
    protected final static Logger logger = LoggerFactory.getLogger(PaServerHooks.class);

    /**
     * Only static checks live here, so the constructor is private and the class is never
     * instantiated.
     */
    private PaServerHooks() {
    }

    /**
     * A branch that is not a feature branch passes at once. On a feature branch, a commit without
     * an issue key passes, and only a key that differs from the branch's issue fails. For example,
     * on a branch for issue A, a commit keyed B rejects the whole update.
     */
    public static boolean areCommitsOnCorrectFeatureBranch(Repository r, ReceiveCommand command) throws IOException, PaHookException {
        if (!PaBranchName.isFeatureBranch(command.getRefName(), r))
            return true;
        final String featureOfBranch = PaBranchName.getIssue(command.getRefName(), r);
        for (RevCommit commit : PaIssueExplorer.getNewCommits(r, command)) {
            String featureOfCommit = PaCommitMsg.getIssueKeyFromCommitMsg(commit);
            // Check if a fix commit references another feature then the feature of the branch
            if (featureOfCommit != null && ! featureOfCommit.equals(featureOfBranch)) {
                final String msg = String.format("The commit %s must not be applied to the given branch. The issue key given in the commit message (%s) does not match the issue key in the branch name (%s), where the commit should be  applied to", commit.getName(), featureOfCommit, featureOfBranch);
                if (logger.isInfoEnabled()) logger.info(msg);
                throw new PaHookException(msg);
            }
        }
        return true;
    }

    /**
     * Feature branches take the allowed workflow states from "wfl.committable" and all other refs
     * from "wfl.publishable". An array is returned because isInWflState takes one, and
     * Arrays.toString prints it in the rejection message.
     */
    private static String[] getValidStates(String ref, Repository r) {
        List<String> states;
        if (PaBranchName.isFeatureBranch(ref, r))
            states = PaGitConfig.getListFromConfig("wfl.committable");
        else
            states = PaGitConfig.getListFromConfig("wfl.publishable");

        return states.toArray(new String[states.size()]);
    }

    /**
     * Commits without an issue key are skipped. The first commit whose issue is unknown or outside
     * the allowed states ends the loop with an exception, so later commits are not looked up.
     */
    public static boolean areIssuesOpenForAction(Repository r, ReceiveCommand command) throws IOException, PaHookException{
        final JiraIssueCache issueCache = new JiraIssueCache();
        final String[] states = getValidStates(command.getRefName(), r);

        for (RevCommit commit : PaIssueExplorer.getNewCommits(r, command)) {
            final String key = PaCommitMsg.getIssueKeyFromCommitMsg(commit);
            if (key == null)
                continue;
            JiraIssue issue = issueCache.getIssue(key);

            if (issue == null) {
                final String msg = String.format("Issue %s could not be found on the JIRA server", key);
                if (logger.isInfoEnabled()) logger.info(msg);
                throw new PaHookException(msg);
            } else if (! issue.isInWflState(states)) {
                final String msg = String.format("Issue %s does not allow an update of reference %s, because it is in state %s and NOT in state %s", key, command.getRefName(), issue.getStatusName(), Arrays.toString(states));
                if (logger.isInfoEnabled()) logger.info(msg);
                throw new PaHookException(msg);
            }
        }
        return true;
    }

    /**
     * The target version comes from the branch name, and each keyed commit's issue must belong to
     * it. The skip and stop rules are the same as in areIssuesOpenForAction.
     */
    public static boolean areIssuesForVersion(Repository r, ReceiveCommand command) throws IOException, PaHookException {
        final JiraIssueCache issueCache = new JiraIssueCache();

        final String version = PaBranchName.getVersion(command.getRefName(), r);

        for (RevCommit commit : PaIssueExplorer.getNewCommits(r, command)) {
            final String key = PaCommitMsg.getIssueKeyFromCommitMsg(commit);
            if (key == null)
                continue;
            JiraIssue issue = issueCache.getIssue(key);

            if (issue == null) {
                final String msg = String.format("Issue %s could not be found on the JIRA server", key);
                if (logger.isInfoEnabled()) logger.info(msg);
                throw new PaHookException(msg);
            } else if (! issue.isForVersion(version)) {
                final String msg = String.format("Issue %s must not be committed to version %s", key, version);
                if (logger.isInfoEnabled()) logger.info(msg);
                throw new PaHookException(msg);
            }
        }
        return true;
    }

    public static boolean areCommitMsgsWithIssueKey(Repository r, ReceiveCommand command) throws IOException, PaHookException {
        List<RevCommit> commits = PaIssueExplorer.getNewCommits(r, command);

       for (RevCommit commit : commits) {
            // Commits with more than one parent are merges and skip the key check. A root commit,
            // with zero parents, is still checked.
            if (commit.getParentCount() <= 1 && !PaCommitMsg.isCommitMsgWithIssueKey(commit))         {
                String msg = String.format("Following commit message of commit %s is invalid, because it does not start with an issue key: %s", commit.getName(), commit.getFullMessage());
                throw new PaHookException(msg);
            }
       }
       return true;
    }

    /**
     * Looks only at the first 100 bytes of the new blob. A shorter file is read whole, so a
     * 40-byte file is checked over its 40 bytes.
     */
    private static boolean isDiffTextual(DiffEntry diff, RevWalk revWalk) throws IOException {
        // DiffEntry holds an abbreviated id, so it is turned into a full ObjectId before the blob
        // is opened.
        ObjectLoader obj = revWalk.getObjectReader().open(diff.getNewId().toObjectId());

        byte[] blob;
        // A stream reads the first bytes of a blob of any size.
        try (ObjectStream in = obj.openStream()) {
            // readNBytes returns fewer than 100 bytes when the stream ends sooner, so the loop
            // below uses blob.length rather than 100.
            blob = in.readNBytes(100);
        }
        // A NUL byte within the first 100 bytes marks the file as binary
        for (int i = 0; i < blob.length; ++i) {
            if (blob[i] == '\0')
                return false;
        }
        return true;
    }

    public static boolean areFilesTextual(Repository rep, ReceiveCommand command) throws PaHookException {
        // Each whitelist entry is a regex that must match the whole path.
        List<String> wl = PaGitConfig.getListFromConfig("files.whitelist");

        // A deletion brings in no new content, so there is nothing to inspect.
        if (command.getNewId().equals(ObjectId.zeroId())) // branch deleted
            return true;

        try (RevWalk revWalk = new RevWalk(rep)) {
            List<DiffEntry> diffs = getDiffFiles(rep, command.getOldId(), command.getNewId());

            for (DiffEntry diff : diffs) {
                // The order of the tests matters: deleted entries have no new blob to open, and
                // the whitelist test runs first so that whitelisted files are never read.
                if (diff.getChangeType() != DiffEntry.ChangeType.DELETE && !isFileOnWhitelist(wl, diff.getNewPath()) && !isDiffTextual(diff, revWalk)) {
                    final String msg = String.format("File %s is probably binary and not listed on the whitelist", diff.getNewPath());
                    if (logger.isInfoEnabled()) logger.info(msg);
                    throw new PaHookException(msg);
                }
            }
        } catch (IOException ex) {
            if (logger.isErrorEnabled()) logger.error("A serious IO exception occured while trying to get the size of a file:", ex);
            // Any read failure becomes a PaHookException, so the update is rejected instead of
            // passing unchecked.
            throw new PaHookException("An IO exception occurred: " + ex.getMessage());
        }
        return true;
    }

    public static boolean areFilesWithinSizeLimit(Repository rep, ReceiveCommand command) throws PaHookException {
        // The limit is inclusive: with a limit of 1000, a 1000-byte file passes and a 1001-byte
        // file is rejected.
        int limit = PaGitConfig.getIntFromConfig("files.sizeLimit");
        List<String> wl = PaGitConfig.getListFromConfig("files.whitelist");

        if (command.getNewId().equals(ObjectId.zeroId())) // branch deleted
            return true;

        try (RevWalk revWalk = new RevWalk(rep)) {
            List<DiffEntry> diffs = getDiffFiles(rep, command.getOldId(), command.getNewId());

            for (DiffEntry diff : diffs) {
                if (diff.getChangeType() != DiffEntry.ChangeType.DELETE && !isFileOnWhitelist(wl, diff.getNewPath())) {
                    // Only the object's size is asked for, so the blob's content is not loaded.
                    long size = revWalk.getObjectReader().getObjectSize(diff.getNewId().toObjectId(), Constants.OBJ_BLOB);
                    if (limit < size) {
                        final String msg = String.format("File %s exceeds the file size limit of %d bytes", diff.getNewPath(), limit);
                        if (logger.isInfoEnabled()) logger.info(msg);
                        throw new PaHookException(msg);
                    }
                }
            }
        } catch (IOException ex) {
            if (logger.isErrorEnabled()) logger.error("A serious IO exception occured while trying to get the size of a file (we return true, but this should be fixed):", ex);
        }
        return true;
    }

    /**
     * Returns one entry for each path that differs between the old and new commit trees. A zero id
     * on either side gives a null tree, which the formatter scans as an empty tree, so every path
     * shows as added or deleted.
     */
    private static List<DiffEntry> getDiffFiles(Repository rep, ObjectId oldId, ObjectId newId) throws IOException {
        List<DiffEntry> diffs = null;

        try (RevWalk revWalk = new RevWalk(rep)) {
            RevTree newTree;
            if (!newId.equals(ObjectId.zeroId()))
                newTree = revWalk.parseCommit(newId).getTree();
            else
                newTree = null;

            RevTree oldTree;
            if (!oldId.equals(ObjectId.zeroId()))
                oldTree = revWalk.parseCommit(oldId).getTree();
            else {
                try (RevWalk baseWalk = new RevWalk(rep); RevWalk reachWalk = new RevWalk(rep)) {
                    // No old revision: fall back to the newest commit of the new one's history
                    // that an existing branch holds. The reachability check resets the walk it
                    // is given, so it gets a walk of its own.
                    List<Ref> branches = rep.getRefDatabase().getRefsByPrefix(Constants.R_HEADS);
                    // The walk starts at the new commit and goes back through its ancestors.
                    baseWalk.markStart(baseWalk.parseCommit(newId));
                    RevCommit baseCommit;
                    // The loop stops at the first ancestor that some branch under refs/heads
                    // already reaches. If no ancestor qualifies, baseCommit ends null and the new
                    // history is diffed against an empty tree.
                    while ((baseCommit = baseWalk.next()) != null
                            && RevWalkUtils.findBranchesReachableFrom(reachWalk.parseCommit(baseCommit), reachWalk, branches).isEmpty())
                        ;
                    if (baseCommit != null)
                        oldTree = baseCommit.getTree();
                    else
                        oldTree = null;
                }
            }

            // Only the list of entries is needed, so patch text goes to a stream that discards it.
            try(DiffFormatter formatter = new DiffFormatter(NullOutputStream.INSTANCE)) {
                // The formatter needs the repository to read tree objects before scan can run.
                formatter.setRepository(rep);
                diffs = formatter.scan(oldTree, newTree);
            }
        }
        return diffs;
    }

    private static boolean isFileOnWhitelist(List<String> wl, String path) {
        // The first matching regex returns true, and an empty whitelist matches nothing. Because
        // String.matches needs a full match, "lib/.*\\.jar" accepts "lib/a.jar", while ".jar"
        // alone accepts neither it nor "x.jar".
        for (String regex : wl) {
            if (path.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    public static boolean addIssueFixedVersion(Repository r, ReceiveCommand command) throws IOException {
        // Not implemented; always succeeds
        return true;
    }

    /**
     * Walks back from the new tip of a feature branch. The first commit that PaRepository maps to
     * a branch decides the result: a master branch rejects the update, and any other branch
     * accepts it. Reaching the old tip first ends the walk with acceptance.
     */
    public static boolean areCommitsMergedFromMaster(Repository rep, ReceiveCommand command) throws IOException, PaHookException {
        // A new branch has no old tip to stop the walk at, and a deleted one brings no commits.
        if (command.getOldId().equals(ObjectId.zeroId()) || command.getNewId().equals(ObjectId.zeroId())) // branch creation or deletion
            return true;

        if (! PaBranchName.isFeatureBranch(command.getRefName(), rep))
            return true;

        try (Git git = new Git(rep)) {
            try (RevWalk rWalk = new RevWalk(rep)) {
                final RevCommit lastCommit = rWalk.parseCommit(command.getNewId());
                rWalk.markStart(lastCommit);

                // The walk yields the new tip first and then its ancestors, so the nearest commit
                // that belongs to a branch is the one found.
                for (RevCommit rev : rWalk) {
                    final String branchId = PaRepository.getBranchOfCommit(rep, rev);
                    if (branchId != null) {
                        if (PaBranchName.isMasterBranch(branchId, rep)) {
                            final String msg = String.format("Merge from master branch (%s) to feature branch (%s) is not allowed.", branchId, PaBranchName.getShortBranchName(command.getRefName(), rep));
                            if (logger.isInfoEnabled()) logger.info(msg);
                            throw new PaHookException(msg);
                        }
                        // Returning here means older commits, including any further back from
                        // master, are not examined.
                        return true;
                    }
                    // we reached the previous tip of the branch
                    else if (rev.getId().equals(command.getOldId()))
                        break;
                }
            }
        }
        return true;
    }


}
