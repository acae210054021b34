/*
 * Makes a round trip against a bare repository on disk. A remote branch is connected under a
 * remote name, and a tracking branch is updated after a later push. The master branches and the
 * branch of a commit are read. Finally the remote is removed together with its refs.
 */
package com.sellarix.git.util;

import static com.sellarix.git.TestRepos.commit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sellarix.git.PaGit;
import com.sellarix.git.TestRepos;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaRepositoryTest {

    @TempDir
    Path dir;

    @Test
    void connectsARemoteBranchAndUpdatesIt() throws Exception {
        // A file URI lets JGit push and fetch on disk with no network.
        String serverUrl = dir.resolve("server.git").toUri().toString();
        Git.init().setBare(true).setDirectory(dir.resolve("server.git").toFile()).call().close();
        Git dev = TestRepos.init(dir.resolve("dev"), "71.master");
        RevCommit pushed = commit(dev, "a", "1", "PA-1: one");
        dev.push().setRemote(serverUrl).add("71.master").call();

        Git local = TestRepos.init(dir.resolve("local"), "main");
        PaGit.init(local);
        // The branch is fetched under refs/remotes/srv/, and that ref name is returned.
        String ref = PaRepository.connectRemoteBranch(serverUrl, "71.master", "srv");
        assertEquals("refs/remotes/srv/71.master", ref);
        assertEquals(pushed, local.getRepository().resolve(ref));

        // a local branch tracking it is updated through its merge config
        local.branchCreate().setName("71.master").setStartPoint(ref).setUpstreamMode(SetupUpstreamMode.TRACK).call();
        // Both answers come from the tracking branch's config: the remote-tracking name is
        // remote/branch, and the server branch is the bare branch name.
        assertEquals("srv/71.master", PaRepository.getRemoteTrackingBranch("refs/heads/71.master"));
        assertEquals("71.master", PaRepository.getLocalServerBranch("refs/heads/71.master"));
        RevCommit next = commit(dev, "a", "2", "PA-1: two");
        dev.push().setRemote(serverUrl).add("71.master").call();
        // Only the remote-tracking ref is checked after the update, not the local branch.
        PaRepository.updateBranch("refs/heads/71.master");
        assertEquals(next, local.getRepository().resolve(ref));

        // The local main branch is not among the master branches.
        assertEquals(List.of("71.master"), PaRepository.getMasterBranches());
        assertEquals("71.master", PaRepository.getBranchOfCommit(local.getRepository().parseCommit(pushed)));

        // Both the remote's config and its remote-tracking refs must go: the assertions below
        // check that the ref no longer resolves and the remote name is gone.
        PaRepository.disconnectRemote("srv");
        assertNull(local.getRepository().resolve(ref));
        assertFalse(local.getRepository().getRemoteNames().contains("srv"));
    }
}
