package com.sellarix.git.commands;

import com.sellarix.git.PaGit;
import com.sellarix.git.exceptions.PaCherryPickException;
import com.sellarix.git.model.PaCherryPickResult;
import com.sellarix.git.util.PaCommitMsg;
import com.sellarix.git.util.PaGitTransaction;
import com.sellarix.git.util.PaRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.CherryPickCommand;
import org.eclipse.jgit.api.CherryPickResult;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.MessageRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies one or more existing commits to a given target branch.
 * Each successfully applied commit is committed with a cherry-pick message.<br>
 * <br>
 * The parameter <code>targetRef</code> is mandatory. It is the path to the branch the commits
 * should be applied to.
 * Due to internals of JGit, you have to switch to the target branch before doing
 * any cherry-picks. Furthermore, your local repository must not be dirty: there
 * shall be no uncommitted changes. If so, an {@link PaCherryPickException} will be
 * thrown. The repository state will be checked by
 * <code>PaCherryPickCommand.checkRepositoryState()</code>.
 * <br>
 * Note that your current JGit repository will only change its HEAD, so <em>don't</em>
 * expect it to behave differently after calling <code>PaCherryPick.call()</code>.<br>
 * <br>
 * The cherry pick supports rollbacks of the last successful commit. The rollback
 * procedure depends on a {@link PaGitTransaction}.
 * Depending on the behaviour of the callee, two properties decide when rollbacks
 * are triggered:<br>
 *  - <code>resetOnFailure</code>:
 *      If a cherry pick fails, a possibly proceeding transaction
 *      will perform a rollback.<br>
 *  - <code>resetOnConflict</code>:
 *      The transaction also will roll-back if a conflict occurs. This method is
 *      not reponsible for assisting the user on how to deal with conflicts, it only
 *      reports the problematic commits to the user.<br>
 * <br>
 * A rollback will also be triggered if a {@link GitAPIException} occurs.
 * <br>
 * The return value (of type {@link PaCherryPickResult}) of this cherry pick
 * contains the following information:<br>
 *  - the new head of the target branch<br>
 *  - all successful cherry-picks as collection<br>
 *  - the open commits: when canceling the process, these commits have not been
 *      cherry-picked yet.
 *      You may switch the current branch to the branch you wanted to cherry pick
 *      to and pick those commits on your own.<br>
 *  - the status of the last cherry pick attempt.
 */
public class PaCherryPickCommand extends GitCommand<PaCherryPickResult> {

    private final Logger logger = LoggerFactory.getLogger(PaCherryPickCommand.class);

    /**
     * The reflog entry for each pick reads "pa-cherry-pick " plus the source commit's short
     * message. For example, "Fix parser" gives "pa-cherry-pick Fix parser".
     */
    private final static String REFLOG_PREFIX = "pa-cherry-pick";

    private String targetIssue = "";

    /**
     * The target ref. Must be non-null/non-empty.
     */
    private String targetRef = null;

    /**
     * Set this to false if a failed cherry pick shall not result in a hard reset
     * of the cherry pick (default is true).<br>
     * Hard reset: Undo all commits that have been cherry-picked before.
     */
    private boolean resetOnFailure = true;

    /**
     * Set this to true if a conflicting cherry pick should result in a hard reset
     * of the cherry pick. Default is <code>false</code>.
     */
    private boolean resetOnConflict = false;

    /**
     * List containing all commits that shall be cherry-picked. Mandatory.
     */
    private List<RevCommit> commits = null;

    /**
     * Transaction for handling rollbacks.
     */
    private PaGitTransaction trans = null;

    /**
     * The commits that have been successfully proceeded.
     */
    List<RevCommit> successfulPicks = new ArrayList<RevCommit>();
    /**
     * These are the commits not yet handled, in pick order. The list starts as a copy of commits
     * and loses each entry once it is applied, found already applied, or skipped.
     */
    List<RevCommit> openPicks;
    /**
     * The commits this command has created on the target branch.
     */
    List<RevCommit> appliedCommits = new ArrayList<RevCommit>();

    /**
     * Simple constructor.
     * For details, refer to the class documentation.
     */
    protected PaCherryPickCommand() {
        super(PaGit.getInstance().getGit().getRepository());
        // With no target ref and no commits, call() is refused until both setTargetRef and
        // setCommits have been given non-null values.
        openPicks = new ArrayList<RevCommit>();
        setCallable(false);
    }

