/*
 * Turns each captured data operation into a JMS MapMessage and sends it through a JMSSender.
 * Column values become map entries keyed by column name, and operation details such as position,
 * type and table become message properties. init must run before any event: it merges the
 * handler's setter values into the connection properties through MsgHelper and creates the sender,
 * except in nop mode. In operation mode operationAdded sends each operation at once; in
 * transaction mode transactionCommit sends every operation of the transaction, and the JMS session
 * is then committed. doSend gates every write to the message, and the byte and message counters
 * feed reportStatus.
 */
package oracle.goldengate.messaging.handler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsColumnComposite;
import oracle.goldengate.datasource.DsColumnValue;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.filter.TableFilter;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.messaging.JMSSender;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ------------------------------------------------------------------------------------------------------------------------
/**
 * Handler that sends each operation as a JMS MapMessage, one map entry per
 * column.
 */
public class JmsMapMsgHandler extends AbstractHandler implements MessagingHandler {
	// ------------------------------------------------------------------------------------------------------------------------

	private static final Logger logger = LoggerFactory.getLogger(JmsMapMsgHandler.class);
	
	/**
	 * Holds the connection, destination and listener settings; most setters and getters here only
	 * delegate to it, and it is built in the constructor with a reference to this handler.
	 */
	protected final MsgHelper msgH;

	// instance specific
	private long bytesSent = 0;
	/**
	 * Approximate size of every message built, counted even when sending is off; bytesSent counts
	 * only messages actually handed to the sender.
	 */
	private long bytesProcessed = 0;

	/**
	 * Stays null until init creates it, and stays null in nop mode, so code that uses it checks
	 * for null or goes through doSend.
	 */
	private JMSSender jmssender = null;

	/**
	 * Copied from the configuration in init; when true no sender is created, so doSend is false
	 * and messages are built only for counting.
	 */
	private boolean no_op = false;

	// info/statistics

	private long numOps = 0;
	/**
	 * Incremented on every transactionCommit call, in either mode.
	 */
	private long numTx = 0;

	private long numMsgSent = 0;

	/**
	 * Set at construction; reportStatus measures elapsed time from here.
	 */
	private final Date startTime = new Date();

	/**
	 * Static, so it is shared by all instances: incremented in the constructor and decremented in
	 * destroy.
	 */
	private static final InstanceCounter counter = new InstanceCounter(1, JmsMapMsgHandler.class);

	/**
	 * Null by default; a SQL NULL column is then stored as a null map entry and counted as 2
	 * bytes.
	 */
	private String nullChar = null;
	/**
	 * Written for insert/update columns flagged missing; its length is added to the byte estimate.
	 */
	private String missingChar = "";
	/**
	 * When non-empty, it is prefixed to each non-null value and the result is sent as a string,
	 * which bypasses type parsing in setMsgParseColumn.
	 */
	private String presentChar = null;

	/**
	 * True sends every value as its text form; false parses values by their JDBC type in
	 * setMsgParseColumn.
	 */
	private boolean useStringValues = true;

	/**
	 * Runtime switch read by doSend; with it on, messages are still built and counted in
	 * bytesProcessed but not sent.
	 */
	private boolean disableSendingMessages = false;

	/**
	 * Boxed so that null means setLocalTX was never called; isSetLocalTX tests exactly that.
	 */
	private Boolean useLocalTx = null;

	// ------------------------------------------------------------------------------------------------------------------------

	public JmsMapMsgHandler() {
		// Starts in operation mode; operationAdded and transactionCommit read getMode to decide
		// which one sends.
		super(TxOpMode.op); // operation mode
		counter.increment();
		if (logger.isTraceEnabled())
			logger.trace(counter + ", mapped jms handler");
		// Created last, after the counter is updated, and given this handler so it can act on its
		// behalf.
		msgH = new MsgHelper(this);
	}

	
	
	// ------------------------------------------------------------------------------------------------------------------------

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		
		// allow superclass for starters
		super.init(conf, metaData);
		
		// we want hooks into custom listeners early
		
		for( GGMessageLifeCycleListener m : getLifeCycleListeners() )
			m.init(conf, metaData);
		
		// then user props
		
		Properties moreProps = getCustomProperties();
		// Only one source is used: a non-empty custom properties set wins, otherwise the inline
		// configuration properties are taken.
		if (moreProps != null && moreProps.size() > 0)
			logger.info("Loading additional properties from external properties file:" + moreProps);
		else {
			moreProps = conf.getProperties();
			logger.info("Using existing JMS properties set inline config file:" + moreProps);
		}

