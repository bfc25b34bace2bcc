package com.dalrilio.jde.jdeconnectorserver.server;

import com.dalrilio.jde.jdeconnector.services.JDEServiceImpl;
import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;
import com.dalrilio.jde.jdeconnectorserver.utils.CleannerUtil;
import com.dalrilio.jde.jdeconnectorserver.utils.SessionsCleanerTask;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDERestServer {

    private static final Logger logger = LoggerFactory.getLogger(JDERestServer.class);

    private ServerConfiguration cfg;

    public JDERestServer(ServerConfiguration cfg) {
        this.cfg = cfg;
    }

    /**
     * Blocks the calling thread until the gRPC server terminates.
     */
    public void startServer() throws IOException, InterruptedException {
        // Runs before the timers and the server start, so stale temp files are gone before the
        // first request.
        CleannerUtil.cleanTemporal();

        // Task
        Timer timer = new Timer();
        // Arranca en un minuto
        int delayInSeconds = 60;
        // Task para borrar las sesiones inactivas del pool
        timer.schedule(new SessionsCleanerTask(cfg), delayInSeconds * 1000,
                cfg.getSessionExpirationTime() * 60 * 1000);

        // Task para borrar los ficheros de log antiguos
        timer.schedule(new CleannerUtil(cfg), delayInSeconds * 1000, cfg.getCleanProcess() * 60 * 1000);

        // Interceptor de estados UNKNOWN para las excepciones indicadas
        UnknownStatusDescriptionInterceptor unknownStatusDescriptionInterceptor = new UnknownStatusDescriptionInterceptor(
                Arrays.asList(IllegalArgumentException.class));

        // Interceptor para contabilizar invocaciones in-flight y permitir drenado al
        // borrar
        InFlightServerInterceptor inFlightInterceptor = new InFlightServerInterceptor();

        JDEServiceImpl jdeService = new JDEServiceImpl();
        jdeService.setConfiguracion(cfg);

        // Configure the maximum size of an inbound gRPC message at the transport
        // layer. gRPC calculates the size of the encoded message. If it exceeds this
        // limit, the transport returns RESOURCE_EXHAUSTED before the service-level
        // validations can run.
        String maxInboundMessageSizeMb = System.getenv()
                .getOrDefault("ATINA_GRPC_MAX_INBOUND_MESSAGE_SIZE", "4")
                .trim();
        // The value is read as megabytes: the default "4" gives 4,194,304 bytes. A non-numeric
        // value throws NumberFormatException and the server does not start.
        int maxInboundMessageSizeBytes = Integer.parseInt(maxInboundMessageSizeMb) * 1024 * 1024;
        logger.info("ATINA_GRPC_MAX_INBOUND_MESSAGE_SIZE: {} MB", maxInboundMessageSizeMb);

        Server server = ServerBuilder.forPort(cfg.getPortServicio())
                .maxInboundMessageSize(maxInboundMessageSizeBytes)
                .addService(ServerInterceptors.intercept(jdeService, inFlightInterceptor, unknownStatusDescriptionInterceptor))
                .build();
        logger.info("*------------------------------------------*");
        logger.info("*   Starting JDE Microservice 1.0.8.05     *");
        server.start();
        logger.info("*   JDE Microservice started!              *");
        logger.info("*------------------------------------------*");

        server.awaitTermination();
    }

}
