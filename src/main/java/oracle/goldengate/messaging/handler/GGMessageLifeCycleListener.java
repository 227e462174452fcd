package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * A user's hook into message delivery. The handler's "custom" setting names the listener classes (public, with a
 * public no-argument constructor); each is created, initialised with the handler, and told before and after each
 * message is sent.
 */
public interface GGMessageLifeCycleListener
{
	void init(DsConfiguration conf, DsMetaData metaData);

	void preDeliver(GGMessage<?> msg, Tx tx, Op op, DsMetaData metaData);

	void postDeliver(GGMessage<?> msg, Tx tx, Op op, DsMetaData metaData);
}
