package com.sellarix.git.model.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A branch as listed by Bitbucket Server's REST API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketBranch {

    /**
     * The full ref name, such as "refs/heads/master".
     */
    private String id;

    public String getId() {
        return id;
    }
}
