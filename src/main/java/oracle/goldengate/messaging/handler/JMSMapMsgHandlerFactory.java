/*
 * Each instantiateHandler call returns a fresh JmsMapMsgHandler, ignoring the handler properties,
 * so no format is checked here.
 */
package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class JMSMapMsgHandlerFactory extends HandlerFactory
{

	@Override
	public DataSourceListener instantiateHandler()
	{
		return new JmsMapMsgHandler();
	}

}
