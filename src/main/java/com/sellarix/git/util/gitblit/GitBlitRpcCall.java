package com.sellarix.git.util.gitblit;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class is an abstract class for several Rpc types to parse them into
 * objects.
 */
public abstract class GitBlitRpcCall<T> {

    public enum RpcRequestType {
        GET_PROTOCOL, LIST_REPOSITORIES, LIST_BRANCHES, LIST_SETTINGS, GET_USER, FORK_REPOSITORY
    }

    private final Logger logger = LoggerFactory.getLogger(GitBlitRpcCall.class);

    private final Integer timeout;
    private final String url;
    private RpcRequestType rpcRequestType;

    private T rpcResponse = null;

    public GitBlitRpcCall(RpcRequestType reqType, int timeout, String url) {
        this.timeout = timeout;
        this.rpcRequestType = reqType;
        this.url = url;

        // Only LIST_REPOSITORIES is accepted, so every constructor throws for any other type. A
        // null type also fails here, with NullPointerException from toString().
        if (reqType != RpcRequestType.LIST_REPOSITORIES) {
            throw new UnsupportedOperationException(String.format("RPC calls with type %s are not yet supported.",
                    reqType.toString()));
        }
    }

    public GitBlitRpcCall(RpcRequestType reqType, int timeout) {
        this(reqType, timeout, GitBlitConfig.getGitblitUrl());
    }


    public GitBlitRpcCall(RpcRequestType reqType) {
        this(reqType, GitBlitConfig.getDefaultTimeout());
    }

    public T getRpcResponse() {
        return this.rpcResponse;
    }

    /**
     * Executes the RPC call and sets the parsed response object.
     * The response will be null if something went wrong; e.g., the provided response code was not 200.
     */
    public void execute() {
        HttpURLConnection httpConnection = null;
        try {
            // The enum name is the request value, e.g. "?req=LIST_REPOSITORIES".
            String gitblitUrl = url + GitBlitConfig.getRpcPath() + "?req=" + rpcRequestType;

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Performing RPC call: %s", gitblitUrl));
            }

            httpConnection = (HttpURLConnection) new URL(gitblitUrl).openConnection();
            httpConnection.setRequestMethod("GET");
            // Only reading is bounded by the timeout; connecting uses the connection's own
            // default.
            httpConnection.setReadTimeout(this.timeout);

            // After a 404 or any other non-200 code, rpcResponse is not reset. It stays null
            // unless an earlier execute() succeeded.
            switch(httpConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    try (InputStream in = httpConnection.getInputStream()) {
                        this.rpcResponse = this.parseRpcResponse(in);
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("The response code of the RPC call was unexpected: %d",
                                httpConnection.getResponseCode()));
                    }
                    break;
                default:
                    if (logger.isErrorEnabled()) {
                        logger.error(String.format("The response code of the RPC call was unexpected: %d",
                                httpConnection.getResponseCode()));
                    }
                    break;
            }
        } catch (IOException e) {
            logger.error("A serious IOException occurred while performing an RPC call.");
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Parses the Json input stream into an object representing the information.
     * @param in The Json input stream.
     * @return The final object.
     * @throws IOException If the input stream is off.
     */
    protected abstract T parseRpcResponse(InputStream in) throws IOException;
}
