/*
 * Reads JSON settings into one static map that every accessor shares, filling it lazily from
 * config.json on the first lookup or on a call to loadFileConfig. loadFileConfig then merges
 * another file over that map, so later files override earlier top-level keys. The typed getters
 * resolve dotted keys by walking nested maps and return null, or an empty list, when a key is
 * absent or holds another type.
 */
package com.sellarix.git;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaGitConfig {
	private static final Logger logger = LoggerFactory.getLogger(PaGitConfig.class);

	private static final String CONFIG_FILE = "config.json";

	/**
	 * Stays null until init runs, and every public method checks it first, so no setup call is
	 * needed.
	 */
	private static Map<String, Object> config = null;

	private PaGitConfig() {
		//Just to hide the constructor.
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Object> loadConfig(String configFilePath) {
		if (logger.isInfoEnabled()) {
			logger.info(String.format("Loading config file: %s.",
					configFilePath));
		}

		// Try the file system first, then the class path, each with and without the "resources/" prefix
		Map<String, Object> config = new HashMap<>();
		try (FileReader fr = new FileReader(configFilePath)) {
				config = new ObjectMapper().readValue(fr, HashMap.class);
				return config;
		} catch (IOException e) {
			try (FileReader fr = new FileReader("resources/" + configFilePath)) {
				config = new ObjectMapper().readValue(fr, HashMap.class);
				return config;
			} catch (IOException e1) {
				try {
					InputStream configInputStream = PaGitConfig.class.getClassLoader()
							.getResourceAsStream(configFilePath);
					config = new ObjectMapper().readValue(configInputStream, HashMap.class);
					return config;
				} catch (IOException | IllegalArgumentException e2) {
					// getResourceAsStream gives null for a missing resource, which the mapper refuses
					try {
						InputStream configInputStream = PaGitConfig.class.getClassLoader()
								.getResourceAsStream("resources/" + configFilePath);
						config = new ObjectMapper().readValue(configInputStream, HashMap.class);
						return config;
					} catch (IOException | IllegalArgumentException e3) {
						if (logger.isErrorEnabled()) {
							logger.error("Could not load config file {}",
									configFilePath, e3);
						}
					}
				}
			}
		}
		return config;
	}

	private static void init() {
		config = loadConfig(CONFIG_FILE);
	}

	/**
	 * Loads the default file first so the new entries layer on top of it.
	 */
	public static void loadFileConfig(String configFilePath) {
		if (config == null)
			init();
		Map<String, Object> newConfig = loadConfig(configFilePath);
		// putAll replaces top-level values outright, so a nested section in the new file replaces
		// the whole section.
		config.putAll(newConfig);
	}

	@SuppressWarnings("unchecked")
	private static Object getObject(Map<String, Object> config, String key) {
		if (config == null)
			return null;
		if (!key.contains(".")) {
			if (config.containsKey(key)) {
				return config.get(key);
			} else {
				return null;
			}
		}
		// For "git.remote.url", currLevel is "git" and nextLevel is "remote.url", which recurses
		// one map deeper.
		String currLevel = key.substring(0, key.indexOf('.'));
		String nextLevel = key.substring(key.indexOf('.') + 1);
		if (config.containsKey(currLevel)) {
			// A dotted key that reaches a non-map value yields null.
			if (config.get(currLevel) instanceof HashMap)
				return getObject((HashMap<String, Object>) config.get(currLevel), nextLevel);
		}
		return null;
	}

	private static Object getObject(String key) {
		return getObject(config, key);
	}

	public static String getStringFromConfig(String key) {
		if (config == null)
			init();
		Object obj = getObject(key);
		if (obj instanceof String) {
			return (String) obj;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getListFromConfig(String key) {
		if (config == null)
			init();
		Object obj = getObject(key);
		if (obj instanceof ArrayList) {
			return (List<String>) obj;
		}
		// A missing or non-list value gives an empty list, so callers can iterate without a null
		// check.
		return new ArrayList<>();
	}
	
	public static Integer getIntFromConfig(String key) {
		if (config == null)
			init();
		Object obj = getObject(key);
		if (obj instanceof Integer) {
			return (Integer) obj;
		}
		return null;
	}
}
