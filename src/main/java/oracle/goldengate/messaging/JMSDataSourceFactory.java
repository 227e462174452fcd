package oracle.goldengate.messaging;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.factory.DataSourceFactory;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.JmsTransactionManager;

/**
 * Holds the connection factory, destination and transaction manager set by the setters and passes
 * them into the single data source it creates.
 */
public class JMSDataSourceFactory extends DataSourceFactory {
	private static final Logger logger = LoggerFactory
			.getLogger(JMSDataSourceFactory.class);
	private static final InstanceCounter counter = new InstanceCounter(1,
			JMSDataSourceFactory.class);
	private JMSDataSource dataSource;
	private VamJNI vamImpl;
	
	private Destination destination;

	private JmsTransactionManager jmsTransactionManager;

	private ConnectionFactory connectionFactory;
	
	public JMSDataSourceFactory(JMSDataSourceConfig conf) {
		super(conf);
		counter.increment();
		logger.debug("constructing: " + counter);
	}

	private JMSDataSourceConfig getJmsConf() {
		return (JMSDataSourceConfig) getConfig();
	}

	/**
	 * vamImpl is set only by createDataSource, so call this only after that.
	 */
	public VamCallback getVamCallback() {
		return this.vamImpl.getVamCallback();
	}

	/**
	 * Create the JMSDataSource using vamImpl, jmsTransactionManager, destination,
	 * and connectionFactory. Connection factory, destination and transaction manager
	 * are set directly from member variables and not accessed via accessors (getters).
	 * Only one instance may be created per factory.
	 */
	protected GGDataSource createDataSource() {
		// A factory creates at most one data source; a second call throws ConfigException.
		if (dataSource != null) {
			throw new ConfigException("Instance already created, " + counter);
		}
		logger.debug("JMSDataSourceFactory createDataSource: creating new JMSDataSource");
		dataSource = new JMSDataSource(getJmsConf(), getMetaData());
		
		// VamJNI needs the finished data source, and its client is then wired back into the data
		// source.
		vamImpl = new VamJNI(dataSource);
		logger.debug("JMSDataSourceFactory createDataSource: created vamImpl:" + vamImpl);
		dataSource.setVam(vamImpl.getVamClient());
		logger.debug("JMSDataSourceFactory createDataSource: setting txManager:" + jmsTransactionManager);
		// These fields are passed as they are, so setters called after this point do not reach the
		// data source.
		dataSource.setTransactionManager(jmsTransactionManager);
		logger.debug("JMSDataSourceFactory createDataSource: setting destination:" + destination);
		dataSource.setDestination(destination);
		logger.debug("JMSDataSourceFactory createDataSource: setting connectionFactory:" + connectionFactory);
		dataSource.setConnectionFactory(connectionFactory);
		return dataSource;
	}

	/**
	 * Sets the connection factory handed to the data source.
	 * 
	 * @param factory connection factory
	 */
	public void setConnectionFactory(ConnectionFactory factory) {
		logger.debug("setting JMSDataSourceFactory connectionFactory = " + factory);
		this.connectionFactory = factory;
	}
	
	/**
	 * Sets the destination handed to the data source.
	 * 
	 * @param dest JMS destination
	 */
	public void setDestination(Destination dest) {
		logger.debug("setting JMSDataSourceFactory destination: " + dest);
		this.destination = dest;
	}
	
	/**
	 * Sets the transaction manager handed to the data source.
	 * 
	 * @param txManager transaction manager
	 */
	public void setTransactionManager(JmsTransactionManager txManager) {
		logger.debug("setting JMSDataSourceFactory transaction manager: " + txManager);
		this.jmsTransactionManager = txManager;
	}

	@Override
	public void shutdown() {
		logger.debug("shutting down: " + counter);
		super.shutdown();
		counter.decrement();
	}
}
