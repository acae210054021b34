package com.sellarix.oauth.util;

/**
 * The commands an {@link OAuthClient} executes.
 */
public enum Command {
    /**
     * A signed GET request to the URL given as first argument.
     */
    REQUEST
}
