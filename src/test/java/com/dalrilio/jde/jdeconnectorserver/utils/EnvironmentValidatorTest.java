/*
 * Builds a JDE configuration folder in a temp dir step by step and checks the validator's message
 * at each step. It ends with a valid environment whose servers come back as a set.
 */
package com.dalrilio.jde.jdeconnectorserver.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentValidatorTest {

    @TempDir
    Path config;

    private String failure(Path configDir) {
        return assertThrows(RuntimeException.class, () -> EnvironmentValidator.validateAndCollectServers(configDir))
                .getMessage();
    }

    @Test
    void everyEnvironmentNeedsBothIniFilesWithTheirKeys() throws IOException {
        assertEquals(config.resolve("none") + " does not exist or is not a directory", failure(config.resolve("none")));

        Path environment = Files.createDirectories(config.resolve("JDV920"));
        Files.writeString(environment.resolve("jdbj.ini"), "[JDBj-BOOTSTRAP DATA SOURCE]\ndatabase=dbhost\n");
        // jdbj.ini alone fails, because each environment folder needs jdeinterop.ini too.
        assertEquals(environment.resolve("jdeinterop.ini") + " is missing", failure(config));

        // The spaces around = keep the key from being found, even though the file names it.
        Files.writeString(environment.resolve("jdeinterop.ini"), "[INTEROP]\nenterpriseServer = appserver\n");
        assertEquals("Key 'enterpriseServer' not found in section [INTEROP] of " + environment.resolve("jdeinterop.ini"),
                failure(config));

        Files.writeString(environment.resolve("jdeinterop.ini"),
                "[INTEROP]\nenterpriseServer=appserver\n[SECURITY]\nSecurityServer=dbhost\n");
        // A plain file beside the environment folder is not checked. dbhost is named in both ini
        // files but appears once in the set.
        Files.writeString(config.resolve("notes.txt"), "not an environment");
        assertEquals(Set.of("dbhost", "appserver"), EnvironmentValidator.validateAndCollectServers(config));
    }
}
