/*
 * Process-wide registry of open JDE sessions keyed by session id. connect adds sessions and
 * disconnect removes them. Other code looks sessions up through getConnection and brackets its
 * work with startOperation and endOperation. In READ mocking mode, neither login nor logoff
 * reaches JDEStandIn, and sessions get local negative ids.
 */
package com.dalrilio.atina.jdeconnectorservice.service.poolconnection;

import com.dalrilio.atina.jdeconnector.internal.model.ConnectionDetail;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jde.standin.JDEStandIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool de sesiones JDE abiertas, por id de sesión.
 */
public class JDEPoolConnections {

    private static final Logger logger = LoggerFactory.getLogger(JDEPoolConnections.class);

    /** En modo de mocking READ las sesiones son locales: no llegan a JDE. */
    private static final String MOCKING_READ = "READ";

    private static JDEPoolConnections instance;

    /**
     * A concurrent map, so lookups and operation counters keep working while other calls connect
     * or disconnect.
     */
    private final ConcurrentHashMap<Integer, ConnectionDetail> connections = new ConcurrentHashMap<>();

    /** Ids de las sesiones locales, negativos para no coincidir con los de JDE. */
    private final AtomicInteger localSessionIds = new AtomicInteger();

    private JDEPoolConnections() {
    }

    public static synchronized JDEPoolConnections getInstance() {
        if (instance == null) {
            instance = new JDEPoolConnections();
        }
        return instance;
    }

    public int connect(String user, String password, String environment, String role, String mocking)
            throws JDESingleConnectorException {
        int sessionId;
        if (MOCKING_READ.equals(mocking)) {
            // Local ids run -1, -2, -3 and so on; the counter only goes down, so no local id is
            // handed out twice in one process.
            sessionId = localSessionIds.decrementAndGet();
        } else {
            try {
                sessionId = JDEStandIn.getInstance().login(user, password, environment, role);
            } catch (IllegalStateException e) {
                throw new JDESingleConnectorException("Cannot connect to JDE: " + e.getMessage(), e);
            }
        }
        // An id already in the pool gets a fresh detail, which resets its operation count and last
        // invocation time.
        connections.put(sessionId, new ConnectionDetail(sessionId, user, environment, role));
        logger.info("JDEPoolConnections: connected sessionId={} user={} environment={}", sessionId, user, environment);
        return sessionId;
    }

    /** Una sesión que no está en el pool es un IllegalArgumentException. */
    public ConnectionDetail getConnection(int sessionId) {
        ConnectionDetail connection = connections.get(sessionId);
        if (connection == null) {
            throw new IllegalArgumentException("Session " + sessionId + " not found");
        }
        return connection;
    }

    /** Copia de las sesiones: se puede desconectar mientras se recorre. */
    public List<ConnectionDetail> getPoolConnections() {
        return new ArrayList<>(connections.values());
    }

    /**
     * Unlike endOperation, this throws for a session that is not in the pool, so no work is
     * counted on an unknown id.
     */
    public void startOperation(int sessionId) {
        getConnection(sessionId).startOperation();
    }

    public void endOperation(int sessionId) {
        // A missing session is ignored, so a finally block can end an operation on a session
        // disconnected in the meantime.
        ConnectionDetail connection = connections.get(sessionId);
        if (connection != null) {
            connection.endOperation();
        }
    }

    public boolean isOperationInProgress(int sessionId) {
        ConnectionDetail connection = connections.get(sessionId);
        return connection != null && connection.isOperationInProgress();
    }

    public void disconnect(int sessionId, String mocking) {
        // The session leaves the pool before logoff, and an unknown id throws before JDE is
        // contacted. Logoff is skipped only when this call's mocking is READ, so a READ session
        // closed under another mode sends its local id to logoff.
        if (connections.remove(sessionId) == null) {
            throw new IllegalArgumentException("Session " + sessionId + " not found");
        }
        if (!MOCKING_READ.equals(mocking)) {
            JDEStandIn.getInstance().logoff(sessionId);
        }
        logger.info("JDEPoolConnections: disconnected sessionId={}", sessionId);
    }
}
