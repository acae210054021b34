/*
 * Tests the two grep back ends, GitCliGrep, which runs the git command line, and JgitGrep, against
 * one repository built once for the class. Results are checked for file, line number, hit line,
 * enclosing function and context. The tests also check the paths each search scope covers. Branch
 * work adds a large file so that git writes more than its pipe holds, which checks that a limited
 * GitCliGrep search still lets the git process end.
 */
package com.sellarix.git.grep;

import static com.sellarix.git.TestRepos.commit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellarix.git.TestRepos;
import com.sellarix.git.exceptions.PaGitGrepException;
import com.sellarix.git.model.grep.Result;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrepTest {

    @TempDir
    static Path dir;

    private static Repository repository;

    @BeforeAll
    static void setUp() throws Exception {
        Git git = TestRepos.init(dir, "71.master");
        git.add().addFilepattern(".").call();
        commit(git, "src/pkg/app.py", "import os\n\n\ndef connect():\n    url = \"http://jira.local\"\n    return url\n\n\n"
                + "def other():\n    return 1\n\n\ndef close_jira(conn):\n    conn.close()\n    return None\n", "PA-1: app");
        commit(git, "src/pkg/notes.txt", "jira notes\n", "PA-1: notes");
        // Upper-case JIRA under pdi/ is expected to be found, so both back ends match without
        // regard to case. tools/tool.py is found only by the ALL scope.
        commit(git, "pdi/data.py", "JIRA = 1\n", "PA-1: pdi");
        commit(git, "tools/tool.py", "def tool():\n    return \"jira\"\n", "PA-1: tool");
        // work branches off 71.master, so the large file on work is never seen by searches on
        // 71.master.
        git.checkout().setCreateBranch(true).setName("work").call();
        // more output than the pipe from git holds
        commit(git, "src/work.py", "x = 'jira'\n".repeat(20000), "PA-1: many");
        repository = git.getRepository();
    }

    /**
     * The file filter is passed on as given. The scope tests expect an empty or null filter to
     * match every file type.
     */
    private static GrepConfig config(GrepConfig.SearchScope scope, String fileFilter) {
        GrepConfig config = new GrepConfig();
        config.setBranch("71.master");
        config.setSearchScope(scope);
        config.setFileFilter(fileFilter);
        return config;
    }

    private static GitCliGrep cliGrep(GrepConfig config) {
        GitCliGrep grep = new GitCliGrep(repository, "jira", config);
        // These tests run the git command named here, so git must be installed where they run.
        grep.setGitCLI("git");
        return grep;
    }

    private static Set<String> files(GitGrep grep) throws Exception {
        return grep.getResults().stream().map(r -> r.getContext().getFile()).collect(Collectors.toSet());
    }

    @Test
    void cliGrepParsesHeadingsHunksAndFunctionLines() throws Exception {
        // "**.py" under SRC matches only app.py, which yields its two hits.
        List<Result> results = cliGrep(config(GrepConfig.SearchScope.SRC, "**.py")).getResults();

        assertEquals(2, results.size());
        Result first = results.get(0);
        assertEquals("71.master", first.getContext().getBranch());
        assertEquals("src/pkg/app.py", first.getContext().getFile());
        assertEquals(5, first.getLineNo());
        assertEquals("    url = \"http://jira.local\"", first.getHit());
        assertEquals("def connect():", first.getContext().getFunction());
        // after "--" a new hunk starts whose function line is itself the hit
        assertEquals(13, results.get(1).getLineNo());
        assertEquals("def close_jira(conn):", results.get(1).getContext().getFunction());
        // The context of the second hit runs from its function line to the end of the file.
        assertEquals("def close_jira(conn):\n    conn.close()\n    return None\n", results.get(1).getContext().getContext());

        GrepConfig limited = config(GrepConfig.SearchScope.SRC, "**.py");
        // A limit of 1 keeps only the first of the two hits.
        limited.setLimit(1);
        assertEquals(1, cliGrep(limited).getResults().size());

        // the term reaches git as it is, backslash included
        GitCliGrep escaped = new GitCliGrep(repository, "jira\\.local", config(GrepConfig.SearchScope.SRC, "**.py"));
        escaped.setGitCLI("git");
        assertEquals(List.of(5), escaped.getResults().stream().map(Result::getLineNo).collect(Collectors.toList()));
    }

    @Test
    void cliGrepEndsGitWhenItStopsAtTheLimit() throws Exception {
        GrepConfig work = config(GrepConfig.SearchScope.SRC, "**.py");
        work.setBranch("work");
        work.setLimit(1);
        assertEquals(1, cliGrep(work).getResults().size());
        // Every child process of the test JVM must exit within 10 seconds; a git process still
        // blocked on a full pipe would make this time out.
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            child.onExit().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void cliGrepReturnsRawLines() throws Exception {
        GitCliGrep grep = cliGrep(config(GrepConfig.SearchScope.SRC, "**.py"));
        // retriveResultLines gives git's raw output: a branch:file heading, "--" between hunks,
        // and lines prefixed with their number. getResults on the same object still yields the two
        // hits.
        List<String> lines = grep.retriveResultLines();
        assertEquals("71.master:src/pkg/app.py", lines.get(0));
        assertTrue(lines.contains("--"));
        assertTrue(lines.contains("13:def close_jira(conn):"));
        assertEquals(2, grep.getResults().size());
    }

    @Test
    void cliGrepSearchesThePathsOfEachScope() throws Exception {
        // SRC covers src/ for any file type, PDI covers pdi/, SRC_PDI covers both, and ALL adds
        // tools/.
        assertEquals(Set.of("src/pkg/app.py", "src/pkg/notes.txt"), files(cliGrep(config(GrepConfig.SearchScope.SRC, ""))));
        assertEquals(Set.of("pdi/data.py"), files(cliGrep(config(GrepConfig.SearchScope.PDI, null))));
        assertEquals(Set.of("src/pkg/app.py", "pdi/data.py"), files(cliGrep(config(GrepConfig.SearchScope.SRC_PDI, "**.py"))));
        assertEquals(Set.of("src/pkg/app.py", "src/pkg/notes.txt", "pdi/data.py", "tools/tool.py"),
                files(cliGrep(config(GrepConfig.SearchScope.ALL, ""))));
    }

    @Test
    void jgitGrepFiltersByScopeAndGlobAndRefusesAll() throws Exception {
        // JgitGrep finds the same line numbers as the command-line search for SRC with "**.py".
        List<Result> results = new JgitGrep(repository, "jira", config(GrepConfig.SearchScope.SRC, "**.py")).getResults();
        assertEquals(List.of(5, 13), results.stream().map(Result::getLineNo).collect(Collectors.toList()));
        assertEquals("src/pkg/app.py", results.get(0).getContext().getFile());

        assertEquals(Set.of("src/pkg/app.py", "src/pkg/notes.txt", "pdi/data.py"),
                files(new JgitGrep(repository, "jira", config(GrepConfig.SearchScope.SRC_PDI, ""))));
        // JgitGrep throws for the ALL scope and for a branch that does not exist, rather than
        // returning no results.
        assertThrows(PaGitGrepException.class,
                () -> new JgitGrep(repository, "jira", config(GrepConfig.SearchScope.ALL, "")).getResults());
        GrepConfig missing = config(GrepConfig.SearchScope.SRC, "");
        missing.setBranch("72.master");
        assertThrows(PaGitGrepException.class, () -> new JgitGrep(repository, "jira", missing).getResults());
    }
}
