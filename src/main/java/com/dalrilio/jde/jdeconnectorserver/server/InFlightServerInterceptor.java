package com.dalrilio.jde.jdeconnectorserver.server;

import io.grpc.ForwardingServerCallListener.SimpleForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cuenta cada invocación en GrpcInFlight desde que empieza hasta que termina o se cancela.
 */
public class InFlightServerInterceptor implements ServerInterceptor {

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        GrpcInFlight.increment();
        AtomicBoolean done = new AtomicBoolean();
        Runnable finish = () -> {
            if (done.compareAndSet(false, true)) {
                GrpcInFlight.decrement();
            }
        };
        try {
            return new SimpleForwardingServerCallListener<ReqT>(next.startCall(call, headers)) {
                @Override
                public void onComplete() {
                    finish.run();
                    super.onComplete();
                }

                @Override
                public void onCancel() {
                    finish.run();
                    super.onCancel();
                }
            };
        } catch (RuntimeException e) {
            finish.run();
            throw e;
        }
    }
}
