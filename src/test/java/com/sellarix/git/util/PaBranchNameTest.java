/*
 * Checks the branch-name rules of PaBranchName against a fresh repository with an origin remote.
 * Feature branches of the form version.issue are matched case-sensitively, also as remote-tracking
 * refs. Master, sprint and code-freeze names are lower-cased before matching.
 */
package com.sellarix.git.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellarix.git.TestRepos;

import java.nio.file.Path;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaBranchNameTest {

    @TempDir
    Path dir;

    @Test
    void kindsIssueAndVersionFollowTheConfiguredRules() throws Exception {
        Repository rep = TestRepos.init(dir, "71.master").getRepository();
        StoredConfig config = rep.getConfig();
        // The origin URL is saved to the repository config before any check runs. By the
        // GitServerNameUtil test, a file URL like this one gives the repository name "default".
        config.setString("remote", "origin", "url", "file:///elsewhere");
        config.save();

        // feature names are case-sensitive and may come as remote-tracking refs
        assertTrue(PaBranchName.isFeatureBranch("refs/remotes/origin/71.PA-123", rep));
        assertFalse(PaBranchName.isFeatureBranch("refs/heads/71.pa-123", rep));
        assertEquals("PA-123", PaBranchName.getIssue("refs/remotes/origin/71.PA-123", rep));
        // A branch that is not a feature branch has no issue, so the result is null.
        assertNull(PaBranchName.getIssue("refs/heads/71.master", rep));

        // master, sprint and code-freeze names are lower-cased first
        assertTrue(PaBranchName.isMasterBranch("refs/heads/71.Master", rep));
        assertTrue(PaBranchName.isSprintBranch("refs/heads/71.sprint3", rep));
        assertTrue(PaBranchName.isCodeFreezeBranch("refs/heads/71C01", rep));
        // 71c01 is a code-freeze name and is refused as a master branch.
        assertFalse(PaBranchName.isMasterBranch("refs/heads/71c01", rep));

        // isValidRef accepts the short remote name origin/71c01 and refuses topic, which fits none
        // of the branch kinds.
        assertTrue(PaBranchName.isValidRef("origin/71c01", rep));
        assertFalse(PaBranchName.isValidRef("refs/heads/topic", rep));

        // getVersion gives the part before the dot for feature and sprint names, the whole name
        // for a code freeze, and null for any other name.
        assertEquals("71", PaBranchName.getVersion("refs/heads/71.PA-123", rep));
        assertEquals("71", PaBranchName.getVersion("refs/heads/71.sprint3", rep));
        assertEquals("71c01", PaBranchName.getVersion("refs/heads/71c01", rep));
        assertNull(PaBranchName.getVersion("refs/heads/topic", rep));
    }
}
