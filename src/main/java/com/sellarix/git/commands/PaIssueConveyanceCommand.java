package com.sellarix.git.commands;

import com.sellarix.git.PaGit;
import com.sellarix.git.exceptions.PaCherryPickException;
import com.sellarix.git.model.PaCherryPickResult;
import com.sellarix.git.util.PaIssueExplorer;
import com.sellarix.git.util.PaRepository;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conveys an issue from one branch to another. Actually a convenience command
 * to {@link PaCherryPickCommand} when you need to cherry-pick all commits of an
 * issue.
 */
public class PaIssueConveyanceCommand extends GitCommand<PaCherryPickResult> {

    protected final Logger logger = LoggerFactory.getLogger(PaIssueConveyanceCommand.class);
    private String sourceRef = null;
    private String targetRef = null;
    private String issue = null;
    private String targetIssue = "";
    private boolean updateSourceRef = false;
    /*
     * Store the cherry pick object to allow conveying of issue with an already
     * partially-applied cherry pick. Configuration is read once, when the first call()
     * builds cp.
     */
    private PaCherryPickCommand cp = null;

    /**
     * Creates an uncallable {@link PaIssueConveyanceCommand} that needs some
     * more parameters before being callable.
     */
    public PaIssueConveyanceCommand() {
        super(PaGit.getInstance().getGit().getRepository());
        setCallable(false);
    }

    private void setCallable() {
        // Callable only when source, target and issue are all set; targetIssue and updateSourceRef
        // are optional.
        setCallable((sourceRef != null) && (targetRef != null) && (issue != null));
    }

    public String getSourceRef() {
        return sourceRef;
    }

    /**
     * Required. Sets the source branch. Must be a branch reference name which
     * shall be a remote-tracking branch, but can be a local branch (then
     * <code>updateSourceRef</code> must not be set).
     * 
     * @param sourceBranch
     */
    public PaIssueConveyanceCommand setSourceRef(String sourceBranch) {
        this.sourceRef = sourceBranch;
        setCallable();
        return this;
    }

    public String getTargetRef() {
        return targetRef;
    }

    /**
     * Required. Sets the target branch. Has to be a local branch reference
     * name.
     * 
     * @param targetBranch
     */
    public PaIssueConveyanceCommand setTargetRef(String targetBranch) {
        this.targetRef = targetBranch;
        setCallable();
        return this;
    }

    public String getIssue() {
        return issue;
    }

    /**
     * Required. Sets the id/name of the issue to be applied
     * 
     * @param issue
     */
    public PaIssueConveyanceCommand setIssue(String issue) {
        this.issue = issue;
        setCallable();
        return this;
    }

    public String getTargetIssue() {
        return targetIssue;
    }

    /**
     * Optional. Sets the target issue where the transfered issue shall move the
     * changes to. This value will be used to craft the followup commit message
     * signaling that a commit was cherry-picked <b>to</b> target copy.
     * 
     * @param targetIssue
     */
    public PaIssueConveyanceCommand setTargetIssue(String targetIssue) {
        this.targetIssue = targetIssue;
        return this;
    }
    
    public boolean isUpdateSourceRef() {
        return updateSourceRef;
    }

    /**
     * Optional. If set to true the {@link PaRepository#updateBranch(String)}
     * method is called before applying commits of the issue onto the target
     * branch.
     * 
     * @param updateSourceRef
     */
    public PaIssueConveyanceCommand setUpdateSourceRef(boolean updateSourceRef) {
        this.updateSourceRef = updateSourceRef;
        return this;
    }

    @Override
    public PaCherryPickResult call() throws GitAPIException {
        checkCallable();

        // check if the source ref is really a git reference
        if (!PaRepository.isValidRef(sourceRef)) {
            throw new PaCherryPickException("The source ref is no valid git reference!");
        }

        // only a remote-tracking source ref can be updated
        if (!PaRepository.isRemoteTrackingBranch(sourceRef) && updateSourceRef) {
            throw new PaCherryPickException("The source ref is no remote-tracking branch and can not be updated automatically.");
        }

        try {
            // if cp is not null, a previous run was only partially applied
            if (cp == null) {
                // The branch is updated only on the first run, before the issue's commits are
                // looked up, so a resume never fetches new commits.
                if (updateSourceRef) {
                    PaRepository.updateBranch(sourceRef);
                }
                List<RevCommit> commits = PaIssueExplorer.getCommitsOfIssue(sourceRef, issue);
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            String.format("Convey issue %s to branch %s by applying following commits: ", issue, targetRef) + "{}",
                            commits);
                }
                
                // setCommits and setTargetRef together make the command callable, in either order.
                cp = new PaCherryPickCommand();
                cp.setCommits(commits);
                cp.setTargetRef(targetRef);
                cp.setTargetIssue(targetIssue);

            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Resuming conveyance of issue %s to branch %s.", issue, targetRef));
                }
            }
            // A resume calls the same command again; commits it already recorded or finds on the
            // target branch are skipped, not applied twice.
            return cp.call();
        } catch (IOException e) {
            throw new PaCherryPickException("Issue conveyance failed due to a general IOException. Something went really wrong!");
        }
    }
}
