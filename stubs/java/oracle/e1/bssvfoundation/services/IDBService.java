/*
 * Stand-in for JDE's library (not available here): reads the rows of a JDE table; the JDE stand-in
 * (jde.standin.JDEStandIn) implements it.
 */
package oracle.e1.bssvfoundation.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.e1.bssvfoundation.base.IContext;
import oracle.e1.bssvfoundation.connection.IConnection;

public interface IDBService {

    /**
     * Rows of the table, column name to value, that match the condition (SQL with ? for each
     * parameter; empty for all rows), at most maxRows of them (negative for no limit).
     */
    ArrayList<HashMap<String, Object>> select(IContext context, IConnection connection, String table, String where,
            List<Object> parameters, int maxRows);
}
