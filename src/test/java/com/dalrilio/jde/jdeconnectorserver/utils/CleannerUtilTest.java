/*
 * Tests CleannerUtil's two clean-ups on real files, whose ages are set through their modification
 * time. cleanTemporal runs in the folder named by java.io.tmpdir, which is pointed at a temp dir
 * for the test. run cleans the fixed folders /tmp/jde/JDEConnectorServerLog and /tmp/jdelog.
 */
package com.dalrilio.jde.jdeconnectorserver.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleannerUtilTest {

    @TempDir
    Path tmp;

    private static Set<String> names(Path folder) {
        return Arrays.stream(folder.toFile().listFiles()).map(File::getName).collect(Collectors.toSet());
    }

    private static File file(Path folder, String name, long minutesOld) throws IOException {
        File file = Files.createDirectories(folder).resolve(name).toFile();
        file.createNewFile();
        // Converts minutes to milliseconds: 5 minutes dates the file 300000 ms back.
        file.setLastModified(System.currentTimeMillis() - minutesOld * 60000);
        return file;
    }

    @Test
    void temporalFilesWithTheKnownPrefixesAreDeleted() throws IOException {
        // other.json has none of the known prefixes and stays; the other four go.
        for (String name : new String[] { "java123.tmp", "vo.json1", "ws.json2", "wslist.json3", "other.json" }) {
            file(tmp, name, 0);
        }
        // This folder shares the java prefix but is a directory, and it must stay.
        Files.createDirectory(tmp.resolve("javaFolder"));
        String tmpdir = System.getProperty("java.io.tmpdir");
        // cleanTemporal reads this property, so it is set to the temp dir and restored in finally
        // even if the call throws.
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            CleannerUtil.cleanTemporal();
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        assertEquals(Set.of("other.json", "javaFolder"), names(tmp));
    }

    @Test
    void logsOlderThanTheCleanProcessAreDeleted() throws IOException {
        String prefix = "jde_atina_server_" + Year.now();
        File oldLog = file(Path.of("/tmp/jde/JDEConnectorServerLog"), prefix + "-test-old.log", 5);
        File newLog = file(Path.of("/tmp/jde/JDEConnectorServerLog"), prefix + "-test-new.log", 0);
        File otherYear = file(Path.of("/tmp/jde/JDEConnectorServerLog"), "jde_atina_server_1999-test.log", 5);
        File oldJdeLog = file(Path.of("/tmp/jdelog"), "test-old.log", 5);

        // With cleanProcess 1, the 5-minute-old logs are past the limit and the new one is not.
        // The log of another year stays although it is old, so only names with the current year's
        // prefix are cleaned.
        new CleannerUtil(new ServerConfiguration(0, 30, 1, false, false, "", "localhost", 6016)).run();

        assertEquals("false true false false", oldLog.exists() + " " + newLog.exists() + " " + otherYear.exists() + " "
                + oldJdeLog.exists());
        // The surviving files are removed by hand, since these folders are not temp dirs.
        newLog.delete();
        otherYear.delete();
    }
}
