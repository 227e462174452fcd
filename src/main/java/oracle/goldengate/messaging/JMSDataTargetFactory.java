/*
 * Builds the JMS data target on the first request and wires it to a JMSSender initialised from the
 * configuration properties. Later requests return the same target. Shutdown releases the sender
 * together with the factory.
 */
package oracle.goldengate.messaging;

import oracle.goldengate.datasource.GGDataTarget;
import oracle.goldengate.datasource.factory.DataTargetFactory;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSDataTargetFactory extends DataTargetFactory {
	private static final Logger logger = LoggerFactory
			.getLogger(JMSDataTargetFactory.class);
	private static final InstanceCounter counter = new InstanceCounter(1,
			JMSDataTargetFactory.class);
	private JMSDataTarget dataTarget;
	private DsMetaData metaData;
	private JMSSender sender;


	public JMSDataTargetFactory(JMSDataSourceConfig conf) {
		super(conf);
		counter.increment();
	}

	private JMSDataSourceConfig getJmsConf() {
		return (JMSDataSourceConfig) getConfig();
	}
	
	@Override
	protected void initDataTarget() {
		super.initDataTarget();
	}

	protected GGDataTarget createDataTarget() {
		// Created only on the first call; each later call returns the same instance and its
		// sender.
		if (dataTarget == null) {
			dataTarget = new JMSDataTarget(getJmsConf(), getMetaData());
			// the target sends through a JMSSender set up from the factory's settings
			sender = new JMSSender();
			try {
				sender.initialize(getJmsConf().getProperties());
			} catch (Exception e) {
				// Any initialisation failure is rethrown as a ConfigException carrying the cause.
				throw new ConfigException("Unable to initialize JMS sender for data target: " + e.getMessage(), e);
			}
			dataTarget.setSender(sender);
		}
		return dataTarget;
	}

	@Override
	public void shutdown() {
		// The counter drops before the parent shutdown runs, and the sender is destroyed only if
		// createDataTarget made one.
		counter.decrement();
		super.shutdown();
		// the sender this factory created is closed with it, so its connection does not outlive the host
		if (sender != null) {
			sender.destroy();
		}
	}
}
