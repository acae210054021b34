/*
 * Collects branch ids from a paged Bitbucket JSON branch list parsed with Jackson; when a page is
 * not the last, this same call object advances its start entry, runs again and appends the later
 * pages' ids, so the list is built recursively.
 */
package com.sellarix.git.util.bitbucket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponse;
import com.sellarix.git.model.server.BitbucketBranch;
import com.sellarix.git.model.server.BitbucketRestBranchListResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketRestCallGetBranchList extends BitbucketRestCall<ArrayList<String>>{

	private final Logger logger = LoggerFactory.getLogger(BitbucketRestCallGetBranchList.class);
	
	@Override
	protected ArrayList<String> parseRestResponse(HttpResponse response) throws IOException{
		ArrayList<String> branchList = new ArrayList<String>();
		
		try (InputStream in = response.getContent()) {
			final ObjectMapper mapper = new ObjectMapper();
			final BitbucketRestBranchListResponse resp = mapper.readValue(in, BitbucketRestBranchListResponse.class);
			for(BitbucketBranch branch : resp.getValues()){
				logger.debug("Add Branch: {}", branch.getId());
				branchList.add(branch.getId());
			}
			
			// fetch the next page and append its entries
			if (!resp.getIsLastPage()) {
				// Repeats the request from the server-given offset, e.g. 25 after a first page of
				// 25 entries.
				setStartEntry(resp.getNextPageStart());
				execute();
				branchList.addAll(getRestResponse());
			}
			
		} catch (NullPointerException e) {
			// Ids gathered before the exception, possibly none, are still returned.
			logger.debug("NPE occured, due to empty http-response {}", e.getMessage());
		}
		
		return branchList;
	}
}
