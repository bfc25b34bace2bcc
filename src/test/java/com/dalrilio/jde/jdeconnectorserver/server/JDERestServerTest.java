package com.dalrilio.jde.jdeconnectorserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrilio.jde.jdeconnector.grpc.CallBSFNRequest;
import com.dalrilio.jde.jdeconnector.grpc.JDEServiceGrpc;
import com.dalrilio.jde.jdeconnector.grpc.JDEServiceGrpc.JDEServiceBlockingStub;
import com.dalrilio.jde.jdeconnector.grpc.LoginRequest;
import com.dalrilio.jde.jdeconnector.grpc.LogoutRequest;
import com.dalrilio.jde.jdeconnector.services.MockingServiceImpl;
import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
public class JDERestServerTest {

    /**
     * Its own port keeps this server apart from those that other test classes start through start.
     */
    private static final JDEServiceBlockingStub jde = start(50161, "");

    /** Arranca el servidor como JDEConnectorServer y devuelve un cliente suyo. */
    public static JDEServiceBlockingStub start(int port, String mocking) {
        // The same values as JDEConnectorServer's defaults except port and mocking: 30-minute
        // sessions, 60-minute cleaning, no kernel recycling and JDE server localhost:6016.
        ServerConfiguration cfg = new ServerConfiguration(port, 30, 60, false, false, mocking, "localhost", 6016);
        Thread server = new Thread(() -> {
            try {
                new JDERestServer(cfg).startServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread, so a server that is still running does not keep the JVM alive after the
        // tests.
        server.setDaemon(true);
        server.start();
        // withWaitForReady makes calls wait until the server listens instead of failing at once
        // with UNAVAILABLE, which covers the race with the thread just started. The class Timeout
        // bounds that wait.
        return JDEServiceGrpc.newBlockingStub(ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build())
                .withWaitForReady();
    }

    public static int login(JDEServiceBlockingStub jde, String user) {
        // User, password and environment must all be non-empty, as the failing login below shows.
        return jde.login(LoginRequest.newBuilder().setUser(user).setPassword("secret").setEnvironment("JDV920").build())
                .getSessionId();
    }

    public static String callBSFN(JDEServiceBlockingStub jde, int sessionId, String bsfnName, String inputsJson) {
        return jde.callBSFN(CallBSFNRequest.newBuilder().setSessionId(sessionId).setBsfnName(bsfnName)
                .setInputsJson(inputsJson).build()).getOutputsJson();
    }

    /**
     * Returns the exception so the caller can also check its description.
     */
    private static StatusRuntimeException failure(Status.Code code, Runnable call) {
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, call::run);
        assertEquals(code, e.getStatus().getCode());
        return e;
    }

    @Test
    void loginGivesSessionsThatLogoutEnds() throws InterruptedException {
        int first = login(jde, "JDE");
        int second = login(jde, "JDE");
        // Each login gets a new session id, even for the same user.
        assertNotEquals(first, second);

        jde.logout(LogoutRequest.newBuilder().setSessionId(first).build());
        // The ended session is unknown to a second logout, which fails as UNKNOWN with the message
        // as its description.
        StatusRuntimeException e = failure(Status.Code.UNKNOWN,
                () -> jde.logout(LogoutRequest.newBuilder().setSessionId(first).build()));
        assertEquals("Session " + first + " not found", e.getStatus().getDescription());

        e = failure(Status.Code.UNKNOWN,
                () -> jde.login(LoginRequest.newBuilder().setUser("JDE").setEnvironment("JDV920").build()));
        assertEquals("User, password and environment are required", e.getStatus().getDescription());
        // La invocación cuenta hasta que el servidor la completa, justo después de responder
        for (int i = 0; i < 100 && GrpcInFlight.hasInFlight(); i++) {
            Thread.sleep(10);
        }
        // Up to 100 waits of 10 ms, about 1 s, let the last call's completion reach the counter.
        // It must then be back to 0, which also checks that failed calls are not left counted.
        assertEquals(0, GrpcInFlight.count());
    }

    @Test
    void requestOverTheInboundLimitIsRefused() {
        // 5 MiB of input is over the server's inbound message limit, so gRPC refuses it with
        // RESOURCE_EXHAUSTED; session 1 need not exist for this.
        failure(Status.Code.RESOURCE_EXHAUSTED, () -> callBSFN(jde, 1, "F00095ReserveObject", "x".repeat(5 * 1024 * 1024)));
    }

    @Test
    void reservationIsGrantedToOneUserAtATime() {
        String reserve = "{\"szGenericKey\":\"KEY-1\",\"szNameObject\":\"MULE\",\"szUserId\":\"%s\"}";
        int first = login(jde, "JDE");
        int second = login(jde, "OTHER");
        // The first reservation on KEY-1 is granted with an empty szErrorMessageID. OTHER then
        // gets RESERVED for the same key until JDE's reservation is removed.
        assertTrue(callBSFN(jde, first, "F00095ReserveObject", String.format(reserve, "JDE")).contains("\"szErrorMessageID\":\"\""));
        assertTrue(callBSFN(jde, second, "F00095ReserveObject", String.format(reserve, "OTHER")).contains("\"szErrorMessageID\":\"RESERVED\""));

        callBSFN(jde, first, "F00095RemoveReservation", String.format(reserve, "JDE"));
        assertTrue(callBSFN(jde, second, "F00095ReserveObject", String.format(reserve, "OTHER")).contains("\"szErrorMessageID\":\"\""));

        // An unknown BSFN ends as INTERNAL, not as UNKNOWN like the session errors.
        StatusRuntimeException e = failure(Status.Code.INTERNAL, () -> callBSFN(jde, first, "UnknownBsfn", "{}"));
        assertEquals("BSFN UnknownBsfn not found", e.getStatus().getDescription());
    }

    @Test
    void mocksSavedFromJdeAnswerWithoutIt() {
        JDEServiceBlockingStub saving = start(50162, "SAVE");
        int session = login(saving, "JDE");
        String reserve = "{\"szGenericKey\":\"KEY-MOCK\",\"szNameObject\":\"MULE\",\"szUserId\":\"JDE\"}";
        String outputs = callBSFN(saving, session, "F00095ReserveObject", reserve);
        String message = failure(Status.Code.INTERNAL, () -> callBSFN(saving, session, "UnknownBsfn", "{\"a\":1}"))
                .getStatus().getDescription();

        JDEServiceBlockingStub reading = start(50163, "READ");
        int local = login(reading, "JDE");
        assertTrue(local < 0);
        // The same inputs give back the saved outputs and the saved error description.
        assertEquals(outputs, callBSFN(reading, local, "F00095ReserveObject", reserve));
        assertEquals(message, failure(Status.Code.INTERNAL, () -> callBSFN(reading, local, "UnknownBsfn", "{\"a\":1}"))
                .getStatus().getDescription());

        HashMap<String, Object> dates = new HashMap<>();
        dates.put("date", LocalDate.of(2026, 2, 28));
        dates.put("dateTime", LocalDateTime.of(2026, 2, 28, 13, 45, 10));
        // Saving and reading under a name and hash code must give back LocalDate and LocalDateTime
        // values equal to the originals.
        MockingServiceImpl.saveMockingResponse(dates, "Dates", dates.hashCode());
        assertEquals(dates, MockingServiceImpl.readMockingResponse("Dates", dates.hashCode()));
    }
}
