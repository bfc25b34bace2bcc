/*
 * Stand-in for the JDE system (not available here). In-process, it signs sessions in and off, logs
 * kernel recycling, runs the BSFNs the connector calls (F00095ReserveObject, F00095RemoveReservation,
 * UpdateUneditedTransactionTableAs), answers the XML interop list requests and serves IDBService, all
 * computed from an H2 database: JDE_STANDIN_DB_URL, by default an in-memory one loaded from stubs/jde.sql.
 */
package jde.standin;

import com.jdedwards.system.connector.dynamic.spec.source.TableViewColumnInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.e1.bssvfoundation.base.IContext;
import oracle.e1.bssvfoundation.connection.IConnection;
import oracle.e1.bssvfoundation.services.IDBService;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JDEStandIn implements IDBService {

    private static final Logger logger = LoggerFactory.getLogger(JDEStandIn.class);

    private static final String DEFAULT_DB_URL = "jdbc:h2:mem:jde;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/jde.sql'";

    private static JDEStandIn instance;

    private final Connection db;
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        private final String user;
        /** Idle time after which an XML interop session ends; 0 for none. */
        private final long idleMillis;
        private volatile long lastUse = System.currentTimeMillis();

        private Session(String user, long idleMillis) {
            this.user = user;
            this.idleMillis = idleMillis;
        }
    }

    private JDEStandIn(Connection db) {
        this.db = db;
    }

    public static synchronized JDEStandIn getInstance() {
        if (instance == null) {
            String url = System.getenv().getOrDefault("JDE_STANDIN_DB_URL", DEFAULT_DB_URL);
            try {
                instance = new JDEStandIn(DriverManager.getConnection(url));
            } catch (SQLException e) {
                throw new IllegalStateException("JDE database not available: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    public int login(String user, String password, String environment, String role) {
        return signIn(user, password, environment, role, 0);
    }

    private int signIn(String user, String password, String environment, String role, long idleMillis) {
        // Any non-empty password signs in here, whereas JDE rejects a wrong one.
        if (user.isEmpty() || password.isEmpty() || environment.isEmpty()) {
            throw new IllegalStateException("Sign-in refused for user '" + user + "' in environment '" + environment + "'");
        }
        int sessionId = sessionIds.incrementAndGet();
        sessions.put(sessionId, new Session(user, idleMillis));
        logger.info("JDE stand-in: session {} signed in for {} in {} with role {}", sessionId, user, environment, role);
        return sessionId;
    }

    public void logoff(int sessionId) {
        if (sessions.remove(sessionId) == null) {
            throw new IllegalStateException("Invalid JDE session " + sessionId);
        }
        logger.info("JDE stand-in: session {} signed off", sessionId);
    }

    private Session session(int sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            throw new IllegalStateException("Invalid JDE session " + sessionId);
        }
        session.lastUse = System.currentTimeMillis();
        return session;
    }

    /** Recycles the kernels of one user's sessions, or of all of them when user is null. */
    public void recycleKernels(String user) {
        // Only counts and logs the matching sessions and restarts nothing, whereas JDE kernel
        // recycling replaces the kernel processes.
        long count = sessions.values().stream().filter(s -> user == null || s.user.equals(user)).count();
        logger.info("JDE stand-in: kernels recycled for {}: {} sessions", user == null ? "all users" : "user " + user,
                count);
    }

    public ArrayList<TableViewColumnInfo> getTableColumns(int sessionId, String table) {
        session(sessionId);
        ArrayList<TableViewColumnInfo> columns = new ArrayList<>();
        synchronized (db) {
            try (Statement statement = db.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT * FROM " + name(table) + " WHERE 1 = 0")) {
                ResultSetMetaData metaData = rs.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    columns.add(new TableViewColumnInfo(metaData.getColumnName(i), metaData.getColumnTypeName(i)));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return columns;
    }

    /** Outputs are the inputs with the BSFN's output values set. */
    public synchronized Map<String, Object> executeBsfn(int sessionId, String bsfnName, Map<String, Object> inputs) {
        session(sessionId);
        Map<String, Object> outputs = new HashMap<>(inputs);
        switch (bsfnName) {
        case "F00095ReserveObject": {
            Object[] key = { inputs.get("szNameObject"), inputs.get("szGenericKey") };
            List<HashMap<String, Object>> holders = query("SELECT USERID FROM F00095 WHERE NAMEOBJECT = ? AND GENERICKEY = ?",
                    Arrays.asList(key), -1, db);
            if (holders.isEmpty()) {
                update("INSERT INTO F00095 (NAMEOBJECT, GENERICKEY, USERID, APPLICATION) VALUES (?, ?, ?, ?)", key[0],
                        key[1], inputs.get("szUserId"), inputs.get("szApplication"));
            }
            boolean granted = holders.isEmpty() || holders.get(0).get("USERID").equals(inputs.get("szUserId"));
            outputs.put("szErrorMessageID", granted ? "" : "RESERVED");
            break;
        }
        case "F00095RemoveReservation":
            update("DELETE FROM F00095 WHERE NAMEOBJECT = ? AND GENERICKEY = ? AND USERID = ?", inputs.get("szNameObject"),
                    inputs.get("szGenericKey"), inputs.get("szUserId"));
            break;
        case "UpdateUneditedTransactionTableAs": {
            List<HashMap<String, Object>> header = query(
                    "SELECT TABLE_NAME FROM F47002 WHERE TRANSACTION_CODE = ? AND TABLE_TYPE = '1'",
                    Arrays.asList(inputs.get("szTypeTransaction")), 1, db);
            int updated = header.isEmpty() ? 0
                    : update("UPDATE " + name((String) header.get(0).get("TABLE_NAME"))
                            + " SET EDSP = 'Y' WHERE EDUS = ? AND EDBT = ? AND EDTN = ? AND EDLN = ?",
                            inputs.get("szUserId"), inputs.get("szBatchNumber"), inputs.get("szTransactionNumber"),
                            inputs.get("mnLineNumber"));
            outputs.put("cErrorEncountered", updated == 0 ? "1" : "");
            break;
        }
        default:
            throw new IllegalStateException("BSFN " + bsfnName + " not found");
        }
        logger.info("JDE stand-in: session {} executed {}", sessionId, bsfnName);
        return outputs;
    }

    /**
     * Answers an XML interop request: a jdeRequest (user, pwd, environment, role and, to keep a session
     * between requests, session and sessionidle) holding one list element (table, optional max) with
     * where elements (column, optional op '=' or '&lt;&gt;', value). The answer is a jdeResponse with
     * the session id and a ROW element a row, holding an element a column.
     */
    public String xmlRequest(String serverName, int serverPort, String request) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Invalid XML request to " + serverName + ":" + serverPort + ": " + e.getMessage(), e);
        }
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> s.idleMillis > 0 && now - s.lastUse > s.idleMillis);
        String session = root.getAttribute("session");
        int sessionId = !session.isEmpty() && sessions.containsKey(Integer.valueOf(session)) ? Integer.parseInt(session)
                : signIn(root.getAttribute("user"), root.getAttribute("pwd"), root.getAttribute("environment"),
                        root.getAttribute("role"), root.hasAttribute("sessionidle") ? Long.parseLong(root.getAttribute("sessionidle")) : 0);
        try {
            Element list = (Element) root.getElementsByTagName("list").item(0);
            StringBuilder where = new StringBuilder();
            List<Object> parameters = new ArrayList<>();
            NodeList conditions = list.getElementsByTagName("where");
            for (int i = 0; i < conditions.getLength(); i++) {
                Element condition = (Element) conditions.item(i);
                where.append(i == 0 ? "" : " AND ").append(name(condition.getAttribute("column")))
                        .append("<>".equals(condition.getAttribute("op")) ? " <> ?" : " = ?");
                parameters.add(condition.getAttribute("value"));
            }
            String max = list.getAttribute("max");
            StringBuilder response = new StringBuilder("<?xml version='1.0' ?><jdeResponse session='" + sessionId + "'>");
            for (Map<String, Object> row : select(() -> sessionId, () -> db, list.getAttribute("table"), where.toString(),
                    parameters, max.isEmpty() ? -1 : Integer.parseInt(max))) {
                response.append("<ROW>");
                row.forEach((column, value) -> response.append('<').append(column).append('>')
                        .append(value == null ? "" : StringEscapeUtils.escapeXml(value.toString())).append("</")
                        .append(column).append('>'));
                response.append("</ROW>");
            }
            return response.append("</jdeResponse>").toString();
        } finally {
            // Sin sesión que mantener, la sesión abierta para esta petición se cierra
            if (!root.hasAttribute("session")) {
                sessions.remove(sessionId);
            }
        }
    }

    public IContext getContext(int sessionId) {
        return () -> sessionId;
    }

    public IConnection getConnection(IContext context) {
        session(context.getSessionId());
        return () -> db;
    }

    @Override
    public ArrayList<HashMap<String, Object>> select(IContext context, IConnection connection, String table, String where,
            List<Object> parameters, int maxRows) {
        session(context.getSessionId());
        return query("SELECT * FROM " + name(table) + (where.isEmpty() ? "" : " WHERE " + where), parameters, maxRows,
                connection.getSqlConnection());
    }

    private ArrayList<HashMap<String, Object>> query(String sql, List<Object> parameters, int maxRows, Connection connection) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        synchronized (db) {
            try (PreparedStatement statement = prepare(connection,
                    maxRows < 0 ? sql : sql + " FETCH FIRST " + maxRows + " ROWS ONLY", parameters.toArray());
                    ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    HashMap<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return rows;
    }

    private int update(String sql, Object... parameters) {
        synchronized (db) {
            try (PreparedStatement statement = prepare(db, sql, parameters)) {
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    /** Table and column names go into the SQL text, so only plain names are taken (CHAR padding aside). */
    private static String name(String name) {
        if (name == null || !name.trim().matches("\\w+")) {
            throw new IllegalStateException("Invalid table or column name: " + name);
        }
        return name.trim();
    }
}
