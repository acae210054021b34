package com.sellarix.git.util.bitbucket;

/**
 * This class provides some utility methods for handling Bitbucket Server repository names.
 */
public class BitbucketNamesUtil {

	/**
	 * Private constructor because all functions are only static util functions.
	 */
	private BitbucketNamesUtil() { }

	/**
	 * Extracts the repository name from a Bitbucket Server clone URL. For example,
	 * "http://host/scm/prj/core.git" gives "prj/core".
	 *
	 * @param url The Bitbucket Server URL.
	 * @return The repository name, or null if the URL contains no "/scm/".
	 */
	public static String getRepositoryFromUrl(String url) {
		if (!url.contains("/scm/")) {
			return null;
		}
		String result = url.substring(url.indexOf("/scm/") + "/scm/".length());
		if (result.endsWith(".git")) {
			result = result.substring(0, result.length() - ".git".length());
		}
		return result;
	}

}
