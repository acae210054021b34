/*
 * Checks that PaGitConfig reads dotted keys from the shipped configuration and from JSON files
 * laid over it. A loaded file replaces whole top-level objects, so a later file drops keys an
 * earlier one set under the same top-level key. A file that is not found changes nothing. The
 * loads build on one another in a fixed order inside one test method, since the configuration is
 * held in static state.
 */
package com.sellarix.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaGitConfigTest {

    @TempDir
    Path dir;

    @Test
    void fileConfigLiesOverTheShippedOneByTopLevelKey() throws Exception {
        // Shipped values can be read before any file is loaded, and an absent key gives null
        // rather than an error.
        assertEquals("[0-9]+\\.master", PaGitConfig.getStringFromConfig("branch_name.master"));
        assertEquals(1048576, PaGitConfig.getIntFromConfig("files.sizeLimit"));
        assertNull(PaGitConfig.getStringFromConfig("branch_name.none"));

        Path first = Files.writeString(dir.resolve("first.json"),
                "{\"overlay\": {\"name\": \"x\", \"list\": [\"a\", \"b\"], \"size\": 3, \"ratio\": 0.5}}");
        PaGitConfig.loadFileConfig(first.toString());
        assertEquals("x", PaGitConfig.getStringFromConfig("overlay.name"));
        assertEquals(List.of("a", "b"), PaGitConfig.getListFromConfig("overlay.list"));
        assertEquals(3, PaGitConfig.getIntFromConfig("overlay.size"));
        // A fractional number read with getIntFromConfig gives null. A plain string read with
        // getListFromConfig gives an empty list.
        assertNull(PaGitConfig.getIntFromConfig("overlay.ratio"));
        assertTrue(PaGitConfig.getListFromConfig("overlay.name").isEmpty());

        // a nested object replaces the earlier one whole
        Path second = Files.writeString(dir.resolve("second.json"), "{\"overlay\": {\"other\": \"y\"}}");
        PaGitConfig.loadFileConfig(second.toString());
        assertEquals("y", PaGitConfig.getStringFromConfig("overlay.other"));
        assertNull(PaGitConfig.getStringFromConfig("overlay.name"));
        // branch_name is still the shipped value because only the overlay top-level key was
        // replaced.
        assertEquals("[0-9]+\\.master", PaGitConfig.getStringFromConfig("branch_name.master"));

        // a file found nowhere leaves the configuration as it is
        PaGitConfig.loadFileConfig(dir.resolve("absent.json").toString());
        assertEquals("y", PaGitConfig.getStringFromConfig("overlay.other"));
    }
}
