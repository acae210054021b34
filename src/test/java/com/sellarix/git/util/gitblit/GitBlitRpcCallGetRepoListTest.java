/*
 * Lists the GitBlit stub's repositories over RPC: one bare repository at the top and one in a
 * subfolder, each named by its path under the folder and listed with its branches. A server URL
 * with nothing behind it gives null.
 */
package com.sellarix.git.util.gitblit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sellarix.git.TestRepos;
import com.sellarix.git.model.server.GitServerRepository;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GitBlitStub;

class GitBlitRpcCallGetRepoListTest {

    @TempDir
    Path dir;

    @Test
    void listsTheRepositoriesWithTheirBranches() throws Exception {
        TestRepos.bare(dir.resolve("beta.git"), "master");
        TestRepos.bare(dir.resolve("group/alpha.git"), "71.master", "71.PA-1");

        // The stub is closed when the block ends, even when an assertion fails.
        try (GitBlitStub gitblit = GitBlitStub.startConfigured(dir)) {
            GitBlitRpcCallGetRepoList call = new GitBlitRpcCallGetRepoList();
            call.execute();
            List<GitServerRepository> repositories = call.getRpcResponse();

            // Names keep the .git suffix and the subfolder, sorted because the stub keys its
            // entries by URL in a TreeMap.
            assertEquals(List.of("beta.git", "group/alpha.git"),
                    repositories.stream().map(GitServerRepository::getDisplayName).collect(Collectors.toList()));
            assertEquals(GitServerRepository.ServerType.GITBLIT, repositories.get(1).getServerType());
            // The stub sends full ref names, and the call keeps branch names such as 71.PA-1.
            assertEquals(List.of("71.PA-1", "71.master"), repositories.get(1).getBranches());

            GitBlitRpcCallGetRepoList missing = new GitBlitRpcCallGetRepoList(GitBlitConfig.getGitblitUrl() + "missing/");
            missing.execute();
            // The stub answers 404 under this path, and the call gives null, not an empty list.
            assertNull(missing.getRpcResponse());
        }
    }
}
