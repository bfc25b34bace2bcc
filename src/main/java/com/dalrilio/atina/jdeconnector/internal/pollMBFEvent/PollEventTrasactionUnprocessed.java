package com.dalrilio.atina.jdeconnector.internal.pollMBFEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Un evento sin procesar de la tabla cabecera: su clave EDUS, EDBT, EDTN y EDLN como texto.
 */
public class PollEventTrasactionUnprocessed {

    private final HashMap<String, Object> transactionParameters = new HashMap<String, Object>();

    public PollEventTrasactionUnprocessed(Map<String, Object> headerRow) {
        for (String column : new String[] { "EDUS", "EDBT", "EDTN", "EDLN" }) {
            transactionParameters.put(column, String.valueOf(headerRow.get(column)));
        }
    }

    public HashMap<String, Object> getTransactionParameters() {
        return transactionParameters;
    }
}
