/*
 * Counts gRPC calls in progress in one static AtomicInteger shared by all threads.
 * InFlightServerInterceptor raises it when a call starts and lowers it when the call completes or
 * is cancelled.
 */
package com.dalrilio.jde.jdeconnectorserver.server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contador de invocaciones gRPC en curso, que mantiene InFlightServerInterceptor.
 */
public class GrpcInFlight {

    private static final AtomicInteger inFlight = new AtomicInteger();

    private GrpcInFlight() {
    }

    public static void increment() {
        inFlight.incrementAndGet();
    }

    public static void decrement() {
        inFlight.decrementAndGet();
    }

    public static boolean hasInFlight() {
        return inFlight.get() > 0;
    }

    public static int count() {
        return inFlight.get();
    }
}
