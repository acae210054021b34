/*
 * Stand-in for a Bitbucket Server, not part of PA-Git: its REST lists of repositories and of a
 * repository's branches, answered from git repositories laid out as <project>/<repo>.git under a
 * folder, page by page as Bitbucket pages them (limit and start, at most maxPageSize a page).
 * A request needs an OAuth 1.0a Authorization header with the configured consumer key.
 */
package stubs;

import com.sellarix.git.PaGitConfig;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

public class BitbucketStub extends StubServer {

    private static final Pattern BRANCHES = Pattern.compile("projects/([^/]+)/repos/([^/]+)/branches");

    private final Path folder;
    private final String consumerKey;
    private final int maxPageSize;

    public BitbucketStub(int port, String path, Path folder, String consumerKey, int maxPageSize) throws IOException {
        super(port, path);
        this.folder = folder;
        this.consumerKey = consumerKey;
        this.maxPageSize = maxPageSize;
    }

    /**
     * Starts it with port, path and consumer key from the configuration.
     */
    public static BitbucketStub startConfigured(Path folder, int maxPageSize) throws IOException {
        return new BitbucketStub(configuredPort("bitbucket.server"), PaGitConfig.getStringFromConfig("bitbucket.path"), folder,
                PaGitConfig.getStringFromConfig("bitbucket.consumer_key"), maxPageSize);
    }

    /**
     * Arguments: the folder of projects, and optionally the largest page (default 25).
     */
    public static void main(String[] args) throws IOException {
        startConfigured(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 25);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the OAuth prefix and the consumer key are checked. The signature and the token are
        // never verified, unlike Bitbucket Server, which checks the OAuth 1.0a signature.
        if (authorization == null || !authorization.startsWith("OAuth ")
                || !authorization.contains("oauth_consumer_key=\"" + consumerKey + "\"")) {
            respond(exchange, 401, Map.of("errors", List.of(Map.of("message", "Authentication failed"))));
            return;
        }
        String resource = exchange.getRequestURI().getPath().substring(path.length());
        Matcher branches = BRANCHES.matcher(resource);
        if (resource.equals("repos")) {
            List<Object> repositories = new ArrayList<>();
            // Every repository in the folder is listed for any accepted key, whereas Bitbucket
            // Server lists only those the token's user may see.
            for (File project : sorted(folder.toFile().listFiles(File::isDirectory))) {
                for (File repository : sorted(project.listFiles((dir, name) -> name.endsWith(".git")))) {
                    String slug = repository.getName().substring(0, repository.getName().length() - ".git".length());
                    repositories.add(Map.of("slug", slug, "name", slug, "project", Map.of("key", project.getName())));
                }
            }
            respond(exchange, 200, page(repositories, exchange));
        } else if (branches.matches() && repositoryDirectory(branches).isDirectory()) {
            List<Object> values = new ArrayList<>();
            try (FileRepository repository = new FileRepository(repositoryDirectory(branches))) {
                for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
                    values.add(Map.of("id", ref.getName(), "displayId", Repository.shortenRefName(ref.getName())));
                }
            }
            respond(exchange, 200, page(values, exchange));
        } else {
            respond(exchange, 404, Map.of("errors", List.of(Map.of("message", "No such resource"))));
        }
    }

    private File repositoryDirectory(Matcher branches) {
        return folder.resolve(branches.group(1)).resolve(branches.group(2) + ".git").toFile();
    }

    private static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    /**
     * The page of the values the request's limit and start ask for.
     */
    private Map<String, Object> page(List<Object> values, HttpExchange exchange) {
        Map<String, String> query = query(exchange);
        int limit = Math.min(Integer.parseInt(query.getOrDefault("limit", "25")), maxPageSize);
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        List<Object> page = values.subList(Math.min(start, values.size()), Math.min(start + limit, values.size()));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("size", page.size());
        response.put("limit", limit);
        response.put("start", start);
        boolean isLastPage = start + page.size() >= values.size();
        response.put("isLastPage", isLastPage);
        response.put("values", page);
        if (!isLastPage) {
            response.put("nextPageStart", start + page.size());
        }
        return response;
    }
}
