/*
 * Groups the lines around grep hits for one branch, file and function. It collects the text line
 * by line so that several Result objects can share it.
 */
package com.sellarix.git.model.grep;

import java.io.Serializable;

public class ResultContext implements Serializable {
    private static final long serialVersionUID = 3034533304457791709L;
    private String file;
    /**
     * Null until set, because the constructor fills in only branch and file.
     */
    private String function;
    /**
     * Stays 0 until setFirstLineNo is called.
     */
    private int firstLineNo;
    private String branch;
    /**
     * Each appendContext adds the line plus "\n", so "a" then "b" reads back as "a\nb\n".
     */
    private StringBuilder context = new StringBuilder();

    public ResultContext(String branch, String file) {
        this.branch = branch;
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public int getFirstLineNo() {
        return firstLineNo;
    }

    public void setFirstLineNo(int firstLineNo) {
        this.firstLineNo = firstLineNo;
    }

    public String getContext() {
        return context.toString();
    }

    public void appendContext(String context) {
        this.context.append(context + "\n");
    }     

}
