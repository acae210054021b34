package com.sellarix.git;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.JiraStub;

/**
 * Base of the test classes that talk to JIRA: runs the JIRA stand-in with the sample issues of
 * stubs/jira-issues on the configured port while the tests of the class run.
 */
public abstract class WithJiraStub {

    private static JiraStub jira;

    @BeforeAll
    protected static void startJira() throws Exception {
        jira = JiraStub.startConfigured(Paths.get("stubs/jira-issues"));
    }

    @AfterAll
    protected static void stopJira() {
        jira.close();
    }
}
