package com.sellarix.git;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Makes temporary repositories for the tests, the way a new user would.
 */
public final class TestRepos {

    private TestRepos() {
    }

    public static Git init(Path dir, String branch) throws Exception {
        return Git.init().setDirectory(dir.toFile()).setInitialBranch(branch).call();
    }

    /**
     * Writes the file in the work tree, stages it and commits it.
     */
    public static RevCommit commit(Git git, String file, String content, String message) throws Exception {
        Path path = git.getRepository().getWorkTree().toPath().resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        git.add().addFilepattern(file).call();
        return git.commit().setMessage(message).call();
    }
}
