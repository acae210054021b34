package com.sellarix.git.model.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a Bitbucket Server REST list, as in
 * <code>{"values":[...],"isLastPage":false,"nextPageStart":100}</code>. Unknown fields are ignored.
 *
 * @param <T> type of the listed entries
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketRestPagedResponse<T> {

    private List<T> values = new ArrayList<>();

    private boolean isLastPage = true;

    /**
     * Start of the next page; the server leaves it out on the last page.
     */
    private Integer nextPageStart = null;

    public List<T> getValues() {
        return values;
    }

    public boolean getIsLastPage() {
        return isLastPage;
    }

    public Integer getNextPageStart() {
        return nextPageStart;
    }
}
