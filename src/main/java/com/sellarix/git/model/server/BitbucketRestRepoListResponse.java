package com.sellarix.git.model.server;

/**
 * One page of the repositories of a Bitbucket Server.
 */
public class BitbucketRestRepoListResponse extends BitbucketRestPagedResponse<BitbucketRepository> {
}
