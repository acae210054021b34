package com.sellarix.git.model.server;

/**
 * One page of the branches of a Bitbucket Server repository.
 */
public class BitbucketRestBranchListResponse extends BitbucketRestPagedResponse<BitbucketBranch> {
}
