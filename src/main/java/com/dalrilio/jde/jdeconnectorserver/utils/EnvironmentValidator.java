/*
 * Checks a configuration folder laid out as one subfolder per environment and gathers the host
 * names those environments point at. validateAndCollectServers walks the immediate subfolders,
 * requires jdbj.ini and jdeinterop.ini in each, and uses parseIniValue to pull the database,
 * enterprise server and security server values into one set. resolveIpAddresses can then turn each
 * collected name into addresses.
 */
package com.dalrilio.jde.jdeconnectorserver.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentValidator {

  private static final Logger logger = LoggerFactory.getLogger(EnvironmentValidator.class);

  public static Set<String> validateAndCollectServers(Path configDirPath) throws IOException {
    if (! Files.exists(configDirPath) || ! Files.isDirectory(configDirPath)) {
      throw new RuntimeException(configDirPath + " does not exist or is not a directory");
    }

    Set<String> servers = new HashSet<>();

    try (DirectoryStream<Path> ds = Files.newDirectoryStream(configDirPath)) {
      for (Path sub : ds) {
        // Plain files at the top level are ignored; only subfolders are treated as environments.
        if (!Files.isDirectory(sub)) continue;
        String folderName = sub.getFileName().toString();
        logger.info("Folder {} exists", folderName);

        Path jdbjIni       = sub.resolve("jdbj.ini");
        Path interopIni    = sub.resolve("jdeinterop.ini");


        // A missing file aborts the whole validation rather than skipping that environment.
        if (! Files.isRegularFile(jdbjIni)) {
          throw new RuntimeException(jdbjIni + " is missing");
        }
        if (! Files.isRegularFile(interopIni)) {
          throw new RuntimeException(interopIni + " is missing");
        }

        String dbName  = parseIniValue(jdbjIni, "JDBj-BOOTSTRAP DATA SOURCE", "database");
        String interop = parseIniValue(interopIni, "INTEROP", "enterpriseServer");
        String security = parseIniValue(interopIni, "SECURITY", "SecurityServer");

        // The set removes repeats, so environments that share a server yield a single entry.
        servers.add(dbName);
        servers.add(interop);
        servers.add(security);
      }
    }

    return servers;
  }

  /**
   * Returns the first matching key in the section. Matching is case-sensitive and needs the equals
   * sign right after the key: under [INTEROP], the line 'enterpriseServer= host1 ' yields host1,
   * while 'enterpriseServer = host1' is not found.
   */
  private static String parseIniValue(Path iniPath, String sectionName, String keyName) throws IOException {
    String currentSection = "";
    for (String raw : Files.readAllLines(iniPath, StandardCharsets.UTF_8)) {
      String line = raw.trim();
      if (line.startsWith("[") && line.endsWith("]")) {
        currentSection = line.substring(1, line.length() - 1);
      }
      else if (currentSection.equals(sectionName) && line.startsWith(keyName + "=")) {
        return line.substring((keyName + "=").length()).trim();
      }
    }
    throw new RuntimeException("Key '" + keyName + "' not found in section [" + sectionName + "] of " + iniPath);
  }

  /**
   * Returns every address the resolver reports for the name, in textual form, and throws when the
   * name cannot be resolved.
   */
  public static List<String> resolveIpAddresses(String hostName) throws UnknownHostException {
    InetAddress[] addrs = InetAddress.getAllByName(hostName);
    List<String> ips = new ArrayList<>(addrs.length);
    for (InetAddress addr : addrs) {
      ips.add(addr.getHostAddress());
    }
    return ips;
  }
}
