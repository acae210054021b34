/*
 * Carries the details of a JGit cherry-pick in one object: the resulting head commit, the overall
 * status, and the lists of successful, open and applied commits. Every field is final and has only
 * a getter, so the values are fixed once the object is built.
 */
package com.sellarix.git.model;

import java.util.List;

import org.eclipse.jgit.api.CherryPickResult;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Simple POJO class containing useful information from a CherryPickResult (JGit).
 */
public class PaCherryPickResult {
    private final CherryPickResult.CherryPickStatus status;
    private final List<RevCommit> successfulPicks;
    private final List<RevCommit> openPicks;
    private final List<RevCommit> appliedCommits;
    private final RevCommit newHead;
    
    /**
     * The arguments come in a different order from the fields (head, successful, open, applied,
     * status), so callers must match positions. The lists are stored as passed, so the getters
     * return those same list objects.
     */
    public PaCherryPickResult (RevCommit newHead, List<RevCommit> successfulPicks, List<RevCommit> openPicks, List<RevCommit> appliedCommits, CherryPickResult.CherryPickStatus status) {
        this.newHead = newHead;
        this.successfulPicks = successfulPicks;
        this.openPicks = openPicks;
        this.status = status;
        this.appliedCommits = appliedCommits;
    }

    public CherryPickResult.CherryPickStatus getStatus () {
        return status;
    }
    
    public List<RevCommit> getSuccessfulPicks () {
        return successfulPicks;
    }

    public List<RevCommit> getOpenPicks () {
        return openPicks;
    }

    public List<RevCommit> getAppliedCommits () {
        return appliedCommits;
    }
    
    public RevCommit getNewHead () {
        return newHead;
    }
}
