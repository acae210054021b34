/*
 * Tests conveying the PA-123 commits from 71.master onto the checked-out code-freeze branch 71c01
 * with PaIssueConveyanceCommand, and the rollback of PaCherryPickCommand. setUp builds a fresh
 * repository for each test and registers it with PaGit.init as the repository the commands work
 * on. Picked commits are recognised by the cherry-picked-from text that PaCommitMsg builds, which
 * lets the tests count how often a source commit reached the target.
 */
package com.sellarix.git.commands;

import static com.sellarix.git.TestRepos.commit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellarix.git.PaGit;
import com.sellarix.git.TestRepos;
import com.sellarix.git.exceptions.PaCherryPickException;
import com.sellarix.git.model.PaCherryPickResult;
import com.sellarix.git.util.PaCommitMsg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.CherryPickResult.CherryPickStatus;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaIssueConveyanceCommandTest {

    /**
     * Full ref of the code-freeze branch; the tests compare its resolved commit with the results.
     */
    private static final String TARGET = "refs/heads/71c01";

    @TempDir
    Path dir;

    private Git git;
    private RevCommit first;
    private RevCommit second;

    /**
     * 71.master: base, PA-123 first (adds b.py), PA-200 other (adds c.py), PA-123 second (changes
     * a.py). The code freeze 71c01 branches off at base and is checked out.
     */
    @BeforeEach
    void setUp() throws Exception {
        git = TestRepos.init(dir, "71.master");
        commit(git, "src/a.py", "base\n", "PA-1: base");
        // 71c01 is created at the base commit, before any issue commit, so only picked commits can
        // reach it.
        git.branchCreate().setName("71c01").call();
        first = commit(git, "src/b.py", "one\n", "PA-123: first");
        commit(git, "src/c.py", "other\n", "PA-200: other issue");
        second = commit(git, "src/a.py", "base\nfeature\n", "PA-123: second");
        // After this checkout the work tree has only a.py with "base", so files that show up later
        // show which commits arrived.
        git.checkout().setName("71c01").call();
        PaGit.init(git);
    }

    /**
     * Builds a new command for each call. PA-124 is the target issue used to build the expected
     * message of the new head.
     */
    private PaIssueConveyanceCommand conveyance() {
        return new PaIssueConveyanceCommand().setSourceRef("refs/heads/71.master").setTargetRef(TARGET)
                .setIssue("PA-123").setTargetIssue("PA-124");
    }

    /**
     * Counts the commits reachable from the target tip whose message holds the cherry-picked-from
     * text for the source id. A count of 1 means the source was applied exactly once.
     */
    private long commitsOnTargetPicking(RevCommit source) throws Exception {
        Iterable<RevCommit> log = git.log().add(git.getRepository().resolve(TARGET)).call();
        return StreamSupport.stream(log.spliterator(), false)
                .filter(c -> c.getFullMessage().contains(PaCommitMsg.getCherryPickedFromString(source.getName())))
                .count();
    }

    @Test
    void conveysOnlyTheIssueAndFindsItAppliedOnTheNextRun() throws Exception {
        PaCherryPickResult result = conveyance().call();

        assertEquals(CherryPickStatus.OK, result.getStatus());
        // Only the two PA-123 commits are picked, in history order. PA-200 is left out, so c.py
        // must not appear.
        assertEquals(List.of(first, second), result.getSuccessfulPicks());
        assertEquals(2, result.getAppliedCommits().size());
        assertEquals(PaCommitMsg.getCherryPickMsg("PA-124", second.getFullMessage(), second.getName()),
                result.getNewHead().getFullMessage());
        assertEquals(result.getNewHead(), git.getRepository().resolve(TARGET));
        assertFalse(Files.exists(dir.resolve("src/c.py")));

        // On the second run both commits already count as successful picks, but none is applied
        // again and the head stays the same.
        PaCherryPickResult again = conveyance().call();
        assertEquals(List.of(first, second), again.getSuccessfulPicks());
        assertTrue(again.getAppliedCommits().isEmpty());
        assertEquals(result.getNewHead(), again.getNewHead());
    }

    @Test
    void refusesADirtyTreeAndATargetThatIsNotCheckedOut() throws Exception {
        Files.writeString(dir.resolve("src/a.py"), "dirty\n");
        // A changed tracked file makes the command refuse with a message containing "dirty".
        assertTrue(assertThrows(PaCherryPickException.class, () -> conveyance().call()).getMessage().contains("dirty"));

        // The forced checkout drops the dirty change, so the second refusal comes only from the
        // target not being checked out.
        git.checkout().setName("71.master").setForced(true).call();
        assertTrue(assertThrows(PaCherryPickException.class, () -> conveyance().call()).getMessage().contains("checkout"));
    }

    @Test
    void resumesAfterAConflictWithoutApplyingACommitTwice() throws Exception {
        // The target now sets a.py to "target". first still applies, since it only adds b.py, but
        // second edits a.py from "base" and conflicts, leaving it as the one open pick.
        commit(git, "src/a.py", "target\n", "PA-300: target change");
        PaIssueConveyanceCommand conveyance = conveyance();

        PaCherryPickResult conflict = conveyance.call();
        assertEquals(CherryPickStatus.CONFLICTING, conflict.getStatus());
        assertEquals(List.of(second), conflict.getOpenPicks());

        // the user drops the conflict and reverts the change on the target that caused it
        git.reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).call();
        commit(git, "src/a.py", "base\n", "PA-300: revert target change");

        // The same command object is called again and resumes with second only. Counts of 1 show
        // that first was not applied a second time.
        PaCherryPickResult resumed = conveyance.call();
        assertEquals(CherryPickStatus.OK, resumed.getStatus());
        assertTrue(resumed.getOpenPicks().isEmpty());
        assertEquals(1, commitsOnTargetPicking(first));
        assertEquals(1, commitsOnTargetPicking(second));
        assertEquals("base\nfeature\n", Files.readString(dir.resolve("src/a.py")));
    }

    @Test
    void rollsBackOnConflictAndOnFailure() throws Exception {
        RevCommit targetTip = commit(git, "src/a.py", "target\n", "PA-300: target change");

        // With resetOnConflict, the conflict on second also undoes the already applied first: the
        // tip is back at targetTip and the status is clean.
        PaCherryPickCommand onConflict = new PaCherryPickCommand(TARGET, List.of(first, second)).setResetOnConflict(true);
        PaCherryPickResult conflict = onConflict.call();
        assertEquals(CherryPickStatus.CONFLICTING, conflict.getStatus());
        assertEquals(targetTip, git.getRepository().resolve(TARGET));
        assertTrue(git.status().call().isClean());

        // an untracked b.py is in the way of the second pick, which fails; the default rolls back
        Files.writeString(dir.resolve("src/b.py"), "untracked\n");
        RevCommit third = commit(git, "src/d.py", "d\n", "PA-123: third");
        // The hard reset drops third from the branch but keeps the untracked b.py. Picking third
        // works, picking first fails on b.py, and the default rollback returns the tip to
        // targetTip.
        git.reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).setRef(targetTip.getName()).call();
        PaCherryPickResult failure = new PaCherryPickCommand(TARGET, List.of(third, first)).call();
        assertEquals(CherryPickStatus.FAILED, failure.getStatus());
        assertEquals(targetTip, git.getRepository().resolve(TARGET));
    }
}
