/*
 * Reads unprocessed interoperability event transactions for one transaction code and returns them
 * either as an XML document or as nested maps, depending on the "Reponse XML" setting. The
 * constructor takes its settings from entityData, and getInteropUnprocessed then uses a
 * PollEventTransactions helper to find the transaction's tables, fetch unprocessed header events
 * and read each table's rows for every event. Around each event it can reserve and release a lock
 * through JDEBsfnDriver and mark the event processed. The prev* fields and edbtLast carry state
 * from one event to the next. PollEventTransactionTables caches the table list per transaction
 * code.
 */
package com.dalrilio.atina.jdeconnector.internal.pollMBFEvent;

import com.dalrilio.atina.jdeconnector.internal.JDEBsfnDriver;
import com.dalrilio.atina.jdeconnector.internal.pollMBFEvent.PollEventTransactionTables.TableEvents;
import com.dalrilio.atina.jdeconnectorservice.JDEConnectorService;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectorException;
import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleException;
import com.jdedwards.system.connector.dynamic.spec.source.TableViewColumnInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.e1.bssvfoundation.base.IContext;
import oracle.e1.bssvfoundation.connection.IConnection;
import oracle.e1.bssvfoundation.services.IDBService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollEvent {
	// parameters
	private final static String MAX_QTY_TRANSACTIONS_TO_READ = "Max Qty Transactions to Read";
	private final static String MATCH_INTEROP_LINE_NUMBER = "Match Interop Line Number";
	private final static String LOCK_EVENT_PARAMENTER = "Lock Events";
	private final static String UPDATE_EVENT_PARAMENTER = "Update Events";
	private final static String RESPONSE_XML = "Reponse XML";

	// constants
	private final static boolean USE_SESSION_ID_YN = true;
	/**
	 * Passed to setIdXMLSessionIdle as the idle limit of the XML session.
	 */
	private final static int SESSION_IDLE = 30000;

	private final static Logger logger = LoggerFactory.getLogger(JDEConnectorService.class);
	// session parameters
	private final String user;
	private final String password;
	private final String environment;
	private final String role;
	private final int jdeSessionID;
	private final String serverName;
	private final int serverPort;
	private String transactionCode;
	private String documentType;
	private boolean matchEDILine;
	private int maxQtyToRead;
	private String edbtLast;
	// qty transactions read is a tmp internal value
	private String transactions;
	/**
	 * Starts as the count of unprocessed records found and is decremented per accepted
	 * transaction, so after a run it holds how many found records were not accepted.
	 */
	private int qtyTransactions;
	/**
	 * The prev* fields hold the keys of the last event returned by getNext. They are reset only by
	 * the constructor, so repeated runs on one instance keep comparing against the last event
	 * seen.
	 */
	private String prevEDUS;
	private String prevEDBT;
	private String prevEDTN;
	private String prevEDLN;
	private boolean lockEvents;
	private boolean updateEvents;
	private boolean reponseXML;
	// session variables
	private IContext context;
	private IConnection iConnection;
	private IDBService dbService;
	private final File tmpFolderCache;
	/**
	 * Maps an event key to a map from table name to that table's rows. It is filled only when
	 * reponseXML is false and holds only accepted transactions.
	 */
	private HashMap<String, HashMap<String, ArrayList<HashMap<String, Object>>>> transactionsAsObject;

	public PollEvent(String user, String password, String environment, String role, int jdeSessionID, String serverName,
			int serverPort, String entityType, Map<String, Object> entityData, IContext context, IConnection iConnection,
			IDBService dbService, File tmpFolderCache) {
		this.user = user;
		this.password = password;
		this.environment = environment;
		this.role = role;
		this.jdeSessionID = jdeSessionID;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.tmpFolderCache = tmpFolderCache;
		this.context = context;
		this.iConnection = iConnection;
		this.dbService = dbService;
		transactionCode = "";
		maxQtyToRead = 0;
		prevEDUS = "";
		prevEDBT = "";
		prevEDTN = "";

		// Settings are read only for this entity type; for any other type the flags keep Java
		// defaults (false), edbtLast stays null and maxQtyToRead stays 0.
		if (entityType.compareTo("Capture Event Transactions") == 0) {
			this.transactionCode = (String) entityData.get("Transaction Code");
			this.edbtLast = (String) entityData.get("Last Batch Number (EDBT)");

			// The limit may arrive as a String, parsed with Integer.parseInt and throwing
			// NumberFormatException if not numeric, or as an Integer; any other type leaves it at
			// 0, and a limit of 0 makes the read loop below take no events.
			if (entityData.get(PollEvent.MAX_QTY_TRANSACTIONS_TO_READ) instanceof String) {
				this.maxQtyToRead = Integer.parseInt((String) entityData.get(PollEvent.MAX_QTY_TRANSACTIONS_TO_READ));
			}

			if (entityData.get(PollEvent.MAX_QTY_TRANSACTIONS_TO_READ) instanceof Integer) {
				this.maxQtyToRead = (Integer) entityData.get(PollEvent.MAX_QTY_TRANSACTIONS_TO_READ);
			}

			// Defaults when the value is missing or not a Boolean: match line number true, lock
			// events false, update events true, response XML true.
			if (entityData.get(PollEvent.MATCH_INTEROP_LINE_NUMBER) instanceof Boolean) {
				this.matchEDILine = (Boolean) entityData.get(PollEvent.MATCH_INTEROP_LINE_NUMBER);
			} else {
				this.matchEDILine = true;
			}

			if (entityData.get(PollEvent.LOCK_EVENT_PARAMENTER) instanceof Boolean) {
				this.lockEvents = (Boolean) entityData.get(PollEvent.LOCK_EVENT_PARAMENTER);
			} else {
				this.lockEvents = false;
			}

			if (entityData.get(PollEvent.UPDATE_EVENT_PARAMENTER) instanceof Boolean) {
				this.updateEvents = (Boolean) entityData.get(PollEvent.UPDATE_EVENT_PARAMENTER);
			} else {
				this.updateEvents = true;
			}

			if (entityData.get(PollEvent.RESPONSE_XML) instanceof Boolean) {
				this.reponseXML = (Boolean) entityData.get(PollEvent.RESPONSE_XML);
			} else {
				this.reponseXML = true;
			}
		}

	}

	public String getEdbtLast() {
		return edbtLast;
	}

	public int getQtyTransactions() {
		return qtyTransactions;
	}

	public String getTransactions() {
		return transactions;
	}

	public HashMap<String, HashMap<String, ArrayList<HashMap<String, Object>>>> getTransactionsAsObject() {
		return transactionsAsObject;
	}

	public void setTransactionsAsObject(HashMap<String, HashMap<String, ArrayList<HashMap<String, Object>>>> transactionsAsObject) {
		this.transactionsAsObject = transactionsAsObject;
	}

	private boolean matchPrevious(PollEventTrasactionUnprocessed event) {
		boolean matched = true;
		String edus = (String) event.getTransactionParameters().get("EDUS");
		String edbt = (String) event.getTransactionParameters().get("EDBT");
		String edtn = (String) event.getTransactionParameters().get("EDTN");
		String edln = (String) event.getTransactionParameters().get("EDLN");

		matched = matched && edus.compareTo(prevEDUS) == 0 && edbt.compareTo(prevEDBT) == 0
				&& edtn.compareTo(prevEDTN) == 0;
		if (matchEDILine)
			matched = matched && edln.compareTo(prevEDLN) == 0;

		return matched;
	}

	/**
	 * Skips events that match the previous one and records the keys of the event it returns.
	 * Returns null when every remaining event matches, which ends the caller's loop. The caller
	 * must check hasNext before calling.
	 */
	private PollEventTrasactionUnprocessed getNext(Iterator<PollEventTrasactionUnprocessed> events) {
		PollEventTrasactionUnprocessed event = events.next();
		while (matchPrevious(event)) {
			if (!events.hasNext())
				return null;
			event = events.next();
		}

		prevEDUS = (String) event.getTransactionParameters().get("EDUS");
		prevEDBT = (String) event.getTransactionParameters().get("EDBT");
		prevEDTN = (String) event.getTransactionParameters().get("EDTN");
		prevEDLN = (String) event.getTransactionParameters().get("EDLN");

		return event;
	}

	/**
	 * Builds a map from table name to column metadata for the transaction code, in the order the
	 * cached table list yields them.
	 */
	public HashMap<String, ArrayList<TableViewColumnInfo>> getEventMetadata() throws JDESingleConnectorException {
		logger.debug("MULESOFT - PollEvent: getEventMetadata() BEGIN Transaction Code: {}", transactionCode);
		HashMap<String, ArrayList<TableViewColumnInfo>> returnValue = new LinkedHashMap<String, ArrayList<TableViewColumnInfo>>();
		PollEventTransactions pollEvents = new PollEventTransactions(this.transactionCode, this.documentType, 0,
				this.edbtLast, "EVENT", this.user, this.password, this.environment, this.role, this.serverName,
				this.serverPort);
		pollEvents.setDbService(this.dbService);

		// The folder-taking getInstance is called first; the table list is loaded from the
		// database only when the cache has no entry for this code.
		PollEventTransactionTables tablesToProcess = PollEventTransactionTables.getInstance(tmpFolderCache);
		if (!tablesToProcess.existTransactionCode(transactionCode)) {
			pollEvents.getTableToProcessUsingDB(context, iConnection, jdeSessionID);
		}

		// The result is filled from the cached tables, whether or not they were just loaded.
		Iterator<TableEvents> tables = PollEventTransactionTables.getInstance().getTables(transactionCode);
		while (tables.hasNext()) {
			TableEvents table = tables.next();
			logger.debug(
					"MULESOFT - PollEvent: getInteropUnprocessed() Process Table ******************************************** ");
			logger.debug("MULESOFT - PollEvent: getInteropUnprocessed() Table: {} with Transaction Type {} Qty Columns {}", table.getTableName(), table.getTableTransactionType(), table.getMetadataColumns().size());
			returnValue.put(table.getTableName(), table.getMetadataColumns());
		}

		logger.debug("MULESOFT - PollEvent: getEventMetadata() END Transaction Code: {}", transactionCode);
		return returnValue;
	}

	/**
	 * For each distinct event, up to maxQtyToRead, it optionally reserves the event, reads every
	 * table's rows, optionally marks the event updated, and keeps the result only if all required
	 * steps succeeded. Afterwards transactions or transactionsAsObject, edbtLast and
	 * qtyTransactions hold the outcome.
	 */
	public void getInteropUnprocessed() throws JDESingleConnectorException {
		logger.debug(
				"****************************************************************************************************** ");
		logger.debug(
				"MULESOFT - PollEvent: getInteropUnprocessed() BEGIN ****************************************************** ");
		logger.debug(
				"****************************************************************************************************** ");
		logger.debug("MULESOFT - PollEvent: getInteropUnprocessed() Transaction Code: {}", this.transactionCode);
		logger.debug("MULESOFT - PollEvent: getInteropUnprocessed() Last EDBT: {}", this.edbtLast);
		logger.debug("MULESOFT - PollEvent: getInteropUnprocessed() Max Qty Transactions to Read: {}",
				this.maxQtyToRead);
		boolean transactionUpdated = false;
		PollEventTransactions pollEvents = new PollEventTransactions(this.transactionCode, this.documentType, 0,
				this.edbtLast, "EVENT", this.user, this.password, this.environment, this.role, this.serverName,
				this.serverPort);
		pollEvents.setDbService(this.dbService);

		// Manage Session
		pollEvents.setIdXMLSession("");
		pollEvents.setbUseIdSession(USE_SESSION_ID_YN);
		pollEvents.setIdXMLSessionIdle(SESSION_IDLE);

		// get tables to process in the interoperability phase
		logger.debug(
				"MULESOFT - PollEvent: getEDIUnprocessed() Get Tables To Process ************************************** ");
		PollEventTransactionTables tablesToProcess = PollEventTransactionTables.getInstance(tmpFolderCache);
		// In XML mode the table list comes from getTableToProcess; otherwise it is read through
		// the database connection.
		if (!tablesToProcess.existTransactionCode(transactionCode)) {
			if (reponseXML)
				pollEvents.getTableToProcess();
			else
				pollEvents.getTableToProcessUsingDB(context, iConnection, jdeSessionID);
		}

		pollEvents.setQtyRecordsMax(this.maxQtyToRead);

		// get header file
		logger.debug("MULESOFT - PollEDIEvent: getEDIUnprocessed() Get Header File ******************************************** ");
		String tableHeader = PollEventTransactionTables.getInstance().getHeaderFile(transactionCode);
		// Without a header table no unprocessed events can be fetched, so the run stops here.
		if (tableHeader.isEmpty()) {
			throw new JDESingleConnectorException("There is not header table in F47002 for this event type");
		}
		logger.debug("MULESOFT - PollEDIEvent: getEDIUnprocessed()  Header File: " + tableHeader);

		// get events unproccessed
		pollEvents.setQtyRecordsMax(this.maxQtyToRead);
		if (reponseXML) {
			pollEvents.getUnprocessedEvents(tableHeader);
		} else {
			pollEvents.getUnprocessedEventsUsingDB(context, iConnection, tableHeader, this.maxQtyToRead);
		}
		this.qtyTransactions = pollEvents.getQtyRecords();

		// get transactions
		StringBuilder allTransactions = new StringBuilder();
		allTransactions.append("<?xml version='1.0' ?>");
		allTransactions.append("<TRANSACTIONS>");
		transactionsAsObject = new HashMap<String, HashMap<String, ArrayList<HashMap<String, Object>>>>();
		transactions = "";
		// With no unprocessed records the loop is skipped, leaving an empty TRANSACTIONS document
		// in XML mode or an empty map otherwise.
		if (this.qtyTransactions > 0) {
			Iterator<PollEventTrasactionUnprocessed> events = pollEvents.getTransactions();
			int currentRecPollEvent = 0;
			boolean transactionLockedPollEvent = false;
			boolean transactionsHasBeenProcessedPrev = false;
			boolean bExit = false;

			// Stops when events run out, when maxQtyToRead distinct events have been taken, or
			// when bExit is set by a lock or update failure after the first event.
			while ((events.hasNext()) && (currentRecPollEvent < this.maxQtyToRead) && (!bExit)) {
				// document
				StringBuilder dataStrTransaction = new StringBuilder();
				transactionUpdated = false;
				PollEventTrasactionUnprocessed event = getNext(events);
				if (event == null)
					break;

				currentRecPollEvent++;
				String edus = (String) event.getTransactionParameters().get("EDUS");
				String edbt = (String) event.getTransactionParameters().get("EDBT");
				String edtn = (String) event.getTransactionParameters().get("EDTN");
				String edln = (String) event.getTransactionParameters().get("EDLN");
				logger.debug("MULESOFT - PollEvent: Event () EDUS: {}", edus);
				logger.debug("MULESOFT - PollEvent: Event () EDBT: {}", edbt);
				logger.debug("MULESOFT - PollEvent: Event () EDTN: {}", edtn);
				logger.debug("MULESOFT - PollEvent: Event () EDLN: {}", edln);

				// get transaction based in the parameters
				// create table into the z file to apply the transaction when
				// updating
				Iterator<TableEvents> tables = PollEventTransactionTables.getInstance()
						.getTables(this.transactionCode);
				String key = "";
				// A line number of ".000" is written as "0.000" in the key; for example EDUS "ABC
				// ", EDBT "123", EDTN "45", EDLN ".000" give the key "ABC-123-45-0.000". Other
				// parts are trimmed.
				if (edln.compareTo(".000") == 0) {

					key = edus.trim() + "-" + edbt.trim() + "-" + edtn.trim() + "-" + "0.000";
				} else {
					key = edus.trim() + "-" + edbt.trim() + "-" + edtn.trim() + "-" + edln.trim();
				}
				dataStrTransaction.append("<TRANSACTION ETYPE='" + transactionCode + "' EDUS='" + edus + "' EDBT='"
						+ edbt + "' EDTN='" + edtn + "' EDLN='" + edln + "' EKEY='" + key + "'>");

				transactionsHasBeenProcessedPrev = false;
				transactionLockedPollEvent = false;
				// The reservation succeeds only when F00095ReserveObject returns an empty
				// szErrorMessageID; any other message leaves the event unlocked, so its tables are
				// not read and it is not accepted.
				if (lockEvents) {
					// lock object
					transactionLockedPollEvent = false;
					Map<String, Object> entityDataBSFPollEvent = new HashMap<String, Object>();
					entityDataBSFPollEvent.put("szGenericKey",
							key);
					entityDataBSFPollEvent.put("cSuppressErrorMessage", "1");
					entityDataBSFPollEvent.put("szNameObject", "MULE");
					entityDataBSFPollEvent.put("szUserId", this.user);
					entityDataBSFPollEvent.put("szApplication", "MULE");
					entityDataBSFPollEvent.put("cModeOfProcessing", " ");
					try {
						Map<String, Object> result = JDEBsfnDriver.getInstance().callJDEBsfn(jdeSessionID,
								"F00095ReserveObject", entityDataBSFPollEvent, 0, tmpFolderCache);
						String errorMsg = (String) result.get("szErrorMessageID");
						if (errorMsg.isEmpty()) {
							transactionLockedPollEvent = true;
						}
					} catch (JDESingleException e) {
						logger.error("MULESOFT - PollEvent Error Cannot Reserve Transaction", e);
						// A failure on the first event is raised to the caller, while a later one
						// keeps the events already accepted and ends the loop after this event.
						if (currentRecPollEvent <= 1) {
							throw new JDESingleConnectorException("Cannot Reserve Transaction", e);
						} else {
							bExit = true;
						}
					}
				} else {
					// Without locking every event is treated as locked so the table loop and
					// update still run.
					transactionLockedPollEvent = true;
				}

				// process all tables for each transaction
				while ((tables.hasNext()) && (bExit == false) && (transactionLockedPollEvent)) {
					TableEvents table = tables.next();

					logger.debug(
							"MULESOFT - PollEvent: getInteropUnprocessed() Process Table ******************************************** ");
					logger.debug("MULESOFT - PollEvent: getInteropUnprocessed() Table: " + table.getTableName());
					logger.debug(
							"MULESOFT - PollEvent: getInteropUnprocessed() ---------------------------------------------------------- ");

					// In XML mode each table's rows are wrapped in a TABLE_<type> element carrying
					// its name and type.
					if (reponseXML)
						dataStrTransaction.append("<TABLE_" + table.getTableTransactionType() + " NAME='"
								+ table.getTableName() + "' TYPE='" + table.getTableTransactionType() + "'>");

					// get transactions/rows for the current table
					Map<String, String> parameters = new HashMap<String, String>();
					// The table name and the four event keys are passed as the %1% to %5%
					// parameters.
					parameters.put("%1%", table.getTableName());
					parameters.put("%2%", edus);
					parameters.put("%3%", edbt);
					parameters.put("%4%", edtn);
					parameters.put("%5%", edln);
					String xmlFile = "PollEvent_CreateList_ZFile.xml";
					// Table types "2" and "4" use the detail template; all other types use the
					// plain one.
					if (table.getTableTransactionType().equals("2") || table.getTableTransactionType().equals("4"))
						xmlFile = "PollEvent_CreateList_ZFile_Detail.xml";
					else
						xmlFile = "PollEvent_CreateList_ZFile.xml";

					boolean processed = false;
					if (reponseXML)
						processed = pollEvents.getTransactionFiles(xmlFile, parameters, tableHeader);
					else
						processed = pollEvents.getTransactionFilesUsingDB(context, iConnection,
								table.getTableTransactionType(), parameters, table.getTableName());

					// a processed header table marks the transaction as
					// already processed, so its tables are skipped
					if (table.getTableName().compareTo(tableHeader) == 0) {
						transactionsHasBeenProcessedPrev = processed;
						if (transactionsHasBeenProcessedPrev)
							break;
					}

					if (reponseXML)
						dataStrTransaction.append(pollEvents.getTransaction());
					else {
						// In object mode the table's rows are added under the event key, creating
						// the inner map on the first table for that key.
						if (transactionsAsObject.containsKey(key)) {
							transactionsAsObject.get(key).put(table.getTableName(), pollEvents.getTransactionAsObject());
						} else {
							HashMap<String, ArrayList<HashMap<String, Object>>> tableProcessed = new HashMap<String, ArrayList<HashMap<String, Object>>>();
							tableProcessed.put(table.getTableName(), pollEvents.getTransactionAsObject());
							transactionsAsObject.put(key, tableProcessed);
						}
					}
					if (reponseXML)				
						dataStrTransaction.append("</TABLE_" + table.getTableTransactionType() + ">");
				}

				if (reponseXML)
					dataStrTransaction.append("</TRANSACTION>");

				// The update runs only for a locked event not already processed. It counts as done
				// when cErrorEncountered is null, empty or a single space. With updateEvents false
				// the event is treated as updated without any call.
				if (updateEvents) {
					if (transactionLockedPollEvent && !transactionsHasBeenProcessedPrev) {

						Map<String, Object> entityDataBSFPollEvent = new HashMap<String, Object>();
						entityDataBSFPollEvent.put("szTypeTransaction", this.transactionCode);
						entityDataBSFPollEvent.put("szUserId", edus);
						entityDataBSFPollEvent.put("szBatchNumber", edbt);
						entityDataBSFPollEvent.put("szTransactionNumber", edtn);
						entityDataBSFPollEvent.put("mnLineNumber", edln);
						entityDataBSFPollEvent.put("cErrorEncountered", "");
						try {
							Map<String, Object> result = JDEBsfnDriver.getInstance().callJDEBsfn(this.jdeSessionID,
									"UpdateUneditedTransactionTableAs", entityDataBSFPollEvent, 0,
									tmpFolderCache);
							String errorMsg = (String) result.get("cErrorEncountered");
							if ((errorMsg == null) || (errorMsg.isEmpty()) || (errorMsg.compareTo(" ") == 0)) {
								transactionUpdated = true;
							}
						} catch (JDESingleConnectorException e) {
							logger.debug("MULESOFT - PollEvent: getInteropUnprocessed() Error Updating Transactions");
							// As with the reservation, a failed update on the first event is
							// raised, while a later one ends the loop and leaves this event
							// unaccepted.
							if (currentRecPollEvent <= 1)
								throw new JDESingleConnectorException("Cannot Update Transaction", e);
							else
								bExit = true;
						}
					}
				} else
					transactionUpdated = true;

				// we will not consider the edi transaction processed until is
				// updated successfully and all files were processed
				// we will not update the EDBTEventProcess if some interop
				// transaction was not process
				if (transactionLockedPollEvent && transactionUpdated && !transactionsHasBeenProcessedPrev) {
					if (reponseXML)
						allTransactions.append(dataStrTransaction.toString());
					this.edbtLast = edbt;
					this.qtyTransactions--;
				} else if (!reponseXML)
					transactionsAsObject.remove(key);

				// The reservation is released whenever locking is on, even if reserving failed. A
				// failure here is only logged and does not stop the loop.
				if (lockEvents) {
					// unlock object
					transactionLockedPollEvent = false;
					Map<String, Object> entityDataBSF = new HashMap<String, Object>();
					entityDataBSF.put("szGenericKey",
							key);
					entityDataBSF.put("szNameObject", "MULE");
			
					entityDataBSF.put("szUserId", this.user);
					entityDataBSF.put("szApplication", "MULE");
					try {

						JDEBsfnDriver.getInstance().callJDEBsfn(this.jdeSessionID, "F00095RemoveReservation",
								entityDataBSF, 0, tmpFolderCache);
						transactionLockedPollEvent = false;
					} catch (JDESingleConnectorException e) {
						logger.error("MULESOFT - PollEDIEvent Error Cannot Reserve Transaction", e);
					}
				}
			}
		}
		// Only XML mode closes the root element; otherwise transactions stays the empty string set
		// before the loop.
		if (reponseXML) {
			allTransactions.append("</TRANSACTIONS>");
			this.transactions = allTransactions.toString();
		}

		// reset the session
		pollEvents.setIdXMLSession("");

		logger.debug("MULESOFT - PollEvent: getTransactionsUnprocessed() XML Size: "
				+ Integer.toString(this.transactions.length()));
		logger.debug("MULESOFT - PollEvent: getTransactionsUnprocessed() XML: " + this.transactions);
		logger.debug("MULESOFT - PollEvent: getTransactionsUnprocessed() Last EDBT: " + this.edbtLast);
		logger.debug(
				"MULESOFT - PollEvent: getInteropUnprocessed() END ************************************************** ");
	}
}
