/*
 * Converts a paged Bitbucket JSON repository list into GitServerRepository objects tagged as
 * Bitbucket, each holding the repository name and its project key. As with branches, a page that
 * is not the last makes this object advance its start entry, execute again and append the later
 * pages' results.
 */
package com.sellarix.git.util.bitbucket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponse;
import com.sellarix.git.model.server.BitbucketRepository;
import com.sellarix.git.model.server.BitbucketRestRepoListResponse;
import com.sellarix.git.model.server.GitServerRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketRestCallGetRepoList extends BitbucketRestCall<ArrayList<GitServerRepository>>{

	private final Logger logger = LoggerFactory.getLogger(BitbucketRestCallGetRepoList.class);
	
	@Override
	protected ArrayList<GitServerRepository> parseRestResponse(HttpResponse response) throws IOException{
		ArrayList<GitServerRepository> repoList = new ArrayList<GitServerRepository>();
		
		try (InputStream in = response.getContent()) {
			final ObjectMapper mapper = new ObjectMapper();
			final BitbucketRestRepoListResponse resp = mapper.readValue(in, BitbucketRestRepoListResponse.class);
			for(BitbucketRepository repo : resp.getValues()){
				GitServerRepository gitRepo = new GitServerRepository();
				gitRepo.setServerType(GitServerRepository.ServerType.BITBUCKET);
				gitRepo.setName(repo.getName());
				// A repository whose project is null throws here, which ends the loop through the
				// catch below.
				gitRepo.setProject(repo.getProject().getKey());
				logger.debug("Add Repository: {}", gitRepo.getName());
				repoList.add(gitRepo);
			}
			
			// fetch the next page and append its entries
			if (!resp.getIsLastPage()) {
				// The start entry is state on this object, so the nested execute() fetches from
				// the server-given offset.
				setStartEntry(resp.getNextPageStart());
				execute();
				repoList.addAll(getRestResponse());
			}
			
		} catch (NullPointerException e) {
			// The repositories gathered before the exception, possibly none, are still returned.
			logger.debug("NPE occured, due to empty http-response {}", e.getMessage());
		}
		
		return repoList;
	}
}
