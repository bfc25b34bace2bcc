package com.dalrilio.atina.jdeconnectorservice.exception;

/**
 * Error del conector al trabajar contra JDE.
 */
public class JDESingleConnectorException extends Exception {

    public JDESingleConnectorException(String message) {
        super(message);
    }

    public JDESingleConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
