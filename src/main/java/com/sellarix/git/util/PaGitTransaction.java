package com.sellarix.git.util;

import com.sellarix.git.PaGit;
import com.sellarix.git.exceptions.PaGitTransException;

import java.io.IOException;

import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Remembers the commit a ref points at when the transaction starts, so that the checked-out
 * branch can be hard-reset back to it.
 */
public class PaGitTransaction {

    private final String ref;

    private final ObjectId startCommit;

    /**
     * @param ref the ref whose current commit is remembered
     * @throws PaGitTransException if the ref does not resolve to a commit
     * @throws IOException if the repository cannot be read
     */
    public PaGitTransaction(String ref) throws PaGitTransException, IOException {
        this.ref = ref;
        this.startCommit = PaGit.getInstance().getGit().getRepository().resolve(ref);
        if (startCommit == null) {
            throw new PaGitTransException("The transaction can not start, because the ref " + ref + " could not be resolved.");
        }
    }

    /**
     * Hard-resets the checked-out branch, its index and its working tree to the remembered commit.
     *
     * @throws GitAPIException if the reset fails
     */
    public void rollback() throws GitAPIException {
        try {
            PaGit.getInstance().getGit().reset().setMode(ResetCommand.ResetType.HARD).setRef(startCommit.name()).call();
        } catch (GitAPIException e) {
            throw new PaGitTransException("The rollback of " + ref + " to " + startCommit.name() + " failed: " + e.getMessage());
        }
    }
}
