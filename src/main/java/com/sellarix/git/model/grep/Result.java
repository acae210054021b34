/*
 * Holds one grep hit: the matched text, its line number and the ResultContext that groups it with
 * nearby lines.
 */
package com.sellarix.git.model.grep;

import java.io.Serializable;

public class Result implements Serializable {
    private static final long serialVersionUID = -5138043583821190510L;
    private ResultContext context;
    private String hit;
    private int lineNo;

    /**
     * This constructor leaves the context null. ResultStorage dereferences getContext when adding
     * and filtering, so callers must set a context before storing.
     */
    public Result() {
    }

    public Result(ResultContext context, String hit, int line) {
        this.lineNo = line;
        this.hit = hit;
        this.context = context;
    }

    public String getHit() {
        return hit;
    }

    public void setHit(String hit) {
        this.hit = hit;
    }

    public ResultContext getContext() {
        return context;
    }

    public void setContext(ResultContext context) {
        this.context = context;
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }   
}
