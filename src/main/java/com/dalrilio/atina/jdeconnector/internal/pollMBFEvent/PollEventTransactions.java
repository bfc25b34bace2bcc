/*
 * Reads interop event data from JDE along two parallel paths. On the XML path, a list query or a
 * classpath template goes inside a jdeRequest carrying the credentials and, when enabled, the XML
 * session id, and each ROW of the reply becomes a column map. On the UsingDB path, IDBService gets
 * a parameterized WHERE clause. getTableToProcess* store the code's tables in the shared
 * PollEventTransactionTables cache, getUnprocessedEvents* replace the event list, and each
 * getTransactionFiles* call keeps only the rows of the table it last read. The setters must run
 * first: the UsingDB reads go through dbService, and the XML event query sends qtyRecordsMax.
 */
package com.dalrilio.atina.jdeconnector.internal.pollMBFEvent;

import com.dalrilio.atina.jdeconnector.internal.pollMBFEvent.PollEventTransactionTables.TableEvents;
import com.dalrilio.atina.jdeconnectorservice.JDEConnectorService;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jde.standin.JDEStandIn;
import oracle.e1.bssvfoundation.base.IContext;
import oracle.e1.bssvfoundation.connection.IConnection;
import oracle.e1.bssvfoundation.services.IDBService;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lee de JDE las tablas de un código de transacción (F47002), los eventos sin procesar de su tabla
 * cabecera y las filas de cada tabla de un evento. Cada lectura va por la interoperabilidad XML de
 * JDE (los métodos sin sufijo) o por IDBService (los métodos UsingDB).
 */
public class PollEventTransactions {

    /**
     * Messages are logged under the JDEConnectorService category, not under this class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(JDEConnectorService.class);

    private static final String F47002 = "F47002";

    private final String transactionCode;
    private final String user;
    private final String password;
    private final String environment;
    private final String role;
    private final String serverName;
    private final int serverPort;
    // sesión XML que se mantiene entre peticiones
    private String idXMLSession = "";
    /**
     * When true, requestXML adds the session and idle attributes, and after each reply it replaces
     * idXMLSession with the reply's session attribute.
     */
    private boolean bUseIdSession;
    private int idXMLSessionIdle;
    /**
     * Sent as the max attribute of the XML unprocessed-events query; it stays 0 unless
     * setQtyRecordsMax runs, which sends max='0'.
     */
    private int qtyRecordsMax;
    private IDBService dbService;
    /**
     * Rebuilt by setUnprocessed on each event read; a read that fails before its rows are parsed
     * leaves the previous batch in place.
     */
    private final ArrayList<PollEventTrasactionUnprocessed> transactions = new ArrayList<PollEventTrasactionUnprocessed>();
    /**
     * Overwritten by every getTransactionFiles call, so each table's rows must be read before the
     * next table is requested.
     */
    private String transaction = "";
    /**
     * Replaced by every getTransactionFilesUsingDB call, like transaction on the XML path.
     */
    private ArrayList<HashMap<String, Object>> transactionAsObject = new ArrayList<HashMap<String, Object>>();

    public PollEventTransactions(String transactionCode, String documentType, int qtyRecords, String edbtLast,
            String processType, String user, String password, String environment, String role, String serverName,
            int serverPort) {
        this.transactionCode = transactionCode;
        this.user = user;
        this.password = password;
        this.environment = environment;
        this.role = role;
        this.serverName = serverName;
        this.serverPort = serverPort;
    }

    public void setIdXMLSession(String idXMLSession) {
        this.idXMLSession = idXMLSession;
    }

    public void setbUseIdSession(boolean bUseIdSession) {
        this.bUseIdSession = bUseIdSession;
    }

    public void setIdXMLSessionIdle(int idXMLSessionIdle) {
        this.idXMLSessionIdle = idXMLSessionIdle;
    }

    public void setQtyRecordsMax(int qtyRecordsMax) {
        this.qtyRecordsMax = qtyRecordsMax;
    }

    public void setDbService(IDBService dbService) {
        this.dbService = dbService;
    }

    /**
     * Counts only the events of the most recent read, not a running total.
     */
    public int getQtyRecords() {
        return transactions.size();
    }

    public Iterator<PollEventTrasactionUnprocessed> getTransactions() {
        return transactions.iterator();
    }

    /** Las filas XML de la última tabla leída por getTransactionFiles. */
    public String getTransaction() {
        return transaction;
    }

    /** Las filas de la última tabla leída por getTransactionFilesUsingDB. */
    public ArrayList<HashMap<String, Object>> getTransactionAsObject() {
        return transactionAsObject;
    }

    /** Guarda en la caché las tablas del código de transacción, sin sus columnas. */
    public void getTableToProcess() throws JDESingleConnectorException {
        List<TableEvents> tables = new ArrayList<TableEvents>();
        // Unlimited query on F47002 for TRANSACTION_CODE equal to the code; each ROW becomes one
        // table with an empty column list.
        for (Map<String, Object> row : rows(requestXML(list(F47002, -1, "TRANSACTION_CODE", "=", transactionCode)))) {
            tables.add(new TableEvents(text(row, "TABLE_NAME"), text(row, "TABLE_TYPE"), new ArrayList<>()));
        }
        // The cache is written only after every row has been read, so a failed request leaves any
        // cached entry for this code unchanged.
        PollEventTransactionTables.getInstance().putTables(transactionCode, tables);
    }

