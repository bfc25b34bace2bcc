package com.dalrilio.atina.jdeconnector.internal;

import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleException;

import java.io.File;
import java.util.Map;

import jde.standin.JDEStandIn;

/**
 * Ejecuta BSFNs de JDE en una sesión abierta.
 */
public class JDEBsfnDriver {

    private static JDEBsfnDriver instance;

    private JDEBsfnDriver() {
    }

    public static synchronized JDEBsfnDriver getInstance() {
        if (instance == null) {
            instance = new JDEBsfnDriver();
        }
        return instance;
    }

    /**
     * Devuelve los valores de la estructura de datos de la BSFN tras ejecutarla; una BSFN que JDE
     * rechaza es un JDESingleException.
     */
    public Map<String, Object> callJDEBsfn(int sessionId, String bsfnName, Map<String, Object> inputs,
            Integer transactionId, File tmpFolderCache) throws JDESingleConnectorException {
        try {
            return JDEStandIn.getInstance().executeBsfn(sessionId, bsfnName, inputs);
        } catch (IllegalStateException e) {
            throw new JDESingleException(e.getMessage(), e);
        }
    }
}
