/*
 * Simple read-only holder for a sprint's id, name, state and board id.
 */
package com.sellarix.git.model.jira;

public class JiraSprint {
    
    private Integer id = null;
    private String name = null;
    private String state = null;
    private Integer boardId = null;
    
    /**
     * Leaves every field null. JiraIssue.getSprints fills instances through Jackson's
     * convertValue.
     */
    public JiraSprint() {
        super();
    };
    
    public JiraSprint(Integer id, String name, String state, Integer boardId) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.boardId = boardId;
    };
    
    public Integer getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getState() {
        return state;
    }
    
    public Integer getBoardId() {
        return boardId;
    }
    
}
