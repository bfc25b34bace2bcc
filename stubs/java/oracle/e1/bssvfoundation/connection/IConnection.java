/*
 * Stand-in for JDE's library (not available here): a connection to the JDE database, made by the JDE
 * stand-in (jde.standin.JDEStandIn).
 */
package oracle.e1.bssvfoundation.connection;

import java.sql.Connection;

public interface IConnection {

    Connection getSqlConnection();
}
