package com.sellarix.git.model.jira;

import com.sellarix.git.util.jira.JiraRestCall;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueCache {
    private final Logger logger = LoggerFactory.getLogger(JiraIssueCache.class);
	private HashMap <String, JiraIssue> issues = new HashMap<>(); 
	
	/**
	 * Get a jira issue, if not found in cache, do REST json call and save issue in cache 
	 */
	public JiraIssue getIssue (String key) {

		// Only non-null issues are stored, so a failed lookup makes a new REST call each time.
		// Keys are matched exactly, so keys that differ only in case are cached separately.
		if (issues.containsKey(key)) {
			if (logger.isInfoEnabled())
				logger.info("Issue {} found in cache.", key);
			return issues.get(key);
		
		} else  {
			if (logger.isInfoEnabled())
				logger.info("Issue {} not found in cache: Going to make a new REST call", key);
			
			JiraRestCall call = new JiraRestCall ();		
			JiraIssue issue = call.getIssue(key);

			if (issue != null) {
				issues.put(key, issue);
			}

			return issue;
		}

	}

}
