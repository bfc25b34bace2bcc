/*
 * Keeps one process-wide map from each transaction code to its JDE tables. PollEventTransactions
 * fills it through the package-private putTables. Callers read it through the code, table and
 * header lookups. Each list is sorted by table type before it is stored, so a type-1 header table
 * comes first. A code that is not in the map reads as an empty list.
 */
package com.dalrilio.atina.jdeconnector.internal.pollMBFEvent;

import com.jdedwards.system.connector.dynamic.spec.source.TableViewColumnInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caché en memoria de las tablas de F47002 de cada código de transacción, la cabecera primero.
 */
public class PollEventTransactionTables {

    private static PollEventTransactionTables instance;

    /**
     * The concurrent map lets putTables swap in a code's whole list while other threads look codes
     * up; a put replaces the previous list rather than merging with it.
     */
    private final ConcurrentHashMap<String, List<TableEvents>> tables = new ConcurrentHashMap<>();

    private PollEventTransactionTables() {
    }

    /** La caché no usa la carpeta temporal de JDE: vive en memoria. */
    public static PollEventTransactionTables getInstance(File tmpFolderCache) {
        return getInstance();
    }

    public static synchronized PollEventTransactionTables getInstance() {
        if (instance == null) {
            instance = new PollEventTransactionTables();
        }
        return instance;
    }

    public boolean existTransactionCode(String transactionCode) {
        return tables.containsKey(transactionCode);
    }

    public Iterator<TableEvents> getTables(String transactionCode) {
        // An unknown code gives an iterator over a fresh empty list, so callers get no null and
        // need not call existTransactionCode first.
        return tables.getOrDefault(transactionCode, new ArrayList<TableEvents>()).iterator();
    }

    /** La tabla de tipo 1, o "" si el código de transacción no tiene tabla cabecera. */
    public String getHeaderFile(String transactionCode) {
        Iterator<TableEvents> iterator = getTables(transactionCode);
        // Because putTables sorts with a stable sort, the type-1 table found first is the first
        // one inserted among several type-1 tables.
        while (iterator.hasNext()) {
            TableEvents table = iterator.next();
            if (table.getTableTransactionType().equals("1")) {
                return table.getTableName();
            }
        }
        return "";
    }

    void putTables(String transactionCode, List<TableEvents> transactionTables) {
        // Types compare as strings, so "1", "10" and "2" sort in that order. The caller's list is
        // sorted in place and stored as is, so it must be mutable.
        transactionTables.sort(Comparator.comparing(TableEvents::getTableTransactionType));
        tables.put(transactionCode, transactionTables);
    }

    public static class TableEvents {

        private final String tableName;
        private final String tableTransactionType;
        /**
         * This list is empty for tables cached by the XML path; only the IDBService path fills it
         * with column metadata.
         */
        private final ArrayList<TableViewColumnInfo> metadataColumns;

        public TableEvents(String tableName, String tableTransactionType, ArrayList<TableViewColumnInfo> metadataColumns) {
            this.tableName = tableName;
            this.tableTransactionType = tableTransactionType;
            this.metadataColumns = metadataColumns;
        }

        public String getTableName() {
            return tableName;
        }

        public String getTableTransactionType() {
            return tableTransactionType;
        }

        public ArrayList<TableViewColumnInfo> getMetadataColumns() {
            return metadataColumns;
        }
    }
}
