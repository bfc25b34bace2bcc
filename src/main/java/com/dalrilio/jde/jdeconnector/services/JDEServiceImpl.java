/*
 * Serves gRPC calls for login, logout, BSFN execution and event polling on top of the session
 * pool. Every handler runs its work through reply, which sends either one response or an error.
 * Work on an existing session goes through onSession, so the pool counts it as in progress and
 * stamps its last invocation time when it ends. BSFN inputs and outputs and poll entity data
 * travel as JSON maps through one ObjectMapper with a custom property naming. setConfiguracion
 * must run before any call, since the mocking mode and the JDE server come from it.
 */
package com.dalrilio.jde.jdeconnector.services;

import com.dalrilio.atina.jdeconnector.internal.JDEBsfnDriver;
import com.dalrilio.atina.jdeconnector.internal.model.ConnectionDetail;
import com.dalrilio.atina.jdeconnector.internal.pollMBFEvent.PollEvent;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectionException;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleException;
import com.dalrilio.atina.jdeconnectorservice.service.poolconnection.JDEPoolConnections;
import com.dalrilio.jde.jdeconnector.grpc.CallBSFNRequest;
import com.dalrilio.jde.jdeconnector.grpc.CallBSFNResponse;
import com.dalrilio.jde.jdeconnector.grpc.EventMetadataResponse;
import com.dalrilio.jde.jdeconnector.grpc.JDEServiceGrpc;
import com.dalrilio.jde.jdeconnector.grpc.LoginRequest;
import com.dalrilio.jde.jdeconnector.grpc.LoginResponse;
import com.dalrilio.jde.jdeconnector.grpc.LogoutRequest;
import com.dalrilio.jde.jdeconnector.grpc.LogoutResponse;
import com.dalrilio.jde.jdeconnector.grpc.PollEventsRequest;
import com.dalrilio.jde.jdeconnector.grpc.PollEventsResponse;
import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;
import com.dalrilio.jde.jdeconnectorserver.utils.CredentialVault;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jde.standin.JDEStandIn;
import oracle.e1.bssvfoundation.base.IContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servicio gRPC del microservicio: sesiones, BSFNs y eventos de interoperabilidad de JDE. Un dato
 * de entrada que falta o no vale es un IllegalArgumentException; un fallo de JDE llega al cliente
 * como INTERNAL con su mensaje.
 */
public class JDEServiceImpl extends JDEServiceGrpc.JDEServiceImplBase {

    private static final Logger logger = LoggerFactory.getLogger(JDEServiceImpl.class);

    private static final String MOCKING_SAVE = "SAVE";
    private static final String MOCKING_READ = "READ";

    private static final TypeReference<HashMap<String, Object>> JSON_MAP = new TypeReference<HashMap<String, Object>>() {
    };

    private final ObjectMapper mapper = new ObjectMapper();

    /** Carpeta de caché de JDE: la temporal, que CleannerUtil limpia al arrancar. */
    private final File tmpFolderCache = new File(System.getProperty("java.io.tmpdir"));

    private ServerConfiguration configuracion;

    public JDEServiceImpl() {
        // Properties are named only by MyNamingStrategy, and annotations on mapped classes do not
        // change how they are named or included.
        mapper.setPropertyNamingStrategy(new MyNamingStrategy());
        mapper.configure(MapperFeature.USE_ANNOTATIONS, false);
    }

    public void setConfiguracion(ServerConfiguration configuracion) {
        this.configuracion = configuracion;
        // The mock folder is prepared for both SAVE and READ; with any other mocking value,
        // including null, BSFN calls go straight to JDE.
        if (MOCKING_SAVE.equals(configuracion.getMocking()) || MOCKING_READ.equals(configuracion.getMocking())) {
            MockingServiceImpl.createMockFolderIfNotExist();
        }
    }

