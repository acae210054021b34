package com.sellarix.git.util.gitblit;

import com.sellarix.git.PaGitConfig;

/**
 * This class handles the configuration hand-over between PA-Git and GitBlit.
 *
 */
public class GitBlitConfig {


    /**
     * This is appended directly after the server URL, so "gitblit.server" must end with a slash
     * for the request to reach ".../rpc/?req=...".
     */
    private static final String GITBLIT_RPC_PATH = "rpc/";

    /**
     * The default timeout for Rpc-call: 3 seconds.
     */
    private static final int GITBLIT_DEFAULT_TIMEOUT = 3000;

    /**
     * Private constructor because all functions are static.
     */
    private GitBlitConfig() { }

    public static String getGitblitUrl() {
        return PaGitConfig.getStringFromConfig("gitblit.server");
    }

    public static String getRpcPath() {
        return GITBLIT_RPC_PATH;
    }

    public static int getDefaultTimeout() { return GITBLIT_DEFAULT_TIMEOUT; }

}
