package com.dalrilio.jde.jdeconnectorserver.server;

import io.grpc.ForwardingServerCallListener.SimpleForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.List;

/**
 * Una invocación que falla con una de las excepciones indicadas se cierra con estado UNKNOWN y el
 * mensaje de la excepción como descripción; sin él, gRPC envía UNKNOWN sin descripción.
 */
public class UnknownStatusDescriptionInterceptor implements ServerInterceptor {

    private final List<Class<? extends Throwable>> exceptions;

    public UnknownStatusDescriptionInterceptor(List<Class<? extends Throwable>> exceptions) {
        this.exceptions = exceptions;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        return new SimpleForwardingServerCallListener<ReqT>(next.startCall(call, headers)) {
            @Override
            public void onHalfClose() {
                try {
                    super.onHalfClose();
                } catch (RuntimeException e) {
                    if (exceptions.stream().noneMatch(type -> type.isInstance(e))) {
                        throw e;
                    }
                    call.close(Status.UNKNOWN.withDescription(e.getMessage()).withCause(e), new Metadata());
                }
            }
        };
    }
}
