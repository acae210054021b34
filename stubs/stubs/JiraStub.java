/*
 * Stand-in for a JIRA server, not part of PA-Git: the REST calls JiraRestCall makes. It keeps the
 * issues read from a folder of JSON files ({"key": ..., "fields": {...}}) in memory.
 * GET <jira.path><KEY> answers the issue with its versioned representations, PUT <jira.path><KEY>
 * with {"fields": {...}} updates its fields. Both need the configured Basic credentials.
 */
package stubs;

import com.sellarix.git.PaGitConfig;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JiraStub extends StubServer {

    private final Map<String, Map<String, Object>> fieldsByKey = new HashMap<>();
    private final String authorization;
    private final String sprintField;

    @SuppressWarnings("unchecked")
    public JiraStub(int port, String path, Path issueFolder, String user, String password, String sprintField) throws IOException {
        super(port, path);
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.sprintField = sprintField;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(issueFolder, "*.json")) {
            for (Path file : files) {
                Map<String, Object> issue = MAPPER.readValue(file.toFile(), Map.class);
                fieldsByKey.put((String) issue.get("key"), new LinkedHashMap<>((Map<String, Object>) issue.get("fields")));
            }
        }
    }

    /**
     * Starts it with port, path, credentials and sprint field from the configuration.
     */
    public static JiraStub startConfigured(Path issueFolder) throws IOException {
        return new JiraStub(configuredPort("jira.server"), PaGitConfig.getStringFromConfig("jira.path"), issueFolder,
                PaGitConfig.getStringFromConfig("jira.user"), PaGitConfig.getStringFromConfig("jira.password"),
                PaGitConfig.getStringFromConfig("jira.sprintfield"));
    }

    /**
     * Arguments: the folder of issue files.
     */
    public static void main(String[] args) throws IOException {
        startConfigured(Paths.get(args[0]));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, Map.of("errorMessages", new String[] {"Login required"}));
            return;
        }
        String key = exchange.getRequestURI().getPath().substring(path.length());
        Map<String, Object> fields = fieldsByKey.get(key);
        if (fields == null) {
            respond(exchange, 404, Map.of("errorMessages", new String[] {"Issue does not exist"}));
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            Map<String, Object> update = MAPPER.readValue(exchange.getRequestBody(), Map.class);
            fields.putAll((Map<String, Object>) update.get("fields"));
            respond(exchange, 204, null);
        } else {
            // each field under version "1", the sprint field as objects under version "2"
            Map<String, Object> versioned = new LinkedHashMap<>();
            fields.forEach((name, value) -> versioned.put(name, Collections.singletonMap(name.equals(sprintField) ? "2" : "1", value)));
            Map<String, Object> issue = new LinkedHashMap<>();
            issue.put("key", key);
            issue.put("fields", fields);
            issue.put("versionedRepresentations", versioned);
            respond(exchange, 200, issue);
        }
    }
}
