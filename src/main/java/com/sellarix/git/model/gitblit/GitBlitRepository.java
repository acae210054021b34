package com.sellarix.git.model.gitblit;

import com.sellarix.git.util.PaBranchName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jgit.lib.Constants;

/**
 * Represents a GitBlit REST API repository entry.
 */
public class GitBlitRepository {	
	protected String name;
	protected String description;
	/**
	 * Starts as an empty list so that addRef works on an entry with no refs set. setAvailableRefs
	 * replaces it with the caller's own list, and addRef then appends to that list.
	 */
	protected List<String> availableRefs = new ArrayList<>();

	/**
	 * Constructor for GitBlitRepository from JSON mapper.
	 * 
	 */
	public GitBlitRepository() {}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAvailableRefs(List<String> availableRefs) {
		this.availableRefs = availableRefs;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public List<String> getAvailableRefs() {
		return this.availableRefs;
	}
		
	/**
	 * Add the reference name to the list of available refs for this repository.
	 * 
	 * @param refName Long name of the Git reference 
	 */
	public void addRef(String refName) {
		this.availableRefs.add(refName);
	}
	
	/**
	 * Extract the available branch names from the list of available refs and return the list.
	 * 
	 * @return List of branch names or an empty list.
	 */
	public List<String> getBranches() {
		List<String> branchList = new ArrayList<>();
		
		for (String refName : this.availableRefs) {
			// Only refs under Constants.R_HEADS count as branches, so tags and other refs are
			// skipped. The short name comes from PaBranchName.getBranchName.
			if (refName.startsWith(Constants.R_HEADS)) {
				branchList.add(PaBranchName.getBranchName(refName));
			}
		}
		
		return branchList;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof GitBlitRepository)) {
			return false;
		}
		
		GitBlitRepository otherRepo = (GitBlitRepository)obj;
		
		// Equality uses the name only, matching hashCode, so entries with the same name but
		// different refs or descriptions are equal.
		return otherRepo.getName().equals(this.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.getName());
	}
}
