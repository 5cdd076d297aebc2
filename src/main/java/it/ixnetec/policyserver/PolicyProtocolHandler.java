/*
 * Answers each request that begins with the policy-request tag by writing the stored policy text
 * back over the same connection, ending it with a zero byte. The xSocket server calls onConnect,
 * onData and onDisconnect. The connect and disconnect callbacks add and remove the connection in a
 * list guarded by the list's own lock, then pass the new size to the window.
 */
package it.ixnetec.policyserver;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xsocket.ClosedConnectionException;
import org.xsocket.MaxReadSizeExceededException;
import org.xsocket.stream.IConnectHandler;
import org.xsocket.stream.IDataHandler;
import org.xsocket.stream.IDisconnectHandler;
import org.xsocket.stream.INonBlockingConnection;

public class PolicyProtocolHandler implements IConnectHandler, IDisconnectHandler, IDataHandler
{
    /**
     * A string of one zero byte, used both to split incoming requests and to terminate the reply.
     */
    private final static String END_OF_MESSAGE = new String( new byte[]{0} );
    private final static String FLASH_CROSSDOMAIN_POLICY_REQ  = "<policy-file-request/>";

    String policyData;
    List<INonBlockingConnection> connections;


    public PolicyProtocolHandler( String policyData ) {
        // Appended once here, so every reply already ends with the terminator.
        this.policyData = policyData + END_OF_MESSAGE;
        connections = new ArrayList<>();
    }


    public boolean onConnect( INonBlockingConnection connection )
    {
        connection.setIdleTimeoutSec(15);
        synchronized ( connections )
        {
            connections.add( connection );
            updateGui( connections.size() );
        }

        return false;
    }

    public boolean onData( INonBlockingConnection connection ) throws IOException, BufferUnderflowException, MaxReadSizeExceededException
    {
        boolean handled = false;

        try
        {
            // A BufferUnderflowException from an incomplete request is not caught here and leaves
            // onData through its throws clause.
            String request = new String ( connection.readBytesByDelimiter( END_OF_MESSAGE ) );
            // startsWith accepts extra bytes after the tag, before the terminator; any other
            // request gets no reply.
            if ( request.startsWith( FLASH_CROSSDOMAIN_POLICY_REQ ) )
            {
                connection.write( this.policyData );
                handled = true;
            }
        }

        catch ( ClosedConnectionException ex )
        {
            Logger.getLogger( PolicyProtocolHandler.class.getName() ).log( Level.SEVERE, null, ex );
        }

        catch ( IOException ex )
        {
            Logger.getLogger( PolicyProtocolHandler.class.getName() ).log( Level.SEVERE, null, ex );
        }

        // False when the request was not the policy request, or when a read or write failed and
        // was logged.
        return handled;
    }

    public boolean onDisconnect( INonBlockingConnection connection )
    {
        synchronized ( connections )
        {
            connections.remove( connection );
            updateGui( connections.size() );
        }

        return true;
    }

    private void updateGui(int count)
    {
        // Main.server is null until the PolicyServer constructor returns, and getGUI returns null in
        // -nogui mode, so the count is only shown in the window.
        if ( Main.server != null && Main.server.getGUI() != null )
        {
            Main.server.getGUI().updateCount( count );
        }
    }
}