    /** Guarda en la caché las tablas del código de transacción con sus columnas. */
    public void getTableToProcessUsingDB(IContext context, IConnection iConnection, int jdeSessionID)
            throws JDESingleConnectorException {
        List<TableEvents> tables = new ArrayList<TableEvents>();
        try {
            // select already wraps its own IllegalStateException, so the catch below only handles
            // failures from getTableColumns.
            for (Map<String, Object> row : select(context, iConnection, F47002, -1, "TRANSACTION_CODE", "=", transactionCode)) {
                String tableName = text(row, "TABLE_NAME");
                tables.add(new TableEvents(tableName, text(row, "TABLE_TYPE"),
                        JDEStandIn.getInstance().getTableColumns(jdeSessionID, tableName)));
            }
        } catch (IllegalStateException e) {
            throw new JDESingleConnectorException("Cannot read the tables of " + transactionCode + ": " + e.getMessage(), e);
        }
        PollEventTransactionTables.getInstance().putTables(transactionCode, tables);
    }

    /** Lee hasta qtyRecordsMax eventos sin procesar (EDSP distinto de 'Y') de la tabla cabecera. */
    public void getUnprocessedEvents(String tableHeader) throws JDESingleConnectorException {
        // The operator travels escaped inside the op attribute, and the row limit is the
        // configured qtyRecordsMax.
        setUnprocessed(rows(requestXML(list(tableHeader, qtyRecordsMax, "EDSP", "<>", "Y"))));
    }

    public void getUnprocessedEventsUsingDB(IContext context, IConnection iConnection, String tableHeader, int maxQty)
            throws JDESingleConnectorException {
        // Unlike the XML form, the row limit here is the caller's maxQty, not qtyRecordsMax.
        setUnprocessed(select(context, iConnection, tableHeader, maxQty, "EDSP", "<>", "Y"));
    }

    private void setUnprocessed(List<? extends Map<String, Object>> rows) {
        // The rows argument is evaluated before this method runs, so the list is cleared only once
        // the new rows have been fetched.
        transactions.clear();
        for (Map<String, Object> row : rows) {
            transactions.add(new PollEventTrasactionUnprocessed(row));
        }
        logger.debug("PollEventTransactions: {} unprocessed events of {}", transactions.size(), transactionCode);
    }

    /**
     * Lee las filas de una tabla del evento con la plantilla xmlFile (%1% la tabla, %2% a %5% EDUS,
     * EDBT, EDTN y EDLN). Devuelve true si la tabla es la cabecera y el evento ya está procesado.
     */
    public boolean getTransactionFiles(String xmlFile, Map<String, String> parameters, String tableHeader)
            throws JDESingleConnectorException {
        String body;
        // The template is loaded from the classpath root. A missing resource gives a null stream,
        // whose readAllBytes throws, and that error is wrapped like any other read error.
        try (InputStream template = getClass().getResourceAsStream("/" + xmlFile)) {
            body = new String(template.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new JDESingleConnectorException("Cannot read template " + xmlFile, e);
        }
        // Every occurrence of each placeholder is replaced by the value escaped with
        // StringEscapeUtils.escapeXml, and a null value becomes an empty string.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            body = body.replace(parameter.getKey(), escape(parameter.getValue()));
        }
        String response = requestXML(body);
        // Keeps the inner XML of jdeResponse, from just after the '>' of its opening tag up to the
        // last closing tag: <jdeResponse s='1'><ROW/></jdeResponse> keeps <ROW/>. A reply without
        // </jdeResponse> makes substring throw StringIndexOutOfBoundsException.
        transaction = response.substring(response.indexOf('>', response.indexOf("<jdeResponse")) + 1,
                response.lastIndexOf("</jdeResponse>"));
        // parameters must hold %1%. Only the header table is checked for processed rows, and &&
        // skips parsing the reply for any other table.
        return parameters.get("%1%").equals(tableHeader) && processed(rows(response));
    }

    /** Como getTransactionFiles, por IDBService: las tablas de tipo 2 y 4 leen todas las líneas. */
    public boolean getTransactionFilesUsingDB(IContext context, IConnection iConnection, String tableTransactionType,
            Map<String, String> parameters, String tableName) throws JDESingleConnectorException {
        // Types 2 and 4 leave out EDLN and match every line of the event, while any other type
        // matches only line %5%. For type 1 with %2% to %5% equal to U, B, T and 1, the clause is
        // EDUS = ? AND EDBT = ? AND EDTN = ? AND EDLN = ? with values U, B, T and 1.
        boolean detail = tableTransactionType.equals("2") || tableTransactionType.equals("4");
        List<String> where = new ArrayList<String>(Arrays.asList("EDUS", "=", parameters.get("%2%"), "EDBT", "=",
                parameters.get("%3%"), "EDTN", "=", parameters.get("%4%")));
        if (!detail) {
            where.addAll(Arrays.asList("EDLN", "=", parameters.get("%5%")));
        }
        transactionAsObject = select(context, iConnection, tableName, -1, where.toArray(new String[0]));
        // Returns true when any row read has EDSP Y, whichever table was named; the XML form
        // checks only the header.
        return processed(transactionAsObject);
    }

