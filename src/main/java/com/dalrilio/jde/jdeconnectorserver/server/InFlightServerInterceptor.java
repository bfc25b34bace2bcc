package com.dalrilio.jde.jdeconnectorserver.server;

import io.grpc.ForwardingServerCallListener.SimpleForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Cuenta cada invocación en GrpcInFlight desde que empieza hasta que termina o se cancela (gRPC
 * avisa de una sola de las dos cosas).
 */
public class InFlightServerInterceptor implements ServerInterceptor {

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        GrpcInFlight.increment();
        return new SimpleForwardingServerCallListener<ReqT>(next.startCall(call, headers)) {
            @Override
            public void onComplete() {
                GrpcInFlight.decrement();
                super.onComplete();
            }

            @Override
            public void onCancel() {
                GrpcInFlight.decrement();
                super.onCancel();
            }
        };
    }
}
