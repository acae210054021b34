/*
 * Tests the Bitbucket repository list against the Bitbucket stub. The stub serves three bare
 * repositories in two projects, in pages of at most two entries, so the call must follow the pages
 * to get every entry. Each test first writes its own Bitbucket config with a fresh key. A consumer
 * key the stub does not know gives an empty list rather than an error.
 */
package com.sellarix.git.util.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellarix.git.PaGitConfig;
import com.sellarix.git.TestRepos;
import com.sellarix.git.model.server.GitServerRepository;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BitbucketStub;

class BitbucketRestCallTest {

    @TempDir
    static Path dir;

    private static BitbucketStub bitbucket;

    @BeforeAll
    static void start() throws Exception {
        TestRepos.bare(dir.resolve("projects/PRJ/core.git"), "master", "71.master", "71.PA-1");
        TestRepos.bare(dir.resolve("projects/PRJ/web.git"), "master");
        TestRepos.bare(dir.resolve("projects/OTHER/tools.git"), "master");
        // A page size of 2 against three repositories and three branches forces a second page for
        // both lists.
        bitbucket = BitbucketStub.startConfigured(dir.resolve("projects"), 2);
    }

    @AfterAll
    static void stop() {
        bitbucket.close();
    }

    /**
     * Lays a Bitbucket section with a new RSA key and the given consumer key over the config.
     */
    private static void configure(String consumerKey) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The stub compares only the consumer key, so any fresh key serves. It is stored as Base64
        // of its PKCS#8 encoding.
        String privateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        Path file = dir.resolve("bitbucket.json");
        // The server and path are copied from the loaded config so that the call still reaches the
        // stub.
        new ObjectMapper().writeValue(file.toFile(), Map.of("bitbucket", Map.of(
                "server", PaGitConfig.getStringFromConfig("bitbucket.server"),
                "path", PaGitConfig.getStringFromConfig("bitbucket.path"),
                "consumer_key", consumerKey, "private_key", privateKey, "access_token", "token")));
        // Loading this file changes the config that later calls read, which is why each test calls
        // configure first.
        PaGitConfig.loadFileConfig(file.toString());
    }

    private static List<GitServerRepository> repositories() {
        BitbucketRestCallGetRepoList call = new BitbucketRestCallGetRepoList();
        call.setSubUrl("repos");
        call.execute();
        return call.getRestResponse();
    }

    @Test
    void listsRepositoriesAndTheirBranchesPageByPage() throws Exception {
        configure("pa-git");
        List<GitServerRepository> repositories = repositories();

        // Names come as project/slug, in the order of the stub's sorted folders.
        assertEquals(List.of("OTHER/tools", "PRJ/core", "PRJ/web"),
                repositories.stream().map(GitServerRepository::getDisplayName).collect(Collectors.toList()));
        // Index 1 is PRJ/core, whose three branches span two pages.
        assertEquals(List.of("71.PA-1", "71.master", "master"), repositories.get(1).getBranches());
    }

    @Test
    void aRefusedRequestGivesAnEmptyList() throws Exception {
        configure("stranger");
        // The stub answers 401 to an unknown consumer key.
        assertTrue(repositories().isEmpty());
    }
}