    @Override
    public void login(LoginRequest request, StreamObserver<LoginResponse> responseObserver) {
        // This check runs before reply, so the IllegalArgumentException leaves the handler
        // directly instead of going through onError.
        if (request.getUser().isEmpty() || request.getPassword().isEmpty() || request.getEnvironment().isEmpty()) {
            throw new IllegalArgumentException("User, password and environment are required");
        }
        reply(responseObserver, () -> {
            int sessionId = JDEPoolConnections.getInstance().connect(request.getUser(), request.getPassword(),
                    request.getEnvironment(), request.getRole(), configuracion.getMocking());
            // The password is kept per session so pollEvent can build a PollEvent later. An
            // expiration of 0 stores no expiry, and any other value is read by new Date as epoch
            // milliseconds.
            CredentialVault.getInstance().put(sessionId, request.getPassword(),
                    request.getExpiration() == 0 ? null : new Date(request.getExpiration()));
            return LoginResponse.newBuilder().setSessionId(sessionId).build();
        });
    }

    @Override
    public void logout(LogoutRequest request, StreamObserver<LogoutResponse> responseObserver) {
        reply(responseObserver, () -> {
            // Disconnect runs first. An unknown session throws IllegalArgumentException, which
            // reply does not catch, so the vault is not touched.
            JDEPoolConnections.getInstance().disconnect(request.getSessionId(), configuracion.getMocking());
            CredentialVault.getInstance().remove(request.getSessionId());
            return LogoutResponse.getDefaultInstance();
        });
    }

    @Override
    public void callBSFN(CallBSFNRequest request, StreamObserver<CallBSFNResponse> responseObserver) {
        reply(responseObserver, () -> {
            // Malformed JSON raises IOException, which reply turns into IllegalArgumentException.
            HashMap<String, Object> inputs = mapper.readValue(request.getInputsJson(), JSON_MAP);
            // The call runs inside onSession even in READ mode, so the session must be in the pool
            // and its counters move although JDE is not called.
            Map<String, Object> outputs = onSession(request.getSessionId(),
                    () -> callBSFN(request.getSessionId(), request.getBsfnName(), inputs));
            return CallBSFNResponse.newBuilder().setOutputsJson(mapper.writeValueAsString(outputs)).build();
        });
    }

    /**
     * Con MOCKING=READ responde desde los mocks guardados, sin llegar a JDE (un fallo guardado
     * primero); con MOCKING=SAVE guarda cada respuesta o fallo de JDE.
     */
    private Map<String, Object> callBSFN(int sessionId, String bsfnName, HashMap<String, Object> inputs)
            throws JDESingleConnectorException {
        // Mocks are keyed by BSFN name and by the map's hashCode, which sums the entry hashes. Key
        // order does not matter and equal inputs always match, but different inputs can share a
        // hash.
        int hashInputValues = inputs.hashCode();
        if (MOCKING_READ.equals(configuracion.getMocking())) {
            // A saved failure takes precedence over a saved response for the same key.
            if (MockingServiceImpl.existMockingException(bsfnName, hashInputValues)) {
                throw new JDESingleException(MockingServiceImpl.readMockingException(bsfnName, hashInputValues));
            }
            return MockingServiceImpl.readMockingResponse(bsfnName, hashInputValues);
        }
        boolean save = MOCKING_SAVE.equals(configuracion.getMocking());
        try {
            // The driver's result is copied into a new HashMap, and that copy is what gets saved
            // and returned.
            HashMap<String, Object> outputs = new HashMap<String, Object>(
                    JDEBsfnDriver.getInstance().callJDEBsfn(sessionId, bsfnName, inputs, 0, tmpFolderCache));
            if (save) {
                MockingServiceImpl.saveMockingResponse(outputs, bsfnName, hashInputValues);
            }
            return outputs;
        } catch (JDESingleConnectorException e) {
            if (save) {
                MockingServiceImpl.saveMockingException(e.getMessage(), bsfnName, hashInputValues);
            }
            throw e;
        }
    }

    @Override
    public void pollEvents(PollEventsRequest request, StreamObserver<PollEventsResponse> responseObserver) {
        reply(responseObserver, () -> {
            Map<String, Object> entityData = mapper.readValue(request.getEntityDataJson(), JSON_MAP);
            // Built outside onSession: for an unknown session the pool lookup throws
            // IllegalArgumentException before any operation is marked.
            PollEvent pollEvent = pollEvent(request.getSessionId(), entityData);
            // Only the poll itself counts as session activity; serializing the results afterwards
            // does not.
            onSession(request.getSessionId(), () -> {
                pollEvent.getInteropUnprocessed();
                return pollEvent;
            });
            // PollEvent responde en XML salvo que "Reponse XML" sea false
            String transactions = Boolean.FALSE.equals(entityData.get("Reponse XML"))
                    ? mapper.writeValueAsString(pollEvent.getTransactionsAsObject())
                    : pollEvent.getTransactions();
            // The JSON form above is chosen only when "Reponse XML" holds a Boolean false; the
            // string "false" still gives XML. A null edbtLast is sent as an empty string because
            // protobuf setters reject null.
            return PollEventsResponse.newBuilder().setTransactions(transactions)
                    .setEdbtLast(Objects.toString(pollEvent.getEdbtLast(), ""))
                    .setQtyTransactions(pollEvent.getQtyTransactions()).build();
        });
    }

