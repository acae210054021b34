/*
 * Reads and updates issues of the Jira stub through JiraRestCall. It covers the status, sprints,
 * subtasks and parent of an issue and of its subtask. An unknown issue or wrong credentials give
 * nothing. An update is read back directly while JiraIssueCache keeps the copy it read first. A
 * server behind a context path is reached as well.
 */
package com.sellarix.git.util.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellarix.git.PaGitConfig;
import com.sellarix.git.WithJiraStub;
import com.sellarix.git.model.jira.JiraIssue;
import com.sellarix.git.model.jira.JiraIssueCache;
import com.sellarix.git.model.jira.JiraSprint;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stubs.JiraStub;

class JiraRestCallTest extends WithJiraStub {

    @Test
    void readsStatusSprintsSubtasksAndParent() {
        JiraIssue issue = new JiraRestCall().getIssue("PA-1");

        assertEquals("PA-1", issue.getKey());
        assertEquals("In Progress", issue.getStatusName());
        // Workflow states match in any case.
        assertTrue(issue.isInWflState(new String[] {"Open", "IN PROGRESS"}));
        assertFalse(issue.isInWflState(new String[] {"Resolved"}));
        assertEquals(List.of("Sprint 11", "Sprint 12"), issue.getSprints().stream().map(JiraSprint::getName).collect(Collectors.toList()));
        // Of the two sprints, the stub's data makes Sprint 12 the active one.
        assertEquals("Sprint 12", issue.getActiveSprintName());
        // Subtask keys also match in any case.
        assertTrue(issue.hasSubtask("pa-2"));
        assertNull(issue.getParentKey());

        JiraIssue subtask = new JiraRestCall().getIssue("PA-2");
        assertEquals("PA-1", subtask.getParentKey());
        assertFalse(subtask.hasSubtasks());
        assertNull(subtask.getActiveSprint());
    }

    @Test
    void unknownIssueAndWrongCredentialsGiveNothing() throws Exception {
        assertNull(new JiraRestCall().getIssue("PA-99"));
        // Wrong credentials give null instead of an exception, and a refused update gives false.
        assertNull(new JiraRestCall("pa-git", "wrong").getIssue("PA-1"));
        assertFalse(new JiraRestCall("pa-git", "wrong").updateIssue("PA-1", "{\"fields\": {\"summary\": \"x\"}}"));
    }

    @Test
    void anUpdateIsReadBackWhileTheCacheKeepsWhatItRead() throws Exception {
        JiraIssueCache cache = new JiraIssueCache();
        // The cache reads PA-3 before the update.
        JiraIssue cached = cache.getIssue("PA-3");

        assertTrue(new JiraRestCall().updateIssue("PA-3", "{\"fields\": {\"summary\": \"New export\"}}"));
        assertEquals("New export", new JiraRestCall().getIssue("PA-3").getFields(false).get("summary"));
        // The cache returns the object it read first and does not fetch again after the update.
        assertSame(cached, cache.getIssue("PA-3"));
        // So the cached copy still holds the summary from before the update.
        assertEquals("Old export", cached.getFields(false).get("summary"));
        assertNull(cache.getIssue("PA-99"));
    }

    @Test
    void aServerUnderAContextPathIsUpdated() throws Exception {
        // A second stub on its own port, with /jira ahead of the configured path. It loads its own
        // copy of the issue files, so this update never reaches the stub the other tests share.
        try (JiraStub underPath = new JiraStub(18084, "/jira" + PaGitConfig.getStringFromConfig("jira.path"),
                Paths.get("stubs/jira-issues"), "pa-git", "pa-git", "customfield_10004")) {
            // This constructor takes the base URL, context path included, then the credentials.
            JiraRestCall call = new JiraRestCall("http://localhost:18084/jira", "pa-git", "pa-git");
            assertTrue(call.updateIssue("PA-1", "{\"fields\": {\"summary\": \"Import orders\"}}"));
            // The update is read back through the same call object, so the context path works for
            // both GET and PUT.
            assertEquals("Import orders", call.getIssue("PA-1").getFields(false).get("summary"));
        }
    }
}
