/*
 * Reads policy.xml from the working directory, then starts an xSocket multithreaded server on port
 * 843 whose handler serves that text. After that it shows either a window or a console banner. Any
 * IOException while reading or starting is logged and ends the process with status -1. The window
 * is created only after the server has started, so getGUI returns null until then and in console
 * mode, and the handler checks for this.
 */
package it.ixnetec.policyserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xsocket.stream.IMultithreadedServer;
import org.xsocket.stream.MultithreadedServer;
import org.xsocket.stream.StreamUtils;

public class PolicyServer
{
    // default port to listen. 843 is the flash socket policy server default
    public static final int DEFAULT_PORT = 843;
    // default policy file location
    public static final String POLICY_FILE = "policy.xml";

    IMultithreadedServer socketServer;

    // configuration attributes
    private boolean useUI = true;
    private String policyData;
    private ServerGUI gui;

    public PolicyServer(boolean p_useUI)
    {
        // Used only in showInfo, to choose between the window and the banner.
        useUI = p_useUI;

        try
        {
            // reads policy data
            this.policyData = readFile(POLICY_FILE);

            // create a new socket server with the data retrieved
            this.socketServer = new MultithreadedServer( DEFAULT_PORT, new PolicyProtocolHandler( this.policyData ) );

            // starts the server
            StreamUtils.start( socketServer );

            // Runs after StreamUtils.start returns, so connections arriving earlier find no window
            // to update.
            this.showInfo();
        }
        catch ( IOException ex )
        {
            Logger.getLogger(PolicyServer.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("EXIT!");
            System.exit(-1);
        }
    }

    private void showInfo()
    {
        if ( this.useUI )
        {
            this.gui = new ServerGUI();
            this.gui.setVisible( true );
        }
        
        else
        {
             System.out.println( "o :::::::::::::::::::::::: o" );
             System.out.println( ":: Socket Policy Server   ::" );
             System.out.println( ":: Version 1.0.0          ::" );
             System.out.println( ":: (c) 2008 Acme Studio   ::" );
             System.out.println( "o :::::::::::::::::::::::: o" );
        }
    }

    public ServerGUI getGUI()
    {
        // null when the GUI is off.
        return this.gui;
    }

    private String readFile( String fileName ) throws IOException
    {
         File          file = new File(fileName);
         // The buffer is sized to the file length, so a missing file gives an empty buffer before
         // FileInputStream throws.
         int           size = (int)file.length();
         byte[]        rawData = new byte[size];
         try ( FileInputStream fis = new FileInputStream(file) )
         {
             fis.read(rawData);
         }

         // Decoded with the platform default charset.
         return new String( rawData );

    }


}
