/*
 * Checks how GitServerNameUtil names a repository from its URL: the path after /scm/ or /r/, a
 * summary path with "!" standing for "/", each without ".git". A URL of neither kind gives
 * "default".
 */
package com.sellarix.git.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GitServerNameUtilTest {

    @Test
    void namesBitbucketAndGitBlitUrls() {
        assertEquals("prj/core", GitServerNameUtil.getRepositoryFromUrl("http://host/scm/prj/core.git"));
        assertEquals("group/alpha", GitServerNameUtil.getRepositoryFromUrl("http://host/r/group/alpha.git"));
        assertEquals("group/alpha", GitServerNameUtil.getRepositoryFromUrl("http://host/summary/group!alpha.git"));
        assertEquals("default", GitServerNameUtil.getRepositoryFromUrl("file:///srv/git/core.git"));
    }
}
