/*
 * Package-private helper for ResultStorage. It keeps the ResultContext objects it has stored and
 * records which context each added Result was given. It also lists their file names.
 */
package com.sellarix.git.model.grep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ResultContextStorage {

    private class ContextKey {

        String branch;
        String file;
        String function;

        ContextKey(String branch, String file, String function) {
            this.branch = branch;
            this.file = file;
            this.function = function;
        }
    }

    private HashMap<ContextKey, ResultContext> contexts = new HashMap<>();
    /**
     * Maps each added Result to the context it ended up with.
     */
    private HashMap<Result, ResultContext> contextsByResult = new HashMap<>();
    
    public ResultContext getContext (Result result) {
        
        // Returns null for a result that was never added.
        if(contextsByResult.containsKey(result)) 
            return contextsByResult.get(result);
        else            
            return null;
    }

    /**
     * Collects each distinct file name once. The order follows HashMap iteration, and the contains
     * check on the list rescans it for every entry.
     */
    public List<String> getFiles() {
        ArrayList<String> files = new ArrayList<>();

        for (Map.Entry<ContextKey, ResultContext> e : contexts.entrySet()) {
            if (!files.contains(e.getValue().getFile())) {
                files.add(e.getValue().getFile());
            }
        }
        return files;
    }

    public List<String> getFiles(String branch) {
        ArrayList<String> files = new ArrayList<>();

        for (Map.Entry<ContextKey, ResultContext> e : contexts.entrySet()) {
            // Calling branch.equals means a null branch argument throws.
            if (!files.contains(e.getValue().getFile()) && branch.equals(e.getValue().getBranch())) {
                files.add(e.getValue().getFile());
            }
        }
        return files;
    }

    public void addContext(Result result, ResultContext context) {        
        
        // A result that was already added is ignored, so it keeps the context it got the first
        // time.
        if(contextsByResult.containsKey(result)) {
            return;
        }
        
        ContextKey key = new ContextKey(context.getBranch(), context.getFile(), context.getFunction());
        
        if (!contexts.containsKey(key)) {
            contexts.put(key, context);
        } else {
            // When a context is already stored under the key, the result is pointed at that stored
            // object instead of the one passed in.
            result.setContext(contexts.get(key));   
        }
        
        // Records the stored context for the key, whichever object that turned out to be.
        contextsByResult.put(result, contexts.get(key));
    }
}
