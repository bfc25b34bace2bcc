/*
 * Singleton that asks JDEStandIn to recycle kernels, either with no user or for the user of one
 * pooled session.
 */
package com.dalrilio.atina.jdeconnectorservice.service.kernels;

import com.dalrilio.atina.jdeconnectorservice.service.poolconnection.JDEPoolConnections;

import jde.standin.JDEStandIn;

/**
 * Reciclado de los kernels de JDE: todos, o los del usuario de una sesión.
 */
public class JDEKernelsUtil {

    private static JDEKernelsUtil instance;

    private JDEKernelsUtil() {
    }

    public static synchronized JDEKernelsUtil getInstance() {
        if (instance == null) {
            instance = new JDEKernelsUtil();
        }
        return instance;
    }

    public void doKernelRecyclying() {
        // null is passed where the other form passes a user name.
        JDEStandIn.getInstance().recycleKernels(null);
    }

    public void doKernelRecyclying(int sessionId) {
        // An id that is not in the pool throws IllegalArgumentException from getConnection before
        // any recycling.
        JDEStandIn.getInstance().recycleKernels(JDEPoolConnections.getInstance().getConnection(sessionId).getUser());
    }
}
