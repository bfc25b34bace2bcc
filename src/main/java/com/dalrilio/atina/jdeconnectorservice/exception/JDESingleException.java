package com.dalrilio.atina.jdeconnectorservice.exception;

/**
 * JDE ha rechazado la ejecución de una BSFN.
 */
public class JDESingleException extends JDESingleConnectorException {

    public JDESingleException(String message) {
        super(message);
    }

    public JDESingleException(String message, Throwable cause) {
        super(message, cause);
    }
}
