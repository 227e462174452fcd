/*
 * Sends each transaction handed to save as one JMS text message built from the transaction's
 * string form. The sender must be set through setSender before save is called;
 * JMSDataTargetFactory does this when it creates the target. The shared counter supplies the name,
 * rising on construction and falling on close.
 */
package oracle.goldengate.messaging;

import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataTarget;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSDataTarget implements GGDataTarget {
	private static final Logger logger = LoggerFactory
			.getLogger(JMSDataTarget.class);
	private static final InstanceCounter counter = new InstanceCounter(1,
			JMSDataTarget.class);
	private JmsClient sender;
	private JMSDataSourceConfig config;
	private DsMetaData metaData;

	public JMSDataTarget(JMSDataSourceConfig config) {
		// Falls back to an empty metadata object when none is given.
		this(config, new DsMetaData());
	}

	public JMSDataTarget(JMSDataSourceConfig config, DsMetaData meta) {
		counter.increment();

		this.config = config;
		this.metaData = meta;
	}

	protected void setSender(JmsClient client) {
		this.sender = client;
	}

	public void save(DsTransaction tx) {
		String txStr = tx.toString();
		logger.debug("Sending msg via JMS: " + txStr);
		// The whole transaction goes as a single text message; nothing is split per operation.
		sender.sendText(txStr);
	}

	public String getStatusReport() {
		logger.debug("get status.");
		return "======= Data Source ==========\n" + toString();
	}

	public void close() {
		logger.info("Close JMSDataSource, " + getName());
		counter.decrement();
	}

	public void start() {
		logger.info("JMS data source ready to process data.");
	}

	/**
	 * Suspend and resume both throw, so the target cannot be paused.
	 */
	public void suspend() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void resume() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String getName() {
		return counter.toString();
	}

	public DsMetaData getMetaData() {
		return this.metaData;
	}

}
