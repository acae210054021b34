/*
 * Checks that the commits of an issue come oldest first, that a limit keeps only the newest of
 * them, and that an unknown branch throws. The repository holds two issues whose keys share a
 * prefix.
 */
package com.sellarix.git.util;

import static com.sellarix.git.TestRepos.commit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sellarix.git.PaGit;
import com.sellarix.git.TestRepos;
import com.sellarix.git.exceptions.PaGitException;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaIssueExplorerTest {

    @TempDir
    Path dir;

    @Test
    void commitsOfIssueComeOldestFirstUpToTheLimit() throws Exception {
        Git git = TestRepos.init(dir, "71.master");
        // getCommitsOfIssue below takes no repository argument, so it works on the repository that
        // is set here.
        PaGit.init(git);
        RevCommit first = commit(git, "a", "1", "PA-7: first");
        // Nothing from PA-70 may be listed for PA-7 even though PA-7 is a prefix of PA-70.
        commit(git, "b", "1", "PA-70: another issue");
        // This commit has its key in lower case after the first line, yet it is listed for PA-7,
        // so this search is looser than the start-of-message check.
        RevCommit second = commit(git, "a", "2", "Reverted\n\npa-7: second");
        RevCommit third = commit(git, "a", "3", "PA-7: third");

        assertEquals(List.of(first, second, third), PaIssueExplorer.getCommitsOfIssue("refs/heads/71.master", "PA-7"));
        // With a limit of 2 the oldest of the three commits is dropped.
        assertEquals(List.of(second, third), PaIssueExplorer.getCommitsOfIssue("refs/heads/71.master", "PA-7", 2));
        assertThrows(PaGitException.class, () -> PaIssueExplorer.getCommitsOfIssue("refs/heads/none", "PA-7"));
    }
}
