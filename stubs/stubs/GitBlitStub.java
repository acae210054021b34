/*
 * Stand-in for a GitBlit server, not part of PA-Git: its RPC request LIST_REPOSITORIES, answered
 * from the git repositories under a folder. Each repository is an entry keyed by its URL, with its
 * name (its path in the folder), description and refs.
 */
package stubs;

import com.sellarix.git.PaGitConfig;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;

public class GitBlitStub extends StubServer {

    private final Path folder;

    public GitBlitStub(int port, String path, Path folder) throws IOException {
        super(port, path);
        this.folder = folder;
    }

    /**
     * Starts it with port and path from "gitblit.server".
     */
    public static GitBlitStub startConfigured(Path folder) throws IOException {
        return new GitBlitStub(configuredPort("gitblit.server"), URI.create(PaGitConfig.getStringFromConfig("gitblit.server")).getPath(), folder);
    }

    /**
     * Arguments: the folder of repositories.
     */
    public static void main(String[] args) throws IOException {
        startConfigured(Paths.get(args[0]));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(path + "rpc/")
                || !"LIST_REPOSITORIES".equals(query(exchange).get("req"))) {
            // Any other request gets 404 here, whereas GitBlit serves further RPC requests such as
            // LIST_BRANCHES.
            respond(exchange, 404, null);
            return;
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "r/";
        Map<String, Object> repositories = new TreeMap<>();
        List<Path> directories;
        try (Stream<Path> walk = Files.walk(folder)) {
            directories = walk.filter(dir -> RepositoryCache.FileKey.isGitRepository(dir.toFile(), FS.DETECTED))
                    .collect(Collectors.toList());
        }
        for (Path dir : directories) {
            String name = folder.relativize(dir).toString().replace('\\', '/');
            List<String> refs = new ArrayList<>();
            try (FileRepository repository = new FileRepository(dir.toFile())) {
                for (Ref ref : repository.getRefDatabase().getRefs()) {
                    refs.add(ref.getName());
                }
            }
            Path description = dir.resolve("description");
            // Only name, description and availableRefs are sent, unlike GitBlit, whose repository
            // model carries more fields such as lastChange.
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("name", name);
            model.put("description", Files.exists(description) ? Files.readString(description).trim() : "");
            model.put("availableRefs", refs);
            repositories.put(url + name, model);
        }
        respond(exchange, 200, repositories);
    }
}
