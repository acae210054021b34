/*
 * Reads and updates JIRA issues over HTTP, using a server URL, a REST path from the config key
 * "jira.path" and a user and password fixed at construction. getIssue sends a GET through
 * HttpURLConnection with a hand-built Basic Authorization header and hands the response stream to
 * JiraIssue. It gives null on a non-200 code or an IOException. updateIssue sends a JSON PUT
 * through Apache HttpClient with preemptive Basic authentication and reports success only for a
 * 204 response. Both methods only read the final fields, so calls need no particular order.
 */
package com.sellarix.git.util.jira;

import com.sellarix.git.PaGitConfig;
import com.sellarix.git.model.jira.JiraIssue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Base64;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestCall {

    private final Logger logger = LoggerFactory.getLogger(JiraRestCall.class);

    /**
     * The request URL is url, path and the issue key joined with no separator added, so any slash
     * between them must already be part of the configured values.
     */
    private final String url;
    private final String user;
    private final String password;
    private final String path;

    public JiraRestCall(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.path = PaGitConfig.getStringFromConfig("jira.path");
    }

    public JiraRestCall(String user, String password) {
        this(PaGitConfig.getStringFromConfig("jira.server"), user, password);
    }


    /**
     * Takes the server, user and password all from config, while the two-argument constructor
     * takes only the server from config.
     */
    public JiraRestCall() {
        this(PaGitConfig.getStringFromConfig("jira.server"), PaGitConfig.getStringFromConfig("jira.user"), PaGitConfig.getStringFromConfig("jira.password"));
    }

    public JiraIssue getIssue(String key) {
        HttpURLConnection httpConnection = null;
        JiraIssue issue = null;
        // The key is concatenated as given, and the versionedRepresentations expansion is
        // requested in the query.
        String issueUrl =  url + path + key + "?expand=versionedRepresentations";
        try {
            if (logger.isDebugEnabled()){
                logger.debug(String.format("Performing a REST call to JIRA: %s", issueUrl));
            }

            httpConnection = (HttpURLConnection) new URL(issueUrl).openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setReadTimeout(5000);

            // The credentials go with the first request instead of waiting for a challenge;
            // getBytes uses the platform default charset.
            String userpassword = user + ":" + password;
            String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
            httpConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);

           // getResponseCode sends the request. Any code other than 200 leaves issue null after
           // logging, so callers must handle null.
           if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
               try (InputStream in = httpConnection.getInputStream()) {
                   issue = new JiraIssue(in);
               }
           } else {
               if (logger.isErrorEnabled()) {
                   logger.error(String.format("Unexpected response from JIRA: %d", httpConnection.getResponseCode()));
               }
           }
        } catch (IOException ex) {
            // Connection, timeout and stream IOExceptions end here and also make the method return
            // null.
            logger.error("A serious IOException occurred while performing an RPC call:", ex);
        } finally {
            // disconnect runs on every path, including after a caught exception.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return issue;
    }

    /**
     * Performs a REST put request to the JIRA intance and updates the specified issue
     * with the data defined in jsonData
     * @param key issue key
     * @param jsonData body to send
     * @return true if valid request was performed
     * @throws IOException If the request or closing the HTTP client fails
     */
    public Boolean updateIssue(String key, String jsonData) throws IOException {
        // trim affects only the host and port parsed here; issueUrl below is built from the
        // untrimmed url. A malformed URL makes URI.create throw IllegalArgumentException, which is
        // not caught.
        URI jiraUrl = URI.create(this.url.trim());
        String issueUrl =  this.url + this.path + key;
        // The scheme is always "http", whatever the configured URL says. Without a port in the
        // URL, getPort gives -1 and the scheme's default port is used.
        HttpHost host = new HttpHost(jiraUrl.getHost(), jiraUrl.getPort(),"http");

        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials are scoped to exactly the host name and port of the HttpHost built
        // above.
        credsProvider.setCredentials(
                new AuthScope(host.getHostName(), host.getPort()),
                new UsernamePasswordCredentials(this.user, this.password));
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

        StringEntity requestEntity = new StringEntity(jsonData, ContentType.APPLICATION_JSON);
        HttpPut httpPut = new HttpPut(issueUrl);
        httpPut.addHeader("accept", "application/json");
        httpPut.setEntity(requestEntity);

        // A BasicScheme cached for the host makes the client send credentials with the first PUT
        // rather than after a 401 challenge.
        AuthCache authCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(host, basicAuth);

        HttpClientContext clientContext = HttpClientContext.create();
        clientContext.setAuthCache(authCache);

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Executing request: %s%n", httpPut.getRequestLine()));
        }

        try (CloseableHttpResponse response = httpClient.execute(host, httpPut, clientContext)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Responsecode: %s%n", response.getStatusLine().getStatusCode()));
            }

            // Any status other than 204 is logged with its body. An IOException from reading that
            // body propagates to the caller.
            if (logger.isInfoEnabled() && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                logger.info(String.format("Bad Request! Response: %s%n" ,response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : ""));
            }

            // Only 204 counts as success, so a 200 with a body returns false.
            return (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT);
        } catch (ClientProtocolException e) {
            logger.error("ClientProtocolException in put request: ", e);
        } catch (NoHttpResponseException e) {
            logger.error("NoHttpResponseException in put request: ", e);
        } finally {
            // close can itself throw IOException, which the method declares.
            httpClient.close();
        }

        return false;
    }
}
