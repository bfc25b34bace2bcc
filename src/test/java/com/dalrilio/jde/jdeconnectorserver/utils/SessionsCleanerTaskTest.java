package com.dalrilio.jde.jdeconnectorserver.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;
import com.dalrilio.atina.jdeconnectorservice.service.poolconnection.JDEPoolConnections;
import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;
import com.dalrilio.jde.jdeconnectorserver.server.GrpcInFlight;

import java.util.List;
import java.util.stream.Collectors;

import jde.standin.JDEStandIn;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SessionsCleanerTaskTest {

    private final JDEPoolConnections pool = JDEPoolConnections.getInstance();

    /** Con 0 minutos de expiración toda sesión inactiva ha expirado. */
    private static void clean(boolean kernelRecycling, boolean byUser) {
        new SessionsCleanerTask(new ServerConfiguration(0, 0, 60, kernelRecycling, byUser, "", "localhost", 6016)).run();
    }

    private int connect(String user) throws JDESingleConnectorException {
        return pool.connect(user, "secret", "JDV920", "", "");
    }

    @Test
    void idleSessionsAreEndedButNotBusyOnes() throws JDESingleConnectorException {
        int idle = connect("IDLE");
        int busy = connect("BUSY");
        // startOperation keeps busy from counting as idle until endOperation; getConnection then
        // still works, showing the session survived.
        pool.startOperation(busy);
        clean(false, false);
        // An ended session makes getConnection throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pool.getConnection(idle));
        pool.endOperation(busy);
        pool.getConnection(busy);
    }

    @Test
    void nothingIsCleanedWhileACallIsInFlight() throws JDESingleConnectorException {
        int idle = connect("IDLE");
        // Raising the shared counter by hand imitates a call in progress, and finally lowers it so
        // later tests are not affected.
        GrpcInFlight.increment();
        try {
            clean(false, false);
        } finally {
            GrpcInFlight.decrement();
        }
        pool.getConnection(idle);
    }

    @Test
    void kernelsAreRecycledAsTheSettingsSay() throws JDESingleConnectorException {
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(JDEStandIn.class)).addAppender(log);
        // Of the four runs, only the two with recycling on log. The first recycles for all users;
        // the second, with by-user set, recycles for USER2 with its one session. A connect after
        // each run gives the next run a session to find.
        clean(false, false);
        connect("USER1");
        clean(true, false);
        connect("USER2");
        clean(true, true);
        connect("USER3");
        clean(false, true);
        List<String> recycled = log.list.stream().map(ILoggingEvent::getFormattedMessage)
                .filter(message -> message.contains("kernels recycled")).collect(Collectors.toList());
        assertEquals(2, recycled.size(), recycled.toString());
        assertEquals(true, recycled.get(0).contains("all users"));
        assertEquals(true, recycled.get(1).contains("user USER2: 1 sessions"));
    }
}