		// Must be read before the sender is created at the end of init, which it can suppress.
		this.no_op = conf.isNopMode();

		// first, update the direct parameters instead of that in the prop files
		msgH.updateProp("gg.jmshandler.timetolive",
				isSetTimeToLive() ? getTimeToLive() : null, moreProps);

		// Each updateProp call passes the value from the handler's setter, or null when that
		// option was never set here, into moreProps under the given key before the sender is built
		// from them.
		msgH.updateProp("gg.jmshandler.priority", isSetPriority() ? getPriority() : null,
				moreProps);

		msgH.updateProp("gg.jmshandler.destination",
				isSetDestination() ? getDestination() : null, moreProps);

		msgH.updateProp("gg.jmshandler.physicalDestination",
				isSetPhysicalDestination() ? getPhysicalDestination() : null, moreProps);

		msgH.updateProp("gg.jmshandler.queueortopic",
				isSetDestinationType() ? getDestinationType() : null, moreProps);

		msgH.updateProp("gg.jmshandler.sessionmode", isSetSessionMode() ? getSessionMode() : null,
				moreProps);

		msgH.updateProp("gg.jmshandler.user", isSetUser() ? getUser() : null, moreProps);
		msgH.updateProp("gg.jmshandler.password", isSetPassword() ? getPassword() : null,
				moreProps);

		msgH.updateProp("gg.jmshandler.persistent",
				isSetPersistent() ? isPersistent() : null, moreProps);

		// Reads the field directly because there is no getter; it is null unless setLocalTX was
		// called.
		msgH.updateProp("gg.jmshandler.localtx", isSetLocalTX() ? useLocalTx : null,
				moreProps);
		
		msgH.updateProp("gg.jmshandler.connection.url",
				isSetConnectionUrl() ? getConnectionUrl() : null, moreProps);

		msgH.updateProp("gg.jmshandler.connectionfactory",
				isSetConnectionFactoryJndiName() ? getConnectionFactoryJndiName() : null, moreProps);

		msgH.updateProp("gg.jmshandler.usejndi", isSetUseJndi() ? isUseJndi() : null,
				moreProps);

