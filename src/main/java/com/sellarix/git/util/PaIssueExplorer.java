package com.sellarix.git.util;

import com.sellarix.git.PaGit;
import com.sellarix.git.exceptions.PaGitException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.AndRevFilter;
import org.eclipse.jgit.revwalk.filter.MaxCountRevFilter;
import org.eclipse.jgit.revwalk.filter.MessageRevFilter;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This class handles explorations of issues.
 * It is meant to do things, which require information about issues, but can not be found in classes like PaBranch
 * and include things like "get base version of this issue".
 */
public class PaIssueExplorer {
    protected static final Logger logger = LoggerFactory.getLogger(PaIssueExplorer.class);
    /**
     * Default limit for getCommitsOfIssue when no explicit maximum is given.
     */
    private static final int MAX_COMMITS_IN_HISTORY = 10000;

    private PaIssueExplorer() {
    }

    /**
     * Meant to find the first version of an issue in the given target version.
     * Not implemented yet; always throws an UnsupportedOperationException.
     *
     * @param version Target version for the version detection.
     * @param issue  Issue for which the version shall be determined.
     * @return Never returns.
     */
    public static String getFirstVersion(String version, String issue) {
        throw new UnsupportedOperationException("getFirstVersion is not yet implemented");
    }

    /**
     * Finds all commits of the given issue in the given branch.
     * Does not allow to update the local git repository.
     *
     * @param ref Branch reference to search for the given issue. e.g. "refs/heads/" + branchName
     * @param issue Issue the commits have to match.
     * @param maxNoOfCommits Number of commits to be returned, maximum number.
     * @return The commits of the issue, oldest first.
     * @throws GitAPIException if the reference cannot be resolved
     * @throws IOException if the repository cannot be read
     */
    public static List<RevCommit> getCommitsOfIssue(String ref, String issue, int maxNoOfCommits) throws GitAPIException, IOException {
        List<RevCommit> resultCommits = new ArrayList<>();
        ObjectId id = PaGit.getInstance().getGit().getRepository().resolve(ref);
        ProgressMonitor monitor = PaGit.getInstance().getProgressMonitor();
        // This check comes before beginTask, so a failed resolve never leaves a started task
        // without endTask.
        if (id == null) {
            throw new PaGitException("Following branch could not be resolved: " + ref);
        }
        monitor.beginTask("Collecting commits", ProgressMonitor.UNKNOWN);
        try (RevWalk revWalk = new RevWalk(PaGit.getInstance().getGit().getRepository())) {
            RevCommit headCommit = revWalk.parseCommit(PaGit.getInstance().getGit().getRepository().resolve(ref));
            revWalk.markStart(headCommit);

            // "(?s)" lets the leading ".*" span lines, so "issue:" may appear anywhere in the
            // message, not only at the start. "(?i)" makes the issue match case-insensitive. The
            // message filter is checked before the count filter, so only matching commits count
            // towards maxNoOfCommits.
            revWalk.setRevFilter(AndRevFilter.create(
                    MessageRevFilter.create("(?s)(.*)(?i)" + issue + ":(.*)"),
                    MaxCountRevFilter.create(maxNoOfCommits)));

            for (RevCommit commit : revWalk) {
                resultCommits.add(commit);
                monitor.update(1);
            }
            // The walk yields newest commits first. Reversing gives the documented oldest-first
            // order, so the limit keeps the newest matches.
            Collections.reverse(resultCommits);
        } finally {
            // Runs even if parsing or walking throws, so every beginTask is paired with endTask.
            monitor.endTask();
        }
        return resultCommits;
    }
    /**
     * Finds all commits of the given issue in the given branch.
     * Does not allow to update the local git repository.
     *
     * @param ref Branch reference to search for the given issue.
     * @param issue Issue the commits have to match.
     * @return The commits of the issue in the given branch.
     * @throws GitAPIException if the reference cannot be resolved
     * @throws IOException if the repository cannot be read
     */
    public static List<RevCommit> getCommitsOfIssue(String ref, String issue) throws GitAPIException, IOException {
        return getCommitsOfIssue(ref, issue, MAX_COMMITS_IN_HISTORY);
    }

    /**
     * Finds commits that are both reachable from the command newId and are not reachable
     * from any command oldId.
     *
     * @param r Repository the command is applied to.
     * @param command Receive command with the old and new id of the ref.
     * @return list of commits reachable from newId and not oldId.
     * @throws IOException if the repository cannot be read
     */
    public static List<RevCommit> getNewCommits(Repository r, ReceiveCommand command) throws IOException {
        List<RevCommit> commits = new ArrayList<RevCommit>();
        RevWalk rw = new RevWalk(r);
        // The reachability check resets the walk it is given, so it gets a walk of its own.
        RevWalk reachWalk = new RevWalk(r);
        try {
            // ReceiveCommand uses the zero id for the old side of a created ref and for the new
            // side of a deleted ref.
            ObjectId start = r.resolve(command.getOldId().getName());
            ObjectId end = r.resolve(command.getNewId().getName());
            if (end.equals(ObjectId.zeroId())) { // deleted ref
                return commits;
            }
            // a new ref has no old commit to exclude
            if (!start.equals(ObjectId.zeroId())) {
                // mark everything reachable from old ref "uninteresting"
                rw.markUninteresting(rw.parseCommit(start));
            }
            // add target
            rw.markStart(rw.parseCommit(end));

            // Only local branch heads are considered when deciding whether a commit is already
            // known.
            Collection<Ref> allRefs = r.getRefDatabase().getRefs("refs/heads/").values();
            RevCommit c;
            while ((c = rw.next()) != null) {
                // A commit already reachable from an existing branch is not new. Marking it
                // uninteresting also drops its ancestors from the rest of the walk. For example,
                // pushing commits that already exist on another branch reports none of them. The
                // check runs once per walked commit, so the cost grows with commits times
                // branches.
                Collection<Ref> existingRefs = RevWalkUtils.findBranchesReachableFrom(reachWalk.parseCommit(c), reachWalk, allRefs);
                if (existingRefs.isEmpty()) {
                    commits.add(c);
                } else {
                    rw.markUninteresting(c);
                }
            }
        } finally {
            // Also runs on the early return for a deleted ref.
            rw.close();
            reachWalk.close();
        }
        return commits;
    }
}
