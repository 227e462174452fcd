/*
 * Prints a single banner line to standard output and does nothing else.
 */
package oracle.goldengate.messaging;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "gg-jms utils (testing)" );
    }
}
