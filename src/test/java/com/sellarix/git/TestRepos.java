/*
 * Builds throwaway git repositories through JGit for the tests: a work-tree repository with a
 * chosen first branch, and single-file commits made through the work tree and the index. It also
 * builds bare repositories whose branches all share one commit, which is written straight to the
 * object store without a work tree.
 */
package com.sellarix.git;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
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
        // Creating the parent directories lets callers pass nested paths such as src/pkg/app.py.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        git.add().addFilepattern(file).call();
        return git.commit().setMessage(message).call();
    }

    /**
     * Makes a bare repository whose branches all point at one commit.
     */
    public static void bare(Path dir, String... branches) throws Exception {
        // The repository and the inserter are both closed by try-with-resources once the refs are
        // set.
        try (Repository repository = Git.init().setBare(true).setDirectory(dir.toFile()).call().getRepository();
                ObjectInserter inserter = repository.newObjectInserter()) {
            CommitBuilder commit = new CommitBuilder();
            // An empty TreeFormatter gives the empty tree, so the commit carries no files.
            commit.setTreeId(inserter.insert(new TreeFormatter()));
            commit.setAuthor(new PersonIdent("Dev", "dev@example.com"));
            commit.setCommitter(commit.getAuthor());
            // The message starts with an issue key in the "KEY-n: text" form that the other test
            // commits use.
            commit.setMessage("PA-1: start");
            ObjectId id = inserter.insert(commit);
            // Flushing writes the inserted tree and commit to the repository before any ref is
            // made to point at them.
            inserter.flush();
            // Each named branch gets the same commit. Called with no names, it stores the commit
            // but no branch points at it.
            for (String branch : branches) {
                RefUpdate update = repository.updateRef("refs/heads/" + branch);
                update.setNewObjectId(id);
                update.update();
            }
        }
    }
}