    private static boolean processed(List<? extends Map<String, Object>> rows) {
        // "Y".equals keeps rows without an EDSP value from throwing; such rows count as not
        // processed.
        return rows.stream().anyMatch(row -> "Y".equals(row.get("EDSP")));
    }

    private static String text(Map<String, Object> row, String column) {
        // A missing or null column comes out as the text "null" through String.valueOf, with
        // surrounding spaces trimmed.
        return String.valueOf(row.get(column)).trim();
    }

    /** Condiciones como ternas de columna, operador y valor. */
    private ArrayList<HashMap<String, Object>> select(IContext context, IConnection iConnection, String table, int maxRows,
            String... conditions) throws JDESingleConnectorException {
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        // Conditions come in column, operator and value triples, and a count that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException. Each triple adds "column op ?"
        // and its value in the same order, joined by AND: ("EDSP", "<>", "Y") gives EDSP <> ? with
        // values [Y].
        for (int i = 0; i < conditions.length; i += 3) {
            where.append(i == 0 ? "" : " AND ").append(conditions[i]).append(' ').append(conditions[i + 1]).append(" ?");
            values.add(conditions[i + 2]);
        }
        try {
            // dbService must have been set through setDbService before any UsingDB method runs.
            return dbService.select(context, iConnection, table, where.toString(), values, maxRows);
        } catch (IllegalStateException e) {
            throw new JDESingleConnectorException("Cannot read " + table + ": " + e.getMessage(), e);
        }
    }

    private static String list(String table, int maxRows, String... conditions) {
        // A negative maxRows leaves out the max attribute. Table and column names go in as given,
        // while operator and value are escaped. F47002 with -1 and TRANSACTION_CODE = X gives
        // <list table='F47002'><where column='TRANSACTION_CODE' op='=' value='X'/></list>.
        StringBuilder list = new StringBuilder("<list table='" + table + "'" + (maxRows < 0 ? "" : " max='" + maxRows + "'") + ">");
        for (int i = 0; i < conditions.length; i += 3) {
            list.append("<where column='").append(conditions[i]).append("' op='").append(escape(conditions[i + 1]))
                    .append("' value='").append(escape(conditions[i + 2])).append("'/>");
        }
        return list.append("</list>").toString();
    }

    /** Envía una petición a la interoperabilidad XML de JDE, en la sesión XML si se usa. */
    private String requestXML(String body) throws JDESingleConnectorException {
        // The credentials go into single-quoted attributes of every request, whether or not a
        // session id is used.
        StringBuilder request = new StringBuilder("<?xml version='1.0' ?><jdeRequest user='").append(escape(user))
                .append("' pwd='").append(escape(password)).append("' environment='").append(escape(environment))
                .append("' role='").append(escape(role));
        if (bUseIdSession) {
            // The id sent back is the one taken from the previous reply; it starts as an empty
            // string.
            request.append("' session='").append(idXMLSession).append("' sessionidle='").append(idXMLSessionIdle);
        }
        request.append("'>").append(body).append("</jdeRequest>");
        String response;
        try {
            response = JDEStandIn.getInstance().xmlRequest(serverName, serverPort, request.toString());
        } catch (IllegalStateException e) {
            throw new JDESingleConnectorException("JDE XML request failed: " + e.getMessage(), e);
        }
        if (bUseIdSession) {
            // The root's session attribute becomes the id for the next request. DOM getAttribute
            // returns an empty string when the attribute is absent, so a reply without one clears
            // the id.
            idXMLSession = parse(response).getAttribute("session");
        }
        return response;
    }

    private static String escape(String value) {
        // A null value becomes an empty string before it is escaped.
        return StringEscapeUtils.escapeXml(StringUtils.defaultString(value));
    }

    private static Element parse(String response) throws JDESingleConnectorException {
        try {
            // A new DocumentBuilderFactory is used on each call, the reply is read as UTF-8 bytes,
            // and any parse failure becomes a JDESingleConnectorException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new JDESingleConnectorException("Invalid JDE XML response: " + e.getMessage(), e);
        }
    }

    private static List<Map<String, Object>> rows(String response) throws JDESingleConnectorException {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // getElementsByTagName finds ROW elements at any depth, in document order.
        NodeList rowNodes = parse(response).getElementsByTagName("ROW");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            // Every child node becomes a column keyed by its node name, so whitespace text between
            // elements adds a #text entry. The LinkedHashMap keeps the columns in document order,
            // and a repeated name keeps its last text.
            for (Node column = rowNodes.item(i).getFirstChild(); column != null; column = column.getNextSibling()) {
                row.put(column.getNodeName(), column.getTextContent());
            }
            rows.add(row);
        }
        return rows;
    }
}
