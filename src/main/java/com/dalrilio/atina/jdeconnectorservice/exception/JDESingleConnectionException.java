package com.dalrilio.atina.jdeconnectorservice.exception;

/**
 * Error no declarado del conector (por ejemplo, del almacén de mocks).
 */
public class JDESingleConnectionException extends RuntimeException {

    public JDESingleConnectionException(String message) {
        super(message);
    }

    public JDESingleConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
