/*
 * Starts the connector: builds a ServerConfiguration from environment variables, then checks the
 * JDE configuration folder and logs the addresses that each server named there resolves to. Only
 * after that check does it start JDERestServer. Any exception during the check ends the process
 * with status 1, so the server never starts.
 */
package com.dalrilio.jde.jdeconnectorserver;

import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;
import com.dalrilio.jde.jdeconnectorserver.server.JDERestServer;
import com.dalrilio.jde.jdeconnectorserver.utils.EnvironmentValidator;

import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arranque del microservicio: lee la configuración del entorno, valida la carpeta de configuración
 * de JDE y levanta el servidor gRPC.
 */
public class JDEConnectorServer {

    private static final Logger logger = LoggerFactory.getLogger(JDEConnectorServer.class);

    public static void main(String[] args) throws Exception {
        Map<String, String> env = System.getenv();
        // A numeric variable set to non-numeric text makes Integer.parseInt throw here, before any
        // check. The two recycling flags have no default, and an unset one gives false because
        // Boolean.parseBoolean(null) is false.
        ServerConfiguration cfg = new ServerConfiguration(
                Integer.parseInt(env.getOrDefault("PORT_SERVICIO", "50051")),
                Integer.parseInt(env.getOrDefault("SESSION_EXPIRATION_TIME", "30")),
                Integer.parseInt(env.getOrDefault("CLEAN_PROCESS", "60")),
                Boolean.parseBoolean(env.get("KERNEL_RECICLYING")),
                Boolean.parseBoolean(env.get("KERNEL_RECICLYING_BY_USER")),
                env.getOrDefault("MOCKING", ""),
                env.getOrDefault("JDE_SERVER_NAME", "localhost"),
                Integer.parseInt(env.getOrDefault("JDE_SERVER_PORT", "6016")));

        // Valida la carpeta de configuración de JDE: un fallo detiene el arranque
        String configDir = env.getOrDefault("JDE_CONFIG_DIR", "config");
        try {
            for (String server : EnvironmentValidator.validateAndCollectServers(Paths.get(configDir))) {
                logger.info("JDE server {} resolves to {}", server, EnvironmentValidator.resolveIpAddresses(server));
            }
        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace.
            logger.error("Invalid JDE configuration in {}: {}", configDir, e.getMessage());
            System.exit(1);
        }

        new JDERestServer(cfg).startServer();
    }
}
