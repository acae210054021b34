package com.sellarix.oauth.util;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes commands against an Atlassian application, each request signed with OAuth 1.0a.
 */
public class OAuthClient {

    private final Logger logger = LoggerFactory.getLogger(OAuthClient.class);

    private final AtlassianOAuthClient atlassianOAuthClient;

    private HttpResponse response = null;

    public OAuthClient(AtlassianOAuthClient atlassianOAuthClient) {
        this.atlassianOAuthClient = atlassianOAuthClient;
    }

    /**
     * Executes the command. For {@link Command#REQUEST} the first argument is the URL to GET.
     * The response is kept for {@link #getResponse()}; a failed request leaves it null.
     *
     * @param command the command to execute
     * @param arguments the arguments of the command
     */
    public void execute(Command command, List<String> arguments) {
        response = null;
        if (command != Command.REQUEST) {
            return;
        }
        try {
            response = new NetHttpTransport()
                    .createRequestFactory(atlassianOAuthClient.getParameters())
                    .buildGetRequest(new GenericUrl(arguments.get(0)))
                    .execute();
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            logger.error("The OAuth request to {} failed: {}", arguments.get(0), e.getMessage());
        }
    }

    /**
     * @return the response of the last request, or null if it failed
     */
    public HttpResponse getResponse() {
        return response;
    }
}
