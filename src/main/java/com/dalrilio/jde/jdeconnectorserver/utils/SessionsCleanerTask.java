/*
 * Periodically closes pool sessions that have been idle too long and, depending on two
 * configuration flags, recycles JDE kernels either once globally or per removed session. A run is
 * skipped entirely while any gRPC call is in flight, and that also skips the credential purge at
 * the end. Sessions running an operation are never touched, and a failed disconnect is logged
 * without stopping the loop over the remaining sessions. The final purgeExpired drops only
 * credentials past their absolute token expiry, not idle ones.
 */
package com.dalrilio.jde.jdeconnectorserver.utils;

import com.dalrilio.atina.jdeconnector.internal.model.ConnectionDetail;
import com.dalrilio.atina.jdeconnectorservice.service.kernels.JDEKernelsUtil;
import com.dalrilio.atina.jdeconnectorservice.service.poolconnection.JDEPoolConnections;
import com.dalrilio.jde.jdeconnectorserver.JDEConnectorServer;
import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;
import com.dalrilio.jde.jdeconnectorserver.server.GrpcInFlight;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionsCleanerTask extends TimerTask {

    private static final Logger logger = LoggerFactory.getLogger(JDEConnectorServer.class);

    private ServerConfiguration configuracion;

    public SessionsCleanerTask(ServerConfiguration configuracion) {
        this.configuracion = configuracion;
        // The server schedules this task with a period equal to this same expiration time, in
        // minutes.
        logger.info("Created SessionsCleanerTask for " + configuracion.getSessionExpirationTime() + " minutes");
    }

    @Override
    public void run() {

        // No limpiar sesiones mientras haya invocaciones gRPC en curso
        if (GrpcInFlight.hasInFlight()) {
            // The early return skips all of this run's work; the next scheduled run tries again.
            logger.info("SessionsCleanerTask skipped: gRPC in-flight={}", GrpcInFlight.count());
            return;
        }

        // Al comienzo de limpieza, se realiza un kernel recycling global
        if (!configuracion.isKernelRecycling()) {
            logger.info("SessionsCleanerTask Kernel Recycling is disabled by environment variable KERNEL_RECICLYING");
        } else {
            logger.info("SessionsCleanerTask Do KernelRecycling...");
            if (configuracion.isKernelRecyclingByUser()) {
                logger.info(
                        "SessionsCleanerTask Kernel Recycling by User is enabled by environment variable KERNEL_RECICLYING_BY_USER");
            } else {
                logger.info(
                        "SessionsCleanerTask Kernel Recycling by User is disabled by environment variable KERNEL_RECICLYING_BY_USER");
                JDEKernelsUtil.getInstance().doKernelRecyclying();
            }
            logger.info("SessionsCleanerTask Do KernelRecycling Done");
        }

        // Recorre las sesiones disponibles, si tiene operaciones lanzadas en ese
        // momento no se limpia esa Sesion.
        logger.info("SessionsCleanerTask Cleaning Sessions...");
        // Each session is judged on its own, and an operation in progress keeps it alive
        // regardless of its idle time.
        for (ConnectionDetail connection : JDEPoolConnections.getInstance().getPoolConnections()) {

            if (JDEPoolConnections.getInstance().isOperationInProgress(connection.getiSessionID())) {
                logger.info("    SessionsCleanerTask: sessionId={} is executing an operation. Cleanup skipped.",
                        connection.getiSessionID());
                continue;
            }

            // The threshold is inclusive: with a 30 minute expiration, a session idle 30 minutes
            // is closed and one idle 29 minutes is kept.
            if (connection.getLastInvocationInMinutes() >= configuracion.getSessionExpirationTime()) {

                // Si tenemos el KernelRecycling por usuario activo también borrará los
                // usuarios/sesiones asociados al ID de sesión
                if (configuracion.isKernelRecycling() && configuracion.isKernelRecyclingByUser()) {
                    // Per-session recycling runs before the disconnect for the same session id.
                    JDEKernelsUtil.getInstance().doKernelRecyclying(connection.getiSessionID());
                }

                logger.info(
                        "    SessionsCleanerTask: deleting sessionId={}, lastInvocationTime={}, lastInvocationMinutes={}",
                        connection.getiSessionID(), connection.getLastInvocationTime(),
                        connection.getLastInvocationInMinutes());
                long t0 = System.currentTimeMillis();
                // The id and start time are captured before the try so the warning can report them
                // even when disconnect fails.
                int sessionId = connection.getiSessionID();
                try {
                    JDEPoolConnections.getInstance().disconnect(connection.getiSessionID(),
                            configuracion.getMocking());
                    logger.info("    SessionsCleanerTask: deleted sessionId={}", connection.getiSessionID());
                } catch (Exception e) {
                    logger.warn(
                            "SessionsCleanerTask: failed to delete sessionId={}, durationMs={}, error={}",
                            sessionId, System.currentTimeMillis() - t0, e.getMessage(), e);
                }

            } else {
                // Sessions still inside the window are only logged with their idle minutes.
                logger.info("    SessionsCleanerTask Current Session:" + connection.getiSessionID()
                        + " Last Invocation Time: " + connection.getLastInvocationTime() + " Minutes: "
                        + connection.getLastInvocationInMinutes());

            }
        }

        // Purgar credenciales expiradas del CredentialVault
        CredentialVault.getInstance().purgeExpired();

        logger.info("SessionsCleanerTask Cleaning Sessions Done");

    }

}