    @Override
    public void getEventMetadata(PollEventsRequest request, StreamObserver<EventMetadataResponse> responseObserver) {
        reply(responseObserver, () -> {
            PollEvent pollEvent = pollEvent(request.getSessionId(), mapper.readValue(request.getEntityDataJson(), JSON_MAP));
            // Only the metadata read runs inside onSession; its result is serialized with the same
            // naming strategy as BSFN outputs.
            String metadata = mapper.writeValueAsString(onSession(request.getSessionId(), pollEvent::getEventMetadata));
            return EventMetadataResponse.newBuilder().setMetadataJson(metadata).build();
        });
    }

    private PollEvent pollEvent(int sessionId, Map<String, Object> entityData) {
        // Throws IllegalArgumentException for a session that is not in the pool, before JDEStandIn
        // is asked for a context.
        ConnectionDetail connection = JDEPoolConnections.getInstance().getConnection(sessionId);
        JDEStandIn jde = JDEStandIn.getInstance();
        IContext context = jde.getContext(sessionId);
        // User, environment and role come from the pooled session, the password from the vault,
        // and the JDE server from the configuration.
        return new PollEvent(connection.getUser(), CredentialVault.getInstance().get(sessionId),
                connection.getEnvironment(), connection.getRole(), sessionId, configuracion.getJdeServerName(),
                configuracion.getJdeServerPort(), "Capture Event Transactions", entityData, context,
                jde.getConnection(context), jde, tmpFolderCache);
    }

    /**
     * Lets the lambdas throw the checked connector and JSON exceptions that reply and onSession
     * handle.
     */
    private interface Operation<T> {
        T run() throws JDESingleConnectorException, IOException;
    }

    /** Marca una operación en curso en la sesión mientras se ejecuta. */
    private static <T> T onSession(int sessionId, Operation<T> operation) throws JDESingleConnectorException, IOException {
        // For an unknown session, startOperation throws before the try, so nothing runs and
        // nothing is ended. Once inside, finally ends the operation on success or failure, which
        // also records the last invocation time.
        JDEPoolConnections.getInstance().startOperation(sessionId);
        try {
            return operation.run();
        } finally {
            JDEPoolConnections.getInstance().endOperation(sessionId);
        }
    }

    private static <T> void reply(StreamObserver<T> responseObserver, Operation<T> operation) {
        T response;
        try {
            // For these outcomes exactly one of onError, or onNext followed by onCompleted, is
            // sent. IOException is rethrown as IllegalArgumentException, and any other runtime
            // exception propagates without a response.
            response = operation.run();
        } catch (JDESingleConnectorException | JDESingleConnectionException | IllegalStateException e) {
            logger.error("JDE error: {}", e.getMessage(), e);
            responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).withCause(e).asRuntimeException());
            return;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    /**
     * Nombra cada propiedad como su getter sin el prefijo y con solo la primera letra en minúscula:
     * getCErrorEncountered da cErrorEncountered, donde Jackson daría cerrorEncountered, y los getters
     * de java.time (getYear, getMonthValue, getDayOfMonth...) quedan como siempre.
     */
    public static class MyNamingStrategy extends PropertyNamingStrategy {

        private static final long serialVersionUID = 1L;

        @Override
        public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
            String name = method.getName();
            // Any name not starting with "is" is assumed to have a three-letter prefix: isActive
            // gives active and getURL gives uRL. A bare get or is leaves an empty string, and
            // charAt then throws StringIndexOutOfBoundsException.
            String property = name.substring(name.startsWith("is") ? 2 : 3);
            return Character.toLowerCase(property.charAt(0)) + property.substring(1);
        }
    }
}