		msgH.updateProp("gg.jmshandler.connection.factoryclass",
				isSetConnectionFactoryClass() ? getConnectionFactoryClass() : null,
				moreProps);

		
		// Built once, after all properties are merged; a repeated init keeps the existing sender,
		// and nop mode leaves it null.
		if (jmssender == null && !no_op)
			jmssender = initJmsSender(moreProps);

	}

	// ------------------------------------------------------------------------------------------------------------------------

	private final boolean doSend() {
		// All three must hold: sending not disabled, a sender exists, and not nop mode.
		return !disableSendingMessages && jmssender != null && !no_op;
	}

	
	public boolean isSendDisabled() { return disableSendingMessages; }

	/**
	 * Can be flipped at any time; later operations are still built and counted but not sent.
	 */
	public void setSendDisabled(boolean flag) { disableSendingMessages = flag; }

	
	/**
	 * The value to assign to a (map) message when the GG value for the column is
	 * NULL (which is the default behavior when EXCLUDECOLS is used as an option in
	 * the GG trail).
	 */
	public void setNullChar(String n) {
		this.nullChar = n;
	}

	/**
	 * The value to assign to a (map) message when the GG value for the column is
	 * missing.
	 */
	public void setMissingChar(String n) {
		this.missingChar = n;
	}

	/**
	 * The prepend value to use in front of the GG value for the field for present
	 * column values (any non-SQL NULL values).
	 */
	public void setPresentChar(String n) {
		this.presentChar = n;
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * The queue (or topic) name (name provider by your JMS provider that should
	 * receive the messages.)
	 */
	public void setDestination(String queueOrTopicName) {
		msgH.setDestination(queueOrTopicName);
	}

	/**
	 * The physical queue name (name in the JMS provider that should receive the
	 * messages.)
	 */
	public void setPhysicalDestination(String destination) {
		msgH.setPhysicalDestination(destination);
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public void setIncludeTables(String listOfTables) {
		// The filter takes the handler's mode at the moment this setter runs.
		TableFilter filter = new TableFilter();
		filter.setInclude(listOfTables);
		filter.setMode(this.getMode());
		// Registered with the superclass, which holds the filter list shown by getDescription.
		super.addFilter(filter);
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public void setExcludeTables(String listOfTables) {
		// Same as include, but with an exclude list; the mode is again taken at call time.
		TableFilter filter = new TableFilter();
		filter.setExclude(listOfTables);
		filter.setMode(this.getMode());
		super.addFilter(filter);
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Whether to send *all* of the values as Strings. This is the default behavior;
	 * otherwise values are parsed according to their column type.
	 */
	public void setStringValues(boolean stringValues) {
		this.useStringValues = stringValues;
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * A new Tx is beginning. Nothing to do here beyond the superclass.
	 */
	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		return super.transactionBegin(e, tx);

	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * An INSERT, UPDATE, etc operation occurred. In operation mode, the operation
	 * is sent as its own message right away.
	 */
	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
		final boolean isDebugEnabled = logger.isDebugEnabled();
		final boolean isOpMode = this.getMode().isOperationMode();

		// The superclass runs first, and its status is kept unless sending fails.
		GGDataSource.Status retVal = super.operationAdded(e, tx, op);
		// Counts every call, in either mode, whether or not anything is sent.
		numOps++;

		// Only operation mode sends here; transaction mode defers all sends to transactionCommit.
		if (isOpMode) {

			// looping over operations only...

			TableMetaData tMeta = op.getTableMetaData();
			// A failed build or send does not throw; it only turns the returned status into ABEND.
			if (!sendMessage(op, tMeta, tx)) {
				retVal = GGDataSource.Status.ABEND;
				if (isDebugEnabled)
					logger.debug("Operation can't be delivered, set return status to ABEND (" + retVal + ")");
			}
			
		}

		if (isDebugEnabled)
			logger.debug("operation 'add' event, status='" + retVal + "'" + " (op count #" + numOps + ", mode="
					+ this.getMode() + " (opMode? " + isOpMode + "): " + op.toString());

		return retVal;
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Transaction is ending and we're being asked to commit. In TX mode, each
	 * operation of the transaction is sent here. If an operation can't be
	 * delivered, ABEND is returned without committing; otherwise the JMS session is
	 * committed.
	 */
	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {

		final boolean isDebugEnabled = logger.isDebugEnabled();

		GGDataSource.Status retVal = super.transactionCommit(e, tx);
		// Counted before any send, so a transaction that ends in ABEND is still included.
		numTx++;

		// In transaction mode all of the transaction's operations are sent here, in iteration
		// order, one message each.
		if (this.getMode().isTransactionMode()) {
			if (isDebugEnabled)
				logger.debug("commit tx, id=" + tx.getTranID() + " (tx count #" + numTx + "), mode=" + this.getMode()
						+ " (TX mode), sending TX ( " + tx.getSize() + " ops)");
			// we're now in a full blown transaction send mode, send each operations in a tx
			for (DsOperation op : tx) {

				final TableMetaData tMeta = op.getTableMetaData();
				if (sendMessage(op, tMeta, tx)) {
					if (isDebugEnabled)
						logger.debug("  in TX mode, sent tx op: " + op);
				} else {
					if (isDebugEnabled)
						logger.debug("Transaction's operation can't be delivered: " + op);
					// Returns on the first failure, so later operations are not sent and the JMS
					// commit below is skipped.
					retVal = GGDataSource.Status.ABEND;
					return retVal;
				}
				
			}
			
			
			
		} else
			if (isDebugEnabled)
				logger.debug("commit tx, id=" + tx.getTranID() + " (tx count #" + numTx + "), mode=" + this.getMode()
						+ " (not TX mode), NOT sending TX ( " + tx.getSize() + " ops)");

		// The session is committed in either mode, so in operation mode the messages sent earlier
		// by operationAdded are committed together here.
		if (doSend()) {

			try {
				jmssender.commit();
			} catch (JMSException ex) {
				logger.error("JMS Error on commit.", ex);
				// A commit failure is thrown as an unchecked GGException rather than returned as
				// ABEND.
				throw new GGException("JMS Error on commit.", ex);
			}

		}
		
		return retVal;
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Start the tx
	 * @param id
	 * @param flags
	 */
	@Override
	public void groupStart(GGTranID id, int flags) {

		super.groupStart(id, flags);
		
	}

	/**
	 * End the tx
	 * @param id
	 * @param flags
	 */
	@Override
	public void groupEnd(GGTranID id, int flags) {
		super.groupEnd(id, flags);	
	}

	/**
	 * Prepare the tx
	 * @param id
	 * @return 0 on success, -1 if the JMS commit fails
	 */
	@Override
	public int groupPrepare(GGTranID id) {
		// The superclass result is not used; only the JMS commit decides the value returned.
		super.groupPrepare(id);
		int ret = 0;
		try {
			// The JMS session is committed at prepare time (there is none in nop mode). A failure
			// is reported as -1 rather than thrown.
			if (jmssender != null)
				jmssender.commit();
		} catch (JMSException ex) {
			logger.warn("Unable to commit JMS transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA()
					+ ". " + ex.getLocalizedMessage());
			// -1 reports the failed commit to the caller instead of an exception.
			ret = -1;
		}

		return ret;

	}

	/**
	 * Commit the tx
	 * @param id
	 * @param onePhase
	 */
	@Override
	public void groupCommit(GGTranID id, boolean onePhase) {

		super.groupCommit(id, onePhase);
	}

	/**
	 * Rollback the tx
	 * @param id
	 */
	@Override
	public void groupRollback(GGTranID id) {
		super.groupRollback(id);
		try {
			// Checks only for a sender, not doSend, so a rollback is still attempted while sending
			// is disabled.
			if (jmssender != null)
				jmssender.rollback();
		} catch (JMSException ex) {
			// The failure is only logged; the method returns normally.
			logger.warn("Unable to rollback JMS transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA()
					+ "  (ignoring)");
		}
	}

	/**
	 * The Tx is being rolled back. Roll back the JMS session.
	 */
	@Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
		// Rolls back only when doSend holds; the superclass is called afterwards in either case.
		if (doSend()) {
			try {
				jmssender.rollback();
			} catch (JMSException ex) {
				logger.error("JMS Error on commit.", ex);
				// As with commit, a rollback failure is thrown as an unchecked GGException.
				throw new GGException("JMS Error on commit.", ex);
			}
		}

		return super.transactionRollback(e, tx);

	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * This is an end-of-life tidy up method. It's a chance to release any resources.
	 */
	@Override
	public void destroy() {
		logger.trace("destroy handler + " + counter);
		// The sender is released before the superclass cleans up, and it is skipped when it was
		// never created.
		if (jmssender != null)
			jmssender.destroy();
		super.destroy();
		// Decremented last, matching the increment in the constructor.
		counter.decrement();
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * The description is required by GG.
	 */
	public String getDescription() {
		// Includes the current mode and the filters from the superclass.
		return "JMS MapMessage handler " + " (" + this.getMode().getDescription() + "), filters="
				+ Convert.listToString(this.getFilters());
	}

	// ------------------------------------------------------------------------------------------------------------------------

	private void setMsg(MapMessage msg, String name, Object value) throws JMSException {
		// Logged even when not sending, so debug output shows every field that would be set.
		if (logger.isDebugEnabled())
			logger.debug("  " + name + ": " + value);
		// The guard lets callers pass a null message when sending is off.
		if (doSend())
			msg.setObject(name, value);
	}


	/**
	 * Writes one non-null, present column and returns an approximate byte size; callers handle SQL
	 * NULL and missing values first, since those throw here.
	 */
	private long setMsgParseColumn(MapMessage msg, String cName, DsColumnValue col, ColumnMetaData cmeta)
			throws JMSException {
		final boolean isDebugEnabled = logger.isDebugEnabled();

		long sz = 0;

		if (col.isValueNull()) {
			throw new UnsupportedOperationException("Column value is set to SQL NULL");

		} else {
			if (col.isMissing()) {
				throw new UnsupportedOperationException("Column value is MISSING");

			} else {

				// String mode stores the raw text and counts its length in characters.
				if (useStringValues) {

					// we're configured to set all values to string regardless of their true type
					setMsg(msg, cName, col.getValue());
					sz += col.getValue().length();

				} else {

					// parse column value based on its type, if we understand it

					if (isDebugEnabled)
						logger.debug("Parse column data: colName=" + cName + "(type=" + cmeta.getDataType() + "): " + col);

					// Typed mode picks a Java type from the column's JDBC type; text that does not
					// parse throws, and sendMessage turns that into a false result.
					switch (cmeta.getDataType().getJDBCType()) {
					case Types.BIT:
					case Types.TINYINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						// Integer.parseInt accepts only whole numbers, so text such as "1.0"
						// throws NumberFormatException.
						int tmp = Integer.parseInt(col.getValue());
						setMsg(msg, cName, tmp);
						// Integer-like values are counted as a fixed 4 bytes.
						sz += 4;
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
					case Types.FLOAT:
					case Types.DOUBLE:
					case Types.REAL:
						// All decimal-like types become double, for example "12.50" becomes 12.5,
						// counted as 8 bytes.
						setMsg(msg, cName, Double.parseDouble(col.getValue()));
						sz += 8;
						break;
					case Types.NULL:
						logger.warn("using NULL value in MapMessage, colName=" + cName + ", col=" + col + ", meta=" + cmeta);
						// For the NULL type the column object itself is stored, not its text.
						setMsg(msg, cName, col);
						sz += 2;
						break;
				
					
					case Types.VARCHAR:
					case Types.CHAR:
						setMsg(msg, cName, col.getValue());
						sz += col.getValue().length();
						break;
						
					// Boolean.parseBoolean yields true only for "true" in any letter case, so "1"
					// or "Y" become false.
					case Types.BOOLEAN:
						setMsg(msg, cName, Boolean.parseBoolean(col.getValue()));
						sz += 2;
                        break;
						
					// Date, timestamp and time values stay as their text.
					case Types.DATE:
						setMsg(msg, cName, col.getValue());
						sz += col.getValue().length();
						break;
						
					case Types.TIMESTAMP:
						setMsg(msg, cName, col.getValue());
						sz += col.getValue().length();
						break;
						
					case Types.TIME:
						setMsg(msg, cName, col.getValue());
						sz += col.getValue().length();
						break;

					// Any other JDBC type is sent as its text form.
					default:
						// things like Types.BLOB, BINARY
						if (isDebugEnabled)
							logger.debug(
									"setting MapMessage value to generic string value for data type: colName=" + cName + ", col=" + col
											+ ", meta=" + cmeta);
						setMsg(msg, cName, col.getValue());
						sz += col.getValue().length();
						break;

					}
				}

			}
		}

		// Only the column's own value is counted here, not its name.
		return sz;

	}

	// ------------------------------------------------------------------------------------------------------------------------

	private int setMsgMeta(MapMessage msg, DsOperation op) throws JMSException {

		// Logs the JMS type that is set below.
		if (logger.isDebugEnabled())
			logger.debug("MapMessage  JMSType=" + op.getTableName().getOriginalName() + "{ ");

		// All values are read before the doSend check so the size estimate below works when
		// nothing is sent.
		final String op_GG_ID = op.getPosition();
		final String op_GG_XID = op.getTranID().getPosition();
		final String op_GG_OPTYPE = op.getSqlType();

		final String op_GG_OBJNAME = op.getTableName().getOriginalName();
		final String op_GG_TABLE = op.getTableName().getShortName();
		final String op_GG_SCHEMA = op.getTableName().getSchemaName();
		final String op_GG_CATALOG = op.getTableName().getCatalogName();

		final int op_txState = op.getTxState().getState();

		// The read time as epoch milliseconds, stored as a long property.
		final long op_readTime = op.getReadTime().toEpochMilli();

		final String op_timeStampStr = op.getTimestampAsString();

		if (doSend()) {
		
			// The JMS type carries the table's original name.
			msg.setJMSType(op.getTableName().getOriginalName());

			msg.setLongProperty("GG_TX_READ_TIMESTAMP", op_readTime);
			msg.setStringProperty("GG_TX_TIMESTAMP_STR", op_timeStampStr);

			msg.setIntProperty("GG_TXIND", op_txState);

			msg.setStringProperty("GG_XID", op_GG_XID);
			msg.setStringProperty("GG_ID", op_GG_ID);
			msg.setStringProperty("GG_OPTYPE", op_GG_OPTYPE);

			msg.setStringProperty("GG_OBJNAME", op_GG_OBJNAME);
			msg.setStringProperty("GG_TABLE", op_GG_TABLE);
			msg.setStringProperty("GG_SCHEMA", op_GG_SCHEMA);

			// The catalog property is set only when the table name has one.
			if (op.getTableName().hasCatalogName())
				msg.setStringProperty("GG_CATALOG", op_GG_CATALOG);
		}
		
		// approximate size of the header properties (catalog not counted)
		
		int msgLength = op.getTableName().getOriginalName().length() + 8 /*op_readTime*/
				+ 4 /*op_txState*/ + op_timeStampStr.length() + op_GG_XID.length() + op_GG_ID.length() + op_GG_OPTYPE.length()
				+ op_GG_OBJNAME.length() + op_GG_TABLE.length() + op_GG_SCHEMA.length();

		// For example, a six-character original name adds 6 + 8 + 4 plus the lengths of the other
		// strings.
		return msgLength;

	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Build up msg contents (map key/values) for a single operation and send it to
	 * the JMS destination. Returns false if the message couldn't be built or sent.
	 */
	private boolean sendMessage(DsOperation op, TableMetaData tmeta, DsTransaction tx) {

        // Grows as each column and token is written; it ends up in bytesProcessed and, on send,
        // bytesSent.
        long msgLength = 0;

		try {

            // The message is null when not sending; every write below goes through doSend guards,
            // so it is never touched.
            MapMessage msg = doSend() ? jmssender.getMapMessage() : null;
            
            // do transient stuff so we have an idea of the approx length of the msg map
			setMsgMeta(msg, op);

			// Deletes carry only key columns, read from the before image.
			if (op.getOperationType().isDelete()) {
                
				// ---------------------------------------------- DELETE (ONLY KEYS AVAIL)
				// keys only
				
				List<ColumnMetaData> keyCols = tmeta.getKeyColumns();
				for (ColumnMetaData cMeta : keyCols) {

					String colName = cMeta.getColumnName();
					// Uses the before image, since a delete has no after value.
					DsColumnValue colObj = (DsColumnValue) op.getColumn(cMeta.getIndex()).getBefore(); // NOTE: before
					if (colObj.isValueNull()) {
						setMsg(msg, colName, nullChar); // TODO: typed value?
						// With nullChar unset, a null entry is counted as 2 bytes.
						msgLength += nullChar == null ? 2 : nullChar.length();
					} else {
						if (presentChar != null && presentChar.length() > 0) {
							// For example, presentChar "P:" and a before value "42" give "P:42",
							// counted as 4 bytes.
							final String val = presentChar + colObj.getBeforeValue();
							setMsg(msg, colName, val);
							msgLength += val.length();
						} else
							msgLength += setMsgParseColumn(msg, colName, colObj, cMeta);
					}
				}
                
				
                
			} else {
                
				// ------------------------------------------------ INSERT AND UPDATE
				for (int c = 0; c < op.getNumColumns(); c++) {

					// Names come from the table metadata at the same index as the operation's
					// columns.
					String cName = tmeta.getColumnName(c);
					DsColumnComposite colObj = (DsColumnComposite) op.getColumn(c);
					// A column that is neither missing nor has an after value gets no map entry at
					// all.
					if (colObj.isMissing()) {
						setMsg(msg, cName, missingChar);
						msgLength += missingChar.length();
					} else
						if (colObj.hasAfterValue()) {
						// most common case, columns present
						final DsColumnValue colVal = (DsColumnValue) colObj.getAfter();
						// SQL NULL after values take nullChar, which may itself be null.
						if (colVal.isValueNull()) {
							setMsg(msg, cName, nullChar);
							msgLength += nullChar == null ? 2 : nullChar.length();
						} else if (presentChar != null && presentChar.length() > 0) {
							final String val = presentChar + colVal.getAfterValue();
							setMsg(msg, cName, val);
							msgLength += val.length();
						} else {
							// Metadata is looked up only here, where parsing needs the column
							// type.
							ColumnMetaData cmeta = tmeta.getColumnMetaData(c);
							msgLength += setMsgParseColumn(msg, cName, colVal, cmeta);
						}
					}

				}
				
			}

			
			// handle tokens
			{
				// Operation mode reads the token flag from the operation, transaction mode from
				// the transaction.
				final boolean process = isOperationMode() ? op.getIncludeTokens() : tx.getIncludeTokens();
				if (process) {
					String val = "";
					// Each token becomes an entry named "TKN-" plus its key, for example
					// "TKN-HOST"; a null value adds 0 bytes.
					for (Map.Entry<String, DsToken> entry : op.getTokens().entrySet()) {
						val = entry.getValue().getValue();
						setMsg(msg, "TKN-" + entry.getKey(), val);
						msgLength += val == null ? 0 : val.length();
					}

				} // if include token
			}

			// update total number of bytes seen
			bytesProcessed += msgLength;

			// Logs the running total of processed bytes.
			if (logger.isDebugEnabled())
				logger.debug("}  do send msg? " + doSend() + " (msg bytes=" + msgLength + ", total processed=" + bytesProcessed + ")?");

			// Listeners and the send run only when sending, and each listener call gets a new
			// GGMessage wrapper.
			if (doSend()) {
                
				// fire!
				fireMessageLifeCycleListnersPreDeliver(new GGMessage(msg), currentTx, this.getMetaData(), op, tmeta);
				// Sent between the pre- and post-deliver listener calls, so an exception from a
				// pre-deliver listener stops the send.
				jmssender.sendMapMessage(msg);
				fireMessageLifeCycleListnersPostDeliver(new GGMessage(msg), currentTx, this.getMetaData(), op, tmeta);

				// bookkeeping
				numMsgSent++;				
				// Counted only after a send that did not throw.
				bytesSent += msgLength;
				
			}

		} catch (Exception e) {
			// Any exception, from parsing, a listener or JMS, is logged and reported as false;
			// bytesProcessed may already include the failed message.
			logger.error("Problem sending JMS message: " + e + ".  Operation: " + op, e);
			return false;
		}

		// Traced only on the non-sending path, to show why nothing went out.
		if (!doSend() && logger.isTraceEnabled())
			logger.trace("Not sending JMS MapMessage (nop=" + no_op + ", " + "jmssender=" + jmssender + "): " + op);

		// True also when nothing was sent because sending is off.
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------------------
	
	protected void fireMessageLifeCycleListnersPreDeliver(GGMessage msg, final DsTransaction tx, DsMetaData meta, final DsOperation op, final TableMetaData tmeta) {
		// Each listener gets newly built Tx and Op wrappers over the same transaction, operation
		// and metadata.
		for (GGMessageLifeCycleListener custom : this.getLifeCycleListeners())
			custom.preDeliver(msg, new Tx(tx, meta, this.getConfig()), new Op(op, tmeta, this.getConfig()), meta);
	}

	// ------------------------------------------------------------------------------------------------------------------------

	protected void fireMessageLifeCycleListnersPostDeliver(GGMessage msg, final DsTransaction tx, DsMetaData meta, final DsOperation op, final TableMetaData tmeta) {
		// Same as pre-deliver, called after the sender returns.
		for (GGMessageLifeCycleListener custom : this.getLifeCycleListeners())
			custom.postDeliver(msg, new Tx(tx, meta, this.getConfig()), new Op(op, tmeta, this.getConfig()), meta);
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------

	public MessagingHandler.MessageTarget getTarget() {
		// MapMessages have no formatted target, so this always throws.
		throw new UnsupportedOperationException("Formatted message target not supported for MapMessages.");
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener) {
		// Listeners live in MsgHelper; init calls each one's init, and sendMessage notifies them
		// around sends.
		msgH.addMessageLifeCycleListener(listener);
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners() {
		return msgH.getLifeCycleListeners();
	}

	// ------------------------------------------------------------------------------------------------------------------------
	
	public void setCustom(String msgLifeCycleListenerList) {

		// The listener list is parsed by MsgHelper.
		msgH.setCustom(msgLifeCycleListenerList);

	}
	
	// ------------------------------------------------------------------------------------------------------------------------

	public long getNumMessagesSent() {
		return numMsgSent;
	}

	public long getBytesProcessed() {
		return bytesProcessed;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public void setConnectionUrl(String url) {
		msgH.setConnectionUrl(url);

	}

	public void setConnectionFactoryJndiName(String factoryName) {
		msgH.setConnectionFactoryJndiName(factoryName);
	}

	public String getDestination() {
		return msgH.getDestination();
	}

	public String getPhysicalDestination() {
		return msgH.getPhysicalDestination();
	}

	public void setPersistent(boolean b) {
		msgH.setPersistent(b);
	}

	public void setPriority(int p) {
		msgH.setPriority(p);
	}

	public int getPriority() {
		return msgH.getPriority();
	}
	

	public void setQueueOrTopic(String queueOrTopic) {
		// Alias for setDestinationType with the same validation.
		setDestinationType(queueOrTopic);
	}

	public void setDestinationType(String queueOrTopic) {
		logger.info("In handler '" + this.getName() + "', Setting destination type (queue/topic): " + queueOrTopic);

		try {
			// Used only for validation: valueOf accepts just a MsgQueueOrTopic constant name
			// spelled exactly as declared.
			PropertyOption.MsgQueueOrTopic.valueOf(queueOrTopic);
		} catch (Exception e) {
			final String msg = "Destination type must be a 'queue' or 'topic'. The given value was '" + queueOrTopic + "'. "
					+ e.getLocalizedMessage();
			logger.error(msg, e);
			// On an invalid value the helper is not updated and configuration fails.
			throw new ConfigException(msg, e);
		}

		msgH.setDestinationType(queueOrTopic);
	}

	public PropertyOption.MsgQueueOrTopic getDestinationType() {
		return msgH.getDestinationType();
	}

	public void setSessionMode(String s) {
		msgH.setSessionMode(s);
	}

	public void setTimeToLive(String ms) {
		msgH.setTimeToLive(ms);
	}

	public long getTimeToLive() {
		return msgH.getTimeToLive();
	}

	public void setUseJndi(boolean b) {
		msgH.setUseJndi(b);
	}

	public void setUser(String user) {
		msgH.setUser(user);
	}

	public String getUser() {
		return msgH.getUser();
	}

	public void setPassword(String pass) {
		msgH.setPassword(pass);
	}

	public String getPassword() {
		return msgH.getPassword();
	}

	
	public void setConnectionFactoryClass(String c) {
		msgH.setConnectionFactoryClass(c);
	}

	public String getConnectionFactoryClass() {
		return msgH.getConnectionFactoryClass();
	}

	public boolean isSetConnectionFactoryClass() {
		return msgH.isSetConnectionFactoryClass();
	}


	public void setLocalTX(boolean b) {
		logger.info("Use JMS local transactions when sending messages? " + b);
		// Once set, isSetLocalTX is true and init writes the value into the properties.
		useLocalTx = b;
	}

	protected boolean isSetLocalTX() {
		// Null means never set, so init passes null for the local transaction key.
		if (useLocalTx != null)
			return true;
		return false;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------

	private static JMSSender initJmsSender(Properties props) {

		logger.info("Initializing JMS User Exit Handler");

		JMSSender j = null;

		try {
			// Construction and initialization share one try, so a failure in either aborts init
			// with a ConfigException.
			j = new JMSSender();
			j.initialize(props);
		} catch (Exception e) {
			logger.error("Problem initializing JMS", e);
			throw new ConfigException("Couldn't initialize JMS", e);
		}

		logger.info("Initialized JMS connection.");

		return j;

	}

	// ------------------------------------------------------------------------------------------------------------------------

	public String reportStatus() {
		// Bytes converted to megabytes using 1024 * 1024.
		double mbProcessed = bytesProcessed / (1024.0 * 1024.0);
		double mbSent = bytesSent / (1024.0 * 1024.0);

		long duration = new Date().getTime() - this.startTime.getTime();
		// Seconds, minutes and hours are totals, not remainders; for example 3,725,400 ms gives
		// 3725 sec, 62 min and 1 hr, with 400 ms left over.
		long seconds = duration / 1000;
		long millis = duration - (seconds * 1000);
		long min = seconds / 60;
		long hr = min / 60;
		// Hours and minutes appear only when above zero.
		String time = "" + (hr > 0 ? hr + " hr " : "") + (min > 0 ? min + "min " : "") + seconds + "sec (" + millis + " ms)";

		// The rates divide by whole seconds; under one second this is a double division by zero,
		// which gives Infinity or NaN rather than throwing.
		return String.format("Elapsed time: " + time + "%n"
				+ "Total bytes received: %d ( %.4f MB, %.4f MB/sec )%n" +
				"Total bytes sent:     %d ( %.4f MB, %.4f MB/sec )%n" + "Total Tx's  sent: %d %n"
				+ "Total Op's  sent: %d %n" + "Total Msg's sent: %d %n", bytesProcessed, mbProcessed, mbProcessed / seconds,
				bytesSent, mbSent, mbSent / seconds, numTx, numOps, numMsgSent);
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public boolean isSetConnectionUrl() {
		return msgH.isSetConnectionUrl();
	}

	public boolean isSetConnectionFactoryJndiName() {
		return msgH.isSetConnectionFactoryJndiName();
	}

	/** For supporting parsing the camel case as well */
	public void setConnectionFactory(String factoryName) {
		// Camel-case alias that stores the same JNDI name as setConnectionFactoryJndiName.
		setConnectionFactoryJndiName(factoryName);
	}

	/** For supporting parsing the camel case as well */
	public String getConnectionFactory() {
		// Alias that returns the same JNDI name.
		return getConnectionFactoryJndiName();
	}

	public String getConnectionFactoryJndiName() {
		return msgH.getConnectionFactoryJndiName();
	}

	public boolean isSetDestination() {
		return msgH.isSetDestination();
	}

	public boolean isSetPhysicalDestination() {
		return msgH.isSetPhysicalDestination();
	}

	public boolean isPersistent() {
		return msgH.isPersistent();
	}

	public boolean isSetPersistent() {
		return msgH.isSetPersistent();
	}

	public boolean isSetPriority() {
		return msgH.isSetPriority();
	}

	public boolean isSetDestinationType() {
		return msgH.isSetDestinationType();
	}

	public String getSessionMode() {
		return msgH.getSessionMode();
	}

	public boolean isSetSessionMode() {
		return msgH.isSetSessionMode();
	}

	public boolean isSetTimeToLive() {
		return msgH.isSetTimeToLive();
	}

	public boolean isSetUseJndi() {
		return msgH.isSetUseJndi();
	}

	public boolean isSetUser() {
		return msgH.isSetUser();
	}

	public boolean isSetPassword() {
		return msgH.isSetPassword();
	}

	public String getConnectionUrl() {
		return msgH.getConnectionUrl();
	}

	public boolean isUseJndi() {
		return msgH.isUseJndi();
	}

}
