/*
 * Checks commit message parsing on commits built from raw commit text. An issue key counts only
 * when it opens the message in upper case. A cherry-pick message made for one issue parses back to
 * the id of its source commit.
 */
package com.sellarix.git.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

class PaCommitMsgTest {

    private static final String ID = "0123456789abcdef0123456789abcdef01234567";

    /**
     * RevCommit.parse needs no repository, so a commit is made from raw text: a fixed tree line,
     * author and committer at time 0, a blank line, then the message.
     */
    private static RevCommit commitWith(String message) {
        return RevCommit.parse(("tree 4b825dc642cb6eb9a060e54bf8d69288fbee4904\n"
                + "author A <a@example.com> 0 +0000\ncommitter A <a@example.com> 0 +0000\n\n" + message)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void issueKeyMustStartTheMessage() {
        assertEquals("PA-12", PaCommitMsg.getIssueKeyFromCommitMsg(commitWith("PA-12: fix\n\nmore")));
        assertTrue(PaCommitMsg.isCommitMsgWithIssueKey(commitWith("PA-12: fix")));
        // A key that comes later in the message gives null, not the key.
        assertNull(PaCommitMsg.getIssueKeyFromCommitMsg(commitWith("fix PA-12")));
        assertFalse(PaCommitMsg.isCommitMsgWithIssueKey(commitWith("pa-12: lower case")));
    }

    @Test
    void cherryPickMessageIsMadeOnceAndParsedBack() {
        String msg = PaCommitMsg.getCherryPickMsg("PA-2", "PA-1: original", ID);

        assertTrue(msg.startsWith("PA-2:\n(cherry picked from commit " + ID + ")"));
        assertTrue(msg.endsWith("PA-1: original"));
        assertEquals(ID, PaCommitMsg.getIdFromCherryPickMsg(msg));
        // The issue key given here matches in any case, unlike the upper-case key that
        // getIssueKeyFromCommitMsg needs at the start.
        assertTrue(PaCommitMsg.isCherryPickMsg("pa-2", msg));
        assertFalse(PaCommitMsg.isCherryPickMsg("PA-1", msg));
        // A message that is already a cherry-pick message for PA-2 comes back unchanged and the
        // new id is ignored, so picking again adds no second header.
        assertEquals(msg, PaCommitMsg.getCherryPickMsg("PA-2", msg, "fedcba"));
    }
}
