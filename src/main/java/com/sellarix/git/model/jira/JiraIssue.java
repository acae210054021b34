package com.sellarix.git.model.jira;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellarix.git.PaGitConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssue {
    private final Logger logger = LoggerFactory.getLogger(JiraIssue.class);
	private Map<String, Object> issue = null;
	private ArrayList<JiraSprint> sprints = null;
		
	/**
	 * Creating JiraIssue from JSON request
	 */
	public JiraIssue(Map<String, Object> object) {
		this.issue = object;
	}
	
	/**
	 * If reading fails, the error is only logged and issue stays null. The accessors then return
	 * null, false or an empty collection.
	 */
	public JiraIssue(InputStream inputStream) {
	    try {
            issue = new ObjectMapper().readValue(inputStream, HashMap.class);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }
	
	public boolean isInWflState(String [] states) {

		if (issue != null && this.getStatusName() != null) {
			// Arrays.asList is backed by the caller's array, so replaceAll lowercases that array
			// in place. For example, {"Open","In Progress"} becomes {"open","in progress"} for the
			// caller too.
			List<String> statesLowerCase = Arrays.asList(states);
			
		    // use method reference (Java 8+)
            statesLowerCase.replaceAll(String::toLowerCase);
												
			// Both sides are lowercased, so the status match ignores case.
			return statesLowerCase.contains(this.getStatusName().toLowerCase());
		} else {
			return false;
		}
	}
	
	public boolean isForVersion(String version) {
	    return true;
	}
		
	/*
	 * Helper method giving access to whole issue object
	 */
	public Map<String, Object> getIssue () {
		return issue;
	}
	
	public Map<Object, Object> getFields () {	
		return getFields(true); 
	}
	
	/**
	 * True reads "versionedRepresentations" and false reads "fields". A missing key gives a new
	 * empty map, never null. Otherwise the issue's own map is returned, so edits to it change the
	 * issue.
	 */
	public Map<Object, Object> getFields (boolean versionedRep) {
		Map<Object, Object> fields = new LinkedHashMap<>();
		
		if ( versionedRep && issue != null && issue.containsKey("versionedRepresentations")) {
			fields = (Map<Object, Object>) (issue.get("versionedRepresentations"));			
		} else if ( !versionedRep && issue != null && issue.containsKey("fields")) {
			fields = (Map<Object, Object>) (issue.get("fields"));
		}
		
		return fields;
	}
	
	public String getKey() {
		
		if (issue != null) 
			return (String) issue.get("key");
		else
			return null;
	}
	
	public String getStatusName() {
		
		if (getFields().containsKey("status")) {			
			// In the versioned form each field maps version keys to values. The status name is
			// read under key "1".
			Map<Object, Object> status = (Map<Object, Object>) getFields().get("status");
			if (status != null) {
				return (String) ((Map<Object, Object>) status.get("1")).get("name");
			}
		}
		return null;
	}
	
	/**
	 * Returns a list with the sprints of this jira issue or an empty list.
	 */
	public List<JiraSprint> getSprints() {
	    ArrayList<JiraSprint> jiraSprints = new ArrayList<>();
	    // The sprint field id comes from jira.sprintfield. An empty setting falls back to
	    // customfield_10004.
	    String sprintField = PaGitConfig.getStringFromConfig("jira.sprintfield");
	    
        if (sprintField.isEmpty()) {
            sprintField="customfield_10004";
        }
        
	    // The first successful parse is cached in sprints and returned on later calls. When the
	    // field is absent nothing is cached, and each call checks again.
	    if (sprints == null && getFields().containsKey(sprintField)) {
	                
	        Map<Object, Object> sprintCustomFieldEntry = (Map<Object,Object>) getFields().get(sprintField);
	            	    
	        // An issue in no sprint holds no value under the version key.
	        if (sprintCustomFieldEntry != null && sprintCustomFieldEntry.get("2") != null) { 
	            
	            // Sprints are read under version key "2", unlike status and subtasks, which use
	            // "1".
	            ArrayList<Map<String, Object>> jsonSprints = (ArrayList<Map<String, Object>>) sprintCustomFieldEntry.get("2");
	            
	            for (Map<String, Object> jsonSprint : jsonSprints) {	                
	                JiraSprint newSprint = new ObjectMapper()
	                        .convertValue(jsonSprint, JiraSprint.class);
	                
	                if (newSprint != null) {
	                    jiraSprints.add(newSprint);
	                }
	            }
	            sprints = jiraSprints;
	        }
	    }
	    
	    return sprints != null ? sprints : jiraSprints;
	}
		
	/**
	 * 
	 * @return active sprint or null
	 */
	public JiraSprint getActiveSprint() {
	    for (JiraSprint jSprint : getSprints()) {
            // matches is a full regex match, so only the exact, case-sensitive state "active"
            // qualifies. The first such sprint wins.
            if (jSprint.getState().matches("active")) {
                return jSprint;
            }
        }
	      
        return null;	    
	}
	
	/**
	 * 
	 * @return name of active sprint (null if no active sprint)
	 */
	public String getActiveSprintName() {
	    JiraSprint jSprint = getActiveSprint();
	    
	    if (jSprint != null) {
	        return jSprint.getName();
	    }
	    
	    return null;
	}
	
	/**
	 * Provides a simple list of json subtasks for this jira issue.
	 * 
	 * @return a list of subtasks or an empty collection.
	 */
	public List<Map<String,Object>> getSubtasks() {
	    ArrayList<Map<String, Object>> jsonSubtasks = new ArrayList<>();

	    if (getFields().containsKey("subtasks")) {            
            Map<Object, Object> subtaskFieldEntry = (Map<Object,Object>) getFields().get("subtasks");
            if (subtaskFieldEntry != null) {
                // Subtasks are read under version key "1".
                jsonSubtasks = (ArrayList<Map<String, Object>>) subtaskFieldEntry.get("1");
            }
        }
	    
        return jsonSubtasks;
	}
	
	/**
	 * Checks if this jira issue has subtasks.
	 * 
	 * @return <code>true</code> if there are sub-tasks, <code>false</code> if not.
	 */
	public boolean hasSubtasks() {
	    return !getSubtasks().isEmpty();
	}
	
	/**
	 * Checks if this jira issue has a specific subtask.
	 * 
	 * @return <code>true</code> if the subtask exists, <code>false</code> if not.
	 */
	public boolean hasSubtask(String subTaskKey) {
	    for (Map<String, Object> jsonSubtask : getSubtasks()) {
            // Subtask keys are compared ignoring case.
            if (jsonSubtask.get("key").toString().equalsIgnoreCase(subTaskKey)) {
                return true;
            }
        }
	    
	    return false;
	}
	
	/**
	 * Provides the parent issue key or null.
	 */
	public String getParentKey() {
	    
	    // The parent is read from the plain "fields" map, not the versioned one, so the issue JSON
	    // must contain "fields" for a key to be found.
	    if (getFields(false).containsKey("parent")) {            
            Map<Object, Object> parentFieldEntry = (Map<Object,Object>) getFields(false).get("parent");
            if (parentFieldEntry != null) {                
                return parentFieldEntry.get("key").toString();
            }
        }
	    
	    return null;
	}
}