    /**
     * Constructor.
     * The cherry pick will be ready for call()ing afterwards.
     * <code>targetRef</code> and <code>commits</code> won't be validated.
     *
     * @param targetRef     The ref or commit the commits shall be applied to
     * @param commits       List of commits to apply
     */
    protected PaCherryPickCommand(String targetRef, List<RevCommit> commits) {
        super(PaGit.getInstance().getGit().getRepository());
        this.targetRef = targetRef;
        this.commits = commits;
        // The list is copied so that removing entries never alters the caller's list. A null
        // commits list throws NullPointerException here.
        this.openPicks = new ArrayList<RevCommit>(commits);
        setCallable(true);
    }

    /**
     * Checks whether the cherry-pick is ready for being called.
     */
    private void setCallable() {
        // Only null counts as missing. An empty target ref still fails later in
        // checkRepositoryState. An empty commits list is callable and returns OK with the current
        // tip of the target.
        if (targetRef == null || commits == null) {
            setCallable(false);
        } else {
            setCallable(true);
        }
    }

    /**
     * Get the name of the branch where the commits shall be applied to.
     *
     * @return String
     */
    public String getTargetRef() {
        return targetRef;
    }

    /**
     * Set the name of the branch where the commits shall be applied to.
     * If you've previously added some commits and you change your target ref
     * using this method, the commits will not be affected.
     *
     * @param targetRef
     * @return {@link PaCherryPickCommand}
     */
    public PaCherryPickCommand setTargetRef(String targetRef) {
        this.targetRef = targetRef;
        // successfulPicks and openPicks are left as they are.
        setCallable();
        return this;
    }

    /**
     * The target issue that will be mentioned in the comment of the cherry-pick commits.
     *
     * @return  String
     */
    public String getTargetIssue() {
        return targetIssue;
    }

    /**
     * The target issue that will be mentioned in the comment of the cherry-pick commits.
     *
     * @param targetIssue
     */
    public void setTargetIssue(String targetIssue) {
        this.targetIssue = targetIssue;
    }

    /**
     * Whether the cherry pick shall result in a hard reset
     * which will undo all merge commits prior the error. Default is true.
     * @return boolean
     */
    public boolean getResetOnFailure() {
        return resetOnFailure;
    }

    /**
     * Whether the cherry pick shall result in a hard reset
     * which will undo all merge commits prior the error. Default is true.
     * @param resetOnFailure boolean
     * @return {@link PaCherryPickCommand}
     */
    public PaCherryPickCommand setResetOnFailure(boolean resetOnFailure) {
        this.resetOnFailure = resetOnFailure;
        return this;
    }

    /**
     * Whether the cherry pick shall result in a hard reset
     * which will undo all merge commits prior the error, if a conflicting
     * cherry pick was detected. Default is false.
     * @return boolean
     */
    public boolean getResetOnConflict() {
        return resetOnConflict;
    }

    /**
     * Whether the cherry pick shall result in a hard reset
     * which will undo all merge commits prior the error, if a conflicting
     * cherry pick was detected. Default is false.
     * @param resetOnConflict   boolean
     * @return {@link PaCherryPickCommand}
     */
    public PaCherryPickCommand setResetOnConflict(boolean resetOnConflict) {
        this.resetOnConflict = resetOnConflict;
        return this;
    }

    /**
     * Gets the commits that will be cherry picked.
     *
     * @return List of {@link RevCommit}
     */
    public List<RevCommit> getCommits() {
        return commits;
    }

    /**
     * Sets the commits that shall be cherry picked. The object will
     * be ready for being called afterwards.
     *
     * @param commits  List of {@link RevCommit}
     * @return {@link PaCherryPickCommand}
     */
    public PaCherryPickCommand setCommits(List<RevCommit> commits) {
        this.commits = commits;
        // openPicks is rebuilt from the new list, but successfulPicks keeps earlier entries. Those
        // entries are then skipped by isAlreadyApplied.
        this.openPicks = new ArrayList<RevCommit>(commits);
        setCallable();
        return this;
    }

