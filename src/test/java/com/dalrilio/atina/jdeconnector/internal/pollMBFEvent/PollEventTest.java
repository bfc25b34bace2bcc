package com.dalrilio.atina.jdeconnector.internal.pollMBFEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;
import com.dalrilio.jde.jdeconnector.grpc.JDEServiceGrpc.JDEServiceBlockingStub;
import com.dalrilio.jde.jdeconnector.grpc.PollEventsRequest;
import com.dalrilio.jde.jdeconnector.grpc.PollEventsResponse;
import com.dalrilio.jde.jdeconnectorserver.server.JDERestServerTest;

import io.grpc.StatusRuntimeException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jde.standin.JDEStandIn;
import oracle.e1.bssvfoundation.base.IContext;
import oracle.e1.bssvfoundation.services.IDBService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Bounds each test, since the client from JDERestServerTest.start waits for the server to be ready
 * and would otherwise wait without end if the server never starts.
 */
@Timeout(120)
class PollEventTest {

    /**
     * A port of its own keeps this server apart from the servers of the other test classes;
     * session is one JDE login shared by all tests here.
     */
    private static final JDEServiceBlockingStub jde = JDERestServerTest.start(50164, "");
    private static final int session = JDERestServerTest.login(jde, "JDE");
    private static final File tmp = new File(System.getProperty("java.io.tmpdir"));
    private static Connection db;

    /** Los eventos de ejemplo vuelven a estar sin procesar y sin reservas. */
    @BeforeEach
    void resetEvents() throws SQLException {
        if (db == null) {
            db = DriverManager.getConnection("jdbc:h2:mem:jde");
        }
        sql("UPDATE F5501Z1 SET EDSP = 'N', EDUS = 'JDE'");
        sql("DELETE FROM F00095");
    }

    private static void sql(String update) {
        try (Statement statement = db.createStatement()) {
            statement.executeUpdate(update);
        } catch (SQLException e) {
            // Unchecked, so sql can be called from the racing select below, which declares no
            // SQLException.
            throw new IllegalStateException(e);
        }
    }

