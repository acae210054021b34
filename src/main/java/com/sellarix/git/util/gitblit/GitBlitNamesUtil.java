package com.sellarix.git.util.gitblit;

/**
 * This class provides some utility methods for handling repository names and paths.
 */
public class GitBlitNamesUtil {

    /**
     * Private constructor because all functions are only static util functions.
     */
    private GitBlitNamesUtil() { }

    /**
     * Extracts the repository name from the Gitblit URL.
     * @param url The Gitblit URL.
     * @return The repository name.
     */
    public static String getRepositoryFromUrl(String url) {
        // A URL with neither marker yields null, and a null URL throws NullPointerException.
        String result = null;

        // "/summary/" is checked before "/r/". Everything after the marker is kept, including any
        // query string.
        if (url.contains("/summary/")) {
            result = url.substring(url.indexOf("/summary/") + "/summary/".length());
        } else if (url.contains("/r/")) {
            result = url.substring(url.indexOf("/r/") + "/r/".length());
        }

        if (result != null) {
            // Every "!" becomes "/", so "group!repo.git" ends up as "group/repo" after the suffix
            // below is removed.
            result = result.replaceAll("!", "/");
        }

        if (result != null) {
            if (result.endsWith(".git")) {
                result = result.substring(0, result.length() - ".git".length());
            }
        }

        return result;
    }

}
