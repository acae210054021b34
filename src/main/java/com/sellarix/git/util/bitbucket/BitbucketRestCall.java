/*
 * Sends one paged request to a Bitbucket REST endpoint through an OAuth client and keeps the
 * parsed result. The constructor reads the server and path settings from configuration. Callers
 * set subUrl, optionally set startEntry, call execute, then read getRestResponse. Subclasses turn
 * the HTTP response into T in parseRestResponse.
 */
package com.sellarix.git.util.bitbucket;

import com.google.api.client.http.HttpResponse;
import com.sellarix.git.PaGitConfig;
import com.sellarix.oauth.util.AtlassianOAuthClient;
import com.sellarix.oauth.util.Command;
import com.sellarix.oauth.util.OAuthClient;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BitbucketRestCall<T> {

	private final Logger logger = LoggerFactory
			.getLogger(BitbucketRestCall.class);

	private final String baseUrl;
	private final String path;

	private final AtlassianOAuthClient atlassianOAuthClient;
	private final OAuthClient client;

	private static final Integer PAGE_SIZE = 100;

	/**
	 * Null until a parse succeeds; a failed parse keeps the earlier value.
	 */
	private T restResponse;
	/**
	 * Must be set before execute, or StringBuilder appends the text null.
	 */
	private String subUrl;
	/**
	 * Offset of the first entry of the page; pages hold PAGE_SIZE entries, so the next page starts
	 * at startEntry + 100.
	 */
	private Integer startEntry = 0;

	public T getRestResponse() {
		return restResponse;
	}

	public String getSubUrl() {
		return subUrl;
	}

	public void setSubUrl(String subUrl) {
		this.subUrl = subUrl;
	}

	public Integer getStartEntry() {
		return startEntry;
	}

	public void setStartEntry(Integer startEntry) {
		this.startEntry = startEntry;
	}

	public BitbucketRestCall() {

		baseUrl = PaGitConfig.getStringFromConfig("bitbucket.server");
		path = PaGitConfig.getStringFromConfig("bitbucket.path");
		
		atlassianOAuthClient = new AtlassianOAuthClient(
				AtlassianOAuthClient.ApplicationType.bitbucket);

		client = new OAuthClient(atlassianOAuthClient);
	}

	public void execute() {

		String requestUrl = buildUrl();
		ArrayList<String> parameter = new ArrayList<String>();
		parameter.add(requestUrl);

		// call RestServer
		client.execute(Command.REQUEST, parameter);

		// Parse Response
		HttpResponse response = client.getResponse();

		try {
			restResponse = parseRestResponse(response);

		} catch (IOException e) {
			// A parse failure is logged only at debug level and not rethrown.
			logger.debug(e.getMessage());
		}
	}

	/**
	 * With subUrl "/projects" and startEntry 0, the result is baseUrl + path +
	 * "/projects?limit=100&start=0"; nothing is URL-encoded.
	 */
	private String buildUrl() {
		StringBuilder sb = new StringBuilder(baseUrl);

		sb.append(path);
		sb.append(subUrl);
		sb.append("?limit=");
		sb.append(PAGE_SIZE);
		sb.append("&start=");
		sb.append(startEntry);

		return sb.toString();
	}

	protected abstract T parseRestResponse(HttpResponse response)
			throws IOException;
}