    /**
     * Cherry picks all commits that should be cherry picked.
     *
     * @return {@link PaCherryPickResult}
     * @throws IOException
     * @throws GitAPIException
     */
    private PaCherryPickResult cherryPick() throws IOException, GitAPIException {
        final Git git = PaGit.getInstance().getGit();
        CherryPickResult result = null;
        RevCommit newHead = null;
        ProgressMonitor monitor = PaGit.getInstance().getProgressMonitor();

        // The transaction is created once and then reused by later calls and by rollback().
        // Changing targetRef afterwards does not replace it.
        if (trans == null) {
            trans = new PaGitTransaction(targetRef);
        }

        try {
            RevWalk traverser = new RevWalk(PaGit.getInstance().getGit().getRepository());
            try {
                // The progress total counts every commit. Skipped ones also advance the monitor by
                // one, so the monitor reaches the total when the loop completes.
                monitor.beginTask("Cherry picking", commits.size());

                // no null check required here, the ref has been validated before
                newHead = traverser.parseCommit(PaGit.getInstance().getGit().getRepository().resolve(targetRef));
                // newHead starts at the target tip, so an early return or a run with no new picks
                // still reports the branch head.
                for (RevCommit commit : commits) {

                    // if this commit was already applied, skip it
                    if (isAlreadyApplied(commit)) {
                        monitor.update(1);
                        continue;
                    }

                    CherryPickCommand cmd = git.cherryPick();
                    cmd.include(commit);
                    // No commit is made here, so the commit below can carry its own message while
                    // keeping the source author.
                    cmd.setNoCommit(true);
                    result = cmd.call();

                    // Rollback depends only on the two flags. It does not change successfulPicks
                    // or openPicks, so the result still lists commits that were rolled back.
                    if ((result.getStatus() == CherryPickResult.CherryPickStatus.FAILED)
                      && resetOnFailure) {
                        trans.rollback();
                    }
                    if ((result.getStatus() == CherryPickResult.CherryPickStatus.CONFLICTING)
                      && resetOnConflict) {
                        trans.rollback();
                    }

                    // Any status other than OK ends the run. The failing commit and all later ones
                    // remain in openPicks.
                    if (result.getStatus() != CherryPickResult.CherryPickStatus.OK) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Cherry-pick of commit %s failed with status %s.", commit.getName(), result.getStatus().toString()));
                        }
                        return new PaCherryPickResult(
                          newHead,
                          successfulPicks,
                          openPicks,
                          appliedCommits,
                          result.getStatus());
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Applying commit %s to branch %s.", commit.getName(), targetRef));
                    }

                    // isAlreadyApplied finds earlier picks only by this message, so the message
                    // must stay in step with getCherryPickedFromString and getIdFromCherryPickMsg.
                    // setNoVerify(true) skips the pre-commit and commit-msg hooks.
                    newHead = git.commit()
                            .setMessage(PaCommitMsg.getCherryPickMsg(targetIssue, commit.getFullMessage(), commit.getId().name()))
                            .setAuthor(commit.getAuthorIdent())
                            .setNoVerify(true)
                            .setReflogComment(REFLOG_PREFIX + ' ' + commit.getShortMessage())
                            .call();

                    appliedCommits.add(newHead);
                    successfulPicks.add(commit);
                    // RevCommit equality compares object ids, so any instance with the same id is
                    // removed.
                    openPicks.remove(commit);
                    monitor.update(1);
                }
            } finally {
                traverser.close();
            }
        } catch (GitAPIException e) {
            logger.error( "Not all commits could be cherry-picked.", e);
            trans.rollback();
            throw e;
        } finally {
            // The progress task is always ended, even on an early return or an exception.
            monitor.endTask();
        }

        return new PaCherryPickResult(
          newHead,
          successfulPicks,
          openPicks,
          appliedCommits,
          CherryPickResult.CherryPickStatus.OK);
    }

    /**
     * @see org.eclipse.jgit.api.GitCommand#call()
     */
    @Override
    public PaCherryPickResult call() throws GitAPIException {
        // Nothing marks the command as used, so call() may run again. A second run reuses trans
        // and successfulPicks, and commits already picked are skipped.
        checkCallable();

        try {
            // The state checks run before any commit is touched, so a refused call leaves the
            // branch unchanged.
            checkRepositoryState();
            return cherryPick();
        } catch (IOException e) {
            throw new PaCherryPickException(
                    "Cherry pick failed due to a general IOException. Something went really wrong!");
        }
    }

    /**
     * Applies sanity checks to the current repository. The following checks will be made:
     *  - the target ref is a valid git reference
     *  - the target ref is a local branch and not a remote-tracking branch
     *  - the target ref is the current HEAD
     *  - the local repository does not have uncommitted changes
     *
     * @throws GitAPIException
     * @throws IOException
     */
    private void checkRepositoryState() throws GitAPIException, IOException {
        if (!PaRepository.isValidRef(targetRef)) {
            throw new PaCherryPickException("The target ref is no valid git reference!");
        }

        if (PaRepository.isRemoteTrackingBranch(targetRef)) {
            throw new PaCherryPickException("The target ref has to reference a local branc, not a remote-tracking branch!");
        }

        // getFullBranch yields the full name, so targetRef must be given as, for example,
        // "refs/heads/main"; "main" alone is refused. With a detached HEAD this check fails.
        if (!PaGit.getInstance().getGit().getRepository().getFullBranch().equals(targetRef)) {
            throw new PaCherryPickException("You have to checkout the target branch before running a cherry pick.");
        }

        Status status = PaGit.getInstance().getGit().status().call();
        // Untracked files do not count as uncommitted changes, so they do not block the pick.
        if (status.hasUncommittedChanges()) {
            throw new PaCherryPickException("Your working tree is dirty: Please stash or commit your changes before applying the cherry pick.");
        }
    }

    /**
     * Checks if a commit has already been applied to the repository.
     * For this, the current repository will be searched for a commit
     * matching a specific message pattern (see
     * <code>PaCommitMsg.getCherryPickedFromString()</code>).
     * If such a message is found, the old commit will be resolved and added
     * to {@link #successfulPicks} and removed from {@link #openPicks}. Also,
     * the logger will log out the message that the commit has already been applied.
     *
     * @param sourceCommit  {@link RevCommit}
     * @return boolean indicating whether the commit has already been applied
     * @throws IOException
     */
    private boolean isAlreadyApplied(RevCommit sourceCommit) throws IOException {
        // check local list
        for (RevCommit c : successfulPicks) {
            // Ids are compared by their hex name. This covers commits picked earlier in this run
            // and commits moved here by skipNextCommit.
            if (c.getName().equals(sourceCommit.getName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Commit %s is already applied.", sourceCommit.getName()));
                }
                openPicks.remove(sourceCommit);
                return true;
            }
        }

        // The walk starts at the current tip of the target, so commits created earlier in the same
        // loop are searched as well. Only commits reachable from the target count.
        RevWalk revWalk = new RevWalk(PaGit.getInstance().getGit().getRepository());
        try {
            RevFilter filter = MessageRevFilter.create(PaCommitMsg.getCherryPickedFromString(sourceCommit.getId().name()));
            revWalk.markStart(revWalk.parseCommit(PaGit.getInstance().getGit().getRepository().resolve(targetRef)));
            revWalk.setRevFilter(filter);

            // return the first (and hopefully only) commit that matches the search string
            RevCommit commit = revWalk.iterator().next();
            // null here means that no commit on the target branch carries the cherry-picked-from
            // marker for this id.
            if (commit == null) {
                return false;
            }

            // fetch the original commit and add it to the global picked commits
            String hash = PaCommitMsg.getIdFromCherryPickMsg(commit.getFullMessage());
            RevCommit origCommit = revWalk.parseCommit(PaGit.getInstance().getGit().getRepository().resolve(hash));
            // The id recorded in the found message is what gets added. It is reported as
            // successful even though nothing was picked in this run.
            successfulPicks.add(origCommit);
            openPicks.remove(origCommit);

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Commit %s is already applied.", commit.getName()));
            }
            return true;
        } finally {
            revWalk.close();
        }
    }

    /**
     * Rolls back the applied cherry pick commits to the state prior to the callable.
     * This simply undoes all commits the pick made by hard-resetting the current HEAD
     * to the last remembered commit, thus removing all cherry-picked commits from
     * the <em>current</em> branch.
     *
     * @throws GitAPIException
     * @throws IOException
     */
    public void rollback() throws GitAPIException, IOException {
        // Before the first call() no transaction exists and this does nothing.
        if (trans != null) {
            trans.rollback();
        }
    }

    /**
     * Skip the next commit. Removes the first element in {@link #openPicks} and
     * adds it to {@link #successfulPicks}.
     * This method will have no effect if {@link #openPicks} is empty.
     */
    public void skipNextCommit() {
        if (!openPicks.isEmpty()) {
            // Because isAlreadyApplied checks successfulPicks first, the skipped commit is passed
            // over by the next call().
            successfulPicks.add(openPicks.remove(0));
        }
    }
}
