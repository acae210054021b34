/*
 * Checks that ResultStorage finds stored results by file across branches, or by file and branch,
 * in the order they were added, and lists each file once.
 */
package com.sellarix.git.model.grep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResultStorageTest {

    private static Result result(String branch, String file, String function, int line) {
        ResultContext context = new ResultContext(branch, file);
        context.setFunction(function);
        return new Result(context, "hit", line);
    }

    @Test
    void resultsAreFoundByFileAndBranch() {
        ResultStorage storage = new ResultStorage();
        Result a1 = result("71.master", "a.py", "def f():", 1);
        Result a2 = result("71.master", "a.py", "def f():", 2);
        Result b = result("71.master", "b.py", "def g():", 3);
        Result a3 = result("72.master", "a.py", "def f():", 4);
        for (Result r : List.of(a1, a2, b, a3)) {
            storage.addResult(r);
        }

        // a.py gives a1, a2 and a3 from both branches in insertion order; naming the branch
        // 72.master narrows this to a3.
        assertEquals(List.of(a1, a2, a3), storage.getResults("a.py"));
        assertEquals(List.of(a3), storage.getResults("a.py", "72.master"));
        assertEquals(Set.of("a.py", "b.py"), Set.copyOf(storage.getFiles()));
        // The size check shows that getFiles holds no duplicates, which the set comparison alone
        // would hide.
        assertEquals(2, storage.getFiles().size());
    }
}
