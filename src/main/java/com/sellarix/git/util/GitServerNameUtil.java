package com.sellarix.git.util;

import com.sellarix.git.util.bitbucket.BitbucketNamesUtil;
import com.sellarix.git.util.gitblit.GitBlitNamesUtil;

/**
 * Util to get specific data about used Git (server).
 */
public class GitServerNameUtil {

	/**
	 * Default constructor. No public instantiation needed.
	 */
	private GitServerNameUtil() {
	}

	/**
	 * Returns the associated repository of given URL. Will return "default" as repository name
	 * if no specific repository could be extracted.
	 * 
	 * @param url
	 *            Repository URL.
	 * @return Repository name.
	 */
	public static String getRepositoryFromUrl(String url) {
		// A null url throws NullPointerException. Only URLs containing "/scm/" are handed to the
		// Bitbucket util.
		String result = null;

		// check if URL contains a pattern which is only supported by specific
		// Git server
		if (url.contains("/scm/")) {
			// request information according server from util
			result = BitbucketNamesUtil.getRepositoryFromUrl(url);
		} else {
			result = GitBlitNamesUtil.getRepositoryFromUrl(url);
		}

		// check if everything failed & set default name
		if (result == null) {
			// Also used when the Bitbucket util returns null.
			result = "default";
		}

		return result;
	}

}
