package com.dalrilio.atina.jdeconnector.internal.model;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Una sesión JDE del pool: usuario, entorno y rol con los que se abrió, y su actividad.
 */
public class ConnectionDetail {

    private final int iSessionID;
    private final String user;
    private final String environment;
    private final String role;
    private volatile Date lastInvocationTime = new Date();
    private final AtomicInteger operationsInProgress = new AtomicInteger();

    public ConnectionDetail(int iSessionID, String user, String environment, String role) {
        this.iSessionID = iSessionID;
        this.user = user;
        this.environment = environment;
        this.role = role;
    }

    public int getiSessionID() {
        return iSessionID;
    }

    public String getUser() {
        return user;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getRole() {
        return role;
    }

    public Date getLastInvocationTime() {
        return lastInvocationTime;
    }

    /** Minutos completos desde la última invocación. */
    public long getLastInvocationInMinutes() {
        return (System.currentTimeMillis() - lastInvocationTime.getTime()) / 60000;
    }

    public void startOperation() {
        operationsInProgress.incrementAndGet();
    }

    /** Termina una operación y anota su hora como la de la última invocación. */
    public void endOperation() {
        lastInvocationTime = new Date();
        operationsInProgress.decrementAndGet();
    }

    public boolean isOperationInProgress() {
        return operationsInProgress.get() > 0;
    }
}
