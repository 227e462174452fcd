/*
 * Single callback through which each received message is handed on.
 */
package oracle.goldengate.messaging;

public interface VamClient
{
	public void processRecord(Msg m);
}
