/*
 * Calls the server hook checks directly with ReceiveCommands against a local repository, with the
 * Jira stub answering issue lookups. Each test adds commits after base and hands in a command from
 * base to the new tip. Every commit between the old and the new id is then new to the check. A
 * failing check throws PaHookException, and a passing one returns true.
 */
package com.sellarix.git.util;

import static com.sellarix.git.TestRepos.commit;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellarix.git.TestRepos;
import com.sellarix.git.WithJiraStub;
import com.sellarix.git.exceptions.PaHookException;

import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's branches 71.master and 71.PA-1 stand at base; the pushed commits are made on a
 * detached HEAD, so no branch holds them yet, as in a pre-receive hook.
 */
class PaServerHooksTest extends WithJiraStub {

    @TempDir
    Path dir;

    private Git git;
    private Repository rep;
    /**
     * The old id of every command that push() builds.
     */
    private RevCommit base;

    @BeforeEach
    void setUp() throws Exception {
        git = TestRepos.init(dir, "71.master");
        rep = git.getRepository();
        base = commit(git, "src/a.py", "a\n", "PA-3: base");
        git.branchCreate().setName("71.PA-1").call();
        // Checking out the commit id detaches HEAD, so later commits move no branch.
        git.checkout().setName(base.getName()).call();
    }

    private ReceiveCommand push(String branch, RevCommit newTip) {
        // The branch moves from base to newTip, so every commit between them is checked, not only
        // the tip.
        return new ReceiveCommand(base, newTip, "refs/heads/" + branch);
    }

    @Test
    void everyNewMessageNeedsAnIssueKeyNotOnlyTheNewest() throws Exception {
        commit(git, "src/a.py", "b\n", "no key A");
        RevCommit tip = commit(git, "src/a.py", "c\n", "PA-3: B");
        // The tip has a key but the commit before it has none, and that alone must fail the push.
        assertThrows(PaHookException.class, () -> PaServerHooks.areCommitMsgsWithIssueKey(rep, push("71.master", tip)));
    }

    @Test
    void aFeatureBranchTakesOnlyItsOwnIssue() throws Exception {
        RevCommit own = commit(git, "src/a.py", "b\n", "PA-1: own");
        assertTrue(PaServerHooks.areCommitsOnCorrectFeatureBranch(rep, push("71.PA-1", own)));
        RevCommit other = commit(git, "src/a.py", "c\n", "PA-2: other");
        assertThrows(PaHookException.class, () -> PaServerHooks.areCommitsOnCorrectFeatureBranch(rep, push("71.PA-1", other)));
        // On 71.master the commit's issue is not compared with the branch name, so a PA-2 commit
        // passes there.
        assertTrue(PaServerHooks.areCommitsOnCorrectFeatureBranch(rep, push("71.master", other)));
    }

    @Test
    void theIssueMustBeKnownAndInAStateAllowedForTheBranch() throws Exception {
        RevCommit inProgress = commit(git, "src/a.py", "b\n", "PA-1: in progress");
        // PA-1 is In Progress in the stub's issues. It is accepted on its own feature branch but
        // refused on 71.master, so the allowed states depend on the branch.
        assertTrue(PaServerHooks.areIssuesOpenForAction(rep, push("71.PA-1", inProgress)));
        assertThrows(PaHookException.class, () -> PaServerHooks.areIssuesOpenForAction(rep, push("71.master", inProgress)));

        RevCommit unknown = commit(git, "src/a.py", "c\n", "PA-99: unknown");
        // PA-99 is not among the stub's issues, so both the state check and the version check
        // refuse it.
        assertThrows(PaHookException.class, () -> PaServerHooks.areIssuesOpenForAction(rep, push("71.master", unknown)));
        assertThrows(PaHookException.class, () -> PaServerHooks.areIssuesForVersion(rep, push("71.master", unknown)));
    }

    @Test
    void binaryAndLargeFilesPassOnlyOnTheWhitelist() throws Exception {
        // The NUL byte makes the content binary. It passes only because .png is whitelisted, while
        // .bin at 221 is refused.
        RevCommit logo = commit(git, "img/logo.png", "a\0b", "PA-3: logo");
        assertTrue(PaServerHooks.areFilesTextual(rep, push("71.master", logo)));
        RevCommit binary = commit(git, "img/data.bin", "a\0b", "PA-3: data");
        assertThrows(PaHookException.class, () -> PaServerHooks.areFilesTextual(rep, push("71.master", binary)));
        // a new branch is checked from where it leaves the existing branches
        assertThrows(PaHookException.class, () -> PaServerHooks.areFilesTextual(rep, new ReceiveCommand(ObjectId.zeroId(), binary, "refs/heads/71.PA-5")));

        // 1 MiB plus one byte, enough to fail the size check for a file that is not whitelisted.
        String large = "a".repeat(1048577);
        RevCommit bigLogo = commit(git, "img/big.png", large, "PA-3: big logo");
        // The old id is binary, so bigLogo is the only new commit, and its .png passes despite its
        // size.
        assertTrue(PaServerHooks.areFilesWithinSizeLimit(rep, new ReceiveCommand(binary, bigLogo, "refs/heads/71.master")));
        RevCommit big = commit(git, "src/big.txt", large, "PA-3: big");
        // From base, every commit made in this test is new. Only big.txt is both oversized and not
        // whitelisted.
        assertThrows(PaHookException.class, () -> PaServerHooks.areFilesWithinSizeLimit(rep, push("71.master", big)));
        // text beyond JGit's 50 MiB limit for reading a file whole
        RevCommit huge = commit(git, "img/huge.txt", "a".repeat(50 * 1048576 + 1), "PA-3: huge");
        // huge.txt lies beyond that limit, and the check still returns true instead of throwing.
        assertTrue(PaServerHooks.areFilesTextual(rep, new ReceiveCommand(big, huge, "refs/heads/71.master")));
    }

    @Test
    void masterMustNotBeMergedIntoAFeatureBranch() throws Exception {
        git.checkout().setName("71.master").call();
        // A committer time an hour ahead makes onMaster the newest commit by time.
        PersonIdent later = new PersonIdent(new PersonIdent(rep), new Date(System.currentTimeMillis() + 3600_000L), TimeZone.getDefault());
        // An empty commit is enough: only its place on 71.master matters.
        RevCommit onMaster = git.commit().setMessage("PA-3: on master").setCommitter(later).setAllowEmpty(true).call();
        git.checkout().setName(base.getName()).call();
        RevCommit feature = commit(git, "src/f.py", "f\n", "PA-1: feature");
        assertTrue(PaServerHooks.areCommitsMergedFromMaster(rep, push("71.PA-1", feature)));

        // No fast-forward forces a merge commit whose second parent is on 71.master.
        git.merge().include(onMaster).setFastForward(FastForwardMode.NO_FF).setMessage("PA-1: merge").call();
        RevCommit merge = rep.parseCommit(rep.resolve("HEAD"));
        assertThrows(PaHookException.class, () -> PaServerHooks.areCommitsMergedFromMaster(rep, push("71.PA-1", merge)));
        // A zero new id deletes the branch, and a deletion passes the check.
        assertTrue(PaServerHooks.areCommitsMergedFromMaster(rep, new ReceiveCommand(base, ObjectId.zeroId(), "refs/heads/71.PA-1")));
    }
}
