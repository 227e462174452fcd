/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.goldengate.messaging;

public class MsgIdProvider 
{
}
