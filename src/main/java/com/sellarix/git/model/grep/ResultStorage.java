/*
 * Keeps grep results in insertion order and passes each one's context to ResultContextStorage. The
 * filtered lookups scan the whole list.
 */
package com.sellarix.git.model.grep;

import java.util.ArrayList;
import java.util.List;

public class ResultStorage {

    private ArrayList<Result> results = new ArrayList<>();
    private ResultContextStorage resultContexts = new ResultContextStorage();

    /**
     * The result's context must not be null, because a new result's context is dereferenced during
     * registration.
     */
    public void addResult(Result result) {
        results.add(result);
        resultContexts.addContext(result, result.getContext());
    }

    public List<Result> getResults() {
        // Returns the internal list itself, so callers' changes affect this storage.
        return results;
    }

    public List<Result> getResults(String file) {
        ArrayList<Result> filteredResults = new ArrayList<>();

        for (Result result : results) {
            // Dereferences the context's file, so a context with a null file throws here.
            if (result.getContext().getFile().equals(file)) {
                filteredResults.add(result);
            }
        }

        return filteredResults;
    }

    /**
     * Restricts results to branch and file.
     */
    public List<Result> getResults(String file, String branch) {
        ArrayList<Result> filteredResults = new ArrayList<>();

        for (Result result : results) {
            if (result.getContext().getFile().equals(file) && result.getContext().getBranch().equals(branch)) {
                filteredResults.add(result);
            }
        }

        return filteredResults;
    }

    /**
     * Gets the file names from the registered contexts rather than from the results list.
     */
    public List<String> getFiles() {
        return resultContexts.getFiles();
    }

}
