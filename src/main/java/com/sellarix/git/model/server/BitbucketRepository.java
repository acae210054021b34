package com.sellarix.git.model.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A repository as listed by Bitbucket Server's REST API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketRepository {

    /**
     * The project a Bitbucket Server repository belongs to.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Project {

        private String key;

        public String getKey() {
            return key;
        }
    }

    private String name;

    private Project project;

    public String getName() {
        return name;
    }

    public Project getProject() {
        return project;
    }
}