    private static int unprocessed() throws SQLException {
        try (Statement statement = db.createStatement();
                ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM F5501Z1 WHERE EDSP = 'N'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static PollEventsResponse poll(String entityData) {
        return jde.pollEvents(PollEventsRequest.newBuilder().setSessionId(session)
                .setEntityDataJson("{\"Transaction Code\":\"SAMPLEOUT\"," + entityData + "}").build());
    }

    @Test
    void eachEventIsReadOnceWithItsLinesAndMarked() throws SQLException {
        PollEventsResponse response = poll("\"Max Qty Transactions to Read\":10");
        String xml = response.getTransactions();
        for (String key : new String[] { "JDE-1001-1-0.000", "JDE-1001-2-0.000", "JDE-1002-1-0.000" }) {
            // indexOf equals lastIndexOf when the key occurs at most once (both are -1 when it is
            // absent), so the next assertion is what proves it occurs exactly once.
            assertEquals(xml.indexOf("EKEY='" + key + "'"), xml.lastIndexOf("EKEY='" + key + "'"), key);
            assertTrue(xml.contains("EKEY='" + key + "'"), key);
        }
        assertTrue(xml.contains("<ITEM>BOLT-10</ITEM>") && xml.contains("<ITEM>NUT-10</ITEM>"));
        // The last key read is JDE-1002-1-0.000, whose batch is 1002.
        assertEquals("1002", response.getEdbtLast());
        // With Update Events not given, the events read are marked processed, so all three are
        // gone.
        assertEquals(0, unprocessed());

        // A second poll finds no transaction, because all three events are now marked.
        assertFalse(poll("\"Max Qty Transactions to Read\":10").getTransactions().contains("<TRANSACTION "));
    }

    @Test
    void rowsAsJsonCappedAndLeftUnmarked() throws SQLException {
        // A limit of 2 keeps 1001-1 and 1001-2 and drops 1002-1. With Reponse XML false the rows
        // come as JSON keyed by event key, and with Update Events false all 3 stay unprocessed.
        String json = poll("\"Max Qty Transactions to Read\":2,\"Reponse XML\":false,\"Update Events\":false")
                .getTransactions();
        assertTrue(json.contains("\"JDE-1001-1-0.000\":{") && json.contains("\"JDE-1001-2-0.000\":{"), json);
        assertFalse(json.contains("JDE-1002-1-0.000"), json);
        assertTrue(json.contains("\"ITEM\":\"NUT-10\""), json);
        assertEquals(3, unprocessed());
    }

    @Test
    void eventReservedByAnotherUserIsLeftOut() throws SQLException {
        // OTHER holds a reservation on 1001-2 under the same object name. With Lock Events the JDE
        // poll therefore leaves that event out and marks only the other two, leaving 1
        // unprocessed.
        JDERestServerTest.callBSFN(jde, JDERestServerTest.login(jde, "OTHER"), "F00095ReserveObject",
                "{\"szGenericKey\":\"JDE-1001-2-0.000\",\"szNameObject\":\"MULE\",\"szUserId\":\"OTHER\"}");
        String xml = poll("\"Max Qty Transactions to Read\":10,\"Lock Events\":true").getTransactions();
        assertFalse(xml.contains("JDE-1001-2-0.000"), xml);
        assertTrue(xml.contains("JDE-1002-1-0.000"), xml);
        assertEquals(1, unprocessed());
    }

    @Test
    void metadataIsAnsweredEveryTimeAndAHeaderIsRequired() {
        PollEventsRequest request = PollEventsRequest.newBuilder().setSessionId(session)
                .setEntityDataJson("{\"Transaction Code\":\"SAMPLEOUT\"}").build();
        String metadata = jde.getEventMetadata(request).getMetadataJson();
        assertTrue(metadata.contains("\"F5501Z1\":[{\"name\":\"EDUS\""), metadata);
        // A second request must give the same text, so the metadata does not depend on an earlier
        // call.
        assertEquals(metadata, jde.getEventMetadata(request).getMetadataJson());

        // NOHEADER has no header table in F47002, so the poll fails and its message arrives as the
        // status description.
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> jde.pollEvents(PollEventsRequest
                .newBuilder().setSessionId(session).setEntityDataJson("{\"Transaction Code\":\"NOHEADER\"}").build()));
        assertEquals("There is not header table in F47002 for this event type", e.getStatus().getDescription());
    }

    @Test
    void eventsFoundProcessedOrWhoseMarkFailsAreLeftOut() throws JDESingleConnectorException {
        JDEStandIn jdeStandIn = JDEStandIn.getInstance();
        // Otro proceso marca 1002-1 entre la lista y la lectura de su cabecera, y cambia la clave de
        // la cabecera de 1001-2 mientras se leen sus lineas
        IDBService racing = (context, connection, table, where, parameters, maxRows) -> {
            if (table.equals("F5501Z1") && parameters.contains("1002")) {
                sql("UPDATE F5501Z1 SET EDSP = 'Y' WHERE EDBT = '1002'");
            } else if (table.equals("F5502Z1") && parameters.equals(List.of("JDE", "1001", "2"))) {
                sql("UPDATE F5501Z1 SET EDUS = 'OTHER' WHERE EDTN = '2'");
            }
            return jdeStandIn.select(context, connection, table, where, parameters, maxRows);
        };
        IContext context = jdeStandIn.getContext(session);
        PollEvent pollEvent = new PollEvent("JDE", "secret", "JDV920", "", session, "localhost", 6016,
                "Capture Event Transactions",
                Map.of("Transaction Code", "SAMPLEOUT", "Max Qty Transactions to Read", 10, "Reponse XML", false),
                context, jdeStandIn.getConnection(context), racing, tmp);
        pollEvent.getInteropUnprocessed();
        assertEquals(Set.of("JDE-1001-1-0.000"), pollEvent.getTransactionsAsObject().keySet());
        assertEquals(2, pollEvent.getQtyTransactions());
    }

    @Test
    void failedUpdateOfTheFirstEventFailsThePoll() {
        // Session 0 with null context, connection and database service means the update of the
        // first event cannot succeed. The poll then throws instead of leaving that event out.
        PollEvent pollEvent = new PollEvent("JDE", "secret", "JDV920", "", 0, "localhost", 6016,
                "Capture Event Transactions", Map.of("Transaction Code", "SAMPLEOUT", "Max Qty Transactions to Read", 10),
                null, null, null, tmp);
        assertEquals("Cannot Update Transaction",
                assertThrows(JDESingleConnectorException.class, pollEvent::getInteropUnprocessed).getMessage());
    }
}
