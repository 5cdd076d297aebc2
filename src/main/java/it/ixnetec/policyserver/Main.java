/*
 * Starts the policy server, showing a window unless the only argument is -nogui, in any letter
 * case.
 */
package it.ixnetec.policyserver;

public class Main
{
    public static PolicyServer server;

    public static void main( String[] args )
    {
        boolean useGUI = true;

        if ( args.length == 1 && args[0].equalsIgnoreCase("-nogui") )
        {
            useGUI = false;
        }

        server = new PolicyServer(useGUI);
    }
}
