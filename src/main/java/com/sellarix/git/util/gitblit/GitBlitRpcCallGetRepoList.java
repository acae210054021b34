package com.sellarix.git.util.gitblit;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sellarix.git.model.server.GitServerRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class performs the RPC call to the Gitblit server to receive a list of all repositories.
 */
public class GitBlitRpcCallGetRepoList extends GitBlitRpcCall<ArrayList<GitServerRepository>>{

    private final Logger logger = LoggerFactory.getLogger(GitBlitRpcCall.class);

    public GitBlitRpcCallGetRepoList() {
        super(RpcRequestType.LIST_REPOSITORIES);
    }

    public GitBlitRpcCallGetRepoList(String url) { super(RpcRequestType.LIST_REPOSITORIES, GitBlitConfig.getDefaultTimeout(), url); }

    /**
     * Parsed the JSON response input stream into the ArrayList of GitServerRepository objects.
     * @param in The JSON response input stream.
     * @return An ArrayList with all parsed repositories.
     * @throws IOException If the JSON input cannot be read or parsed.
     */
    @Override
    protected ArrayList<GitServerRepository> parseRpcResponse(InputStream in) throws IOException {
        // Holds the repository being built. It opens at the first "name" string and closes at the
        // next END_OBJECT.
        GitServerRepository currentRepo = null;

        JsonFactory factory = new JsonFactory();
        try (JsonParser parser = factory.createParser(in)) {
            String fieldName = null;
            JsonToken jsonToken;

            ArrayList<GitServerRepository> repoList = new ArrayList<>();

            // Jackson closes the parser once the input is exhausted, which ends this loop.
            while (!parser.isClosed()){
                jsonToken = parser.nextToken();

                // if we get a FIELD_NAME, we store the name of the field for the following value token.
                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    fieldName = parser.getCurrentName();
                    // Advances to the value so the checks below handle it in the same pass.
                    jsonToken = parser.nextToken();

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Parsing field %s", fieldName));
                    }
                }

                // if the JsonToken is a String and the field name is "name", create a new Repository
                if (JsonToken.VALUE_STRING.equals(jsonToken)) {
                    // While a repository is open, later "name" values are ignored, including those
                    // inside nested objects.
                    if ("name".equals(fieldName) && currentRepo == null) {
                        currentRepo = new GitServerRepository();
                        currentRepo.setServerType(GitServerRepository.ServerType.GITBLIT);
                        currentRepo.setName(parser.getValueAsString());
                    }

                    // A description that comes before the name is dropped, because no repository
                    // exists yet.
                    if ("description".equals(fieldName) && currentRepo != null) {
                        currentRepo.setDescription(parser.getValueAsString());
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Value %s", parser.getValueAsString()));
                    }
                }

                // if we receive a START_ARRAY token: loop until we receive an END_ARRAY token
                if (JsonToken.START_ARRAY.equals(jsonToken)) {
                    // This consumes the whole array so that its strings are never taken as names.
                    // It stops at the first END_ARRAY, so a nested array ends it early.
                    while(!JsonToken.END_ARRAY.equals(jsonToken)) {
                        if ("availableRefs".equals(fieldName) && JsonToken.VALUE_STRING.equals(jsonToken) &&
                                currentRepo != null) {
                            currentRepo.addRef(parser.getValueAsString());
                        }
                        jsonToken = parser.nextToken();
                    }
                }
                
                // END_OBJECT: store this repository in the list.
                if (JsonToken.END_OBJECT.equals(jsonToken) && currentRepo != null) {
                    repoList.add(currentRepo);

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Adding repo to result %s", currentRepo.getName()));
                    }

                    // Reset so the next object's "name" starts a new repository.
                    currentRepo = null;
                }
            }

            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            repoList.sort((r1, r2) -> r1.getName().compareTo(r2.getName()));

            return repoList;
        }

    }

}
