/*
 * Runs the server through Main.main and checks three things: the window's connection count,
 * console-mode replies, and exiting when no policy file is found. Each run leaves a server in the
 * static Main.server field. After each test, closeServer closes that server's socket, disposes any
 * window and clears the field, so the next test can bind PolicyServer.DEFAULT_PORT again. Where
 * results arrive after a delay, the tests poll or use read timeouts rather than expecting an
 * immediate change.
 */
package it.ixnetec.policyserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class MainTest
{
    @After
    public void closeServer() throws Exception
    {
        // A test that failed before Main.main set the field leaves it null, so there is nothing to
        // close.
        if ( Main.server != null )
        {
            Main.server.socketServer.close();
            if ( Main.server.getGUI() != null )
            {
                Main.server.getGUI().dispose();
            }
            Main.server = null;
        }
    }

    @Test
    public void windowFollowsOpenConnections() throws Exception
    {
        Main.main( new String[0] );
        ServerGUI gui = Main.server.getGUI();
        assertTrue( gui.isVisible() );
        assertEquals( "Open connections: 0", gui.countLabel.getText() );

        // The label changes some time after the connection is made, so waitFor polls instead of
        // checking once.
        Socket client = new Socket( "127.0.0.1", PolicyServer.DEFAULT_PORT );
        waitFor( gui, "Open connections: 1" );
        client.close();
        waitFor( gui, "Open connections: 0" );
    }

    @Test
    public void consoleModeServesPolicyOnlyToPolicyRequests() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer with autoflush so the startup banner is captured, and the real
        // stream is restored before any assertion can fail.
        System.setOut( new PrintStream( printed, true ) );
        Main.main( new String[]{ "-NoGui" } );
        System.setOut( stdout );
        assertTrue( printed.toString().contains( ":: Socket Policy Server   ::" ) );
        assertNull( Main.server.getGUI() );

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write( Files.readAllBytes( Paths.get( PolicyServer.POLICY_FILE ) ) );
        // A correct reply is the whole file followed by one zero byte.
        expected.write( 0 );
        try ( Socket client = new Socket( "127.0.0.1", PolicyServer.DEFAULT_PORT ) )
        {
            client.setSoTimeout( 1000 );
            DataInputStream in = new DataInputStream( client.getInputStream() );
            client.getOutputStream().write( "<other-request/>\0".getBytes() );
            try
            {
                // Passing here means the 1000 ms read timeout fires; if any byte arrives, this
                // comparison fails.
                assertEquals( "no reply", "reply " + in.read() );
            }
            catch ( SocketTimeoutException expectedTimeout )
            {
            }
            // text after the tag is still a policy request
            for ( String request : new String[]{ "<policy-file-request/>\0", "<policy-file-request/> x\0" } )
            {
                client.getOutputStream().write( request.getBytes() );
                // readFully blocks until exactly the expected number of bytes has arrived, so a
                // short or missing reply shows up as a timeout.
                byte[] reply = new byte[expected.size()];
                in.readFully( reply );
                assertArrayEquals( expected.toByteArray(), reply );
            }
        }
    }

    @Test
    public void exitsWithoutPolicyFile() throws Exception
    {
        File folder = Files.createTempDirectory( "nopolicy" ).toFile();
        // A separate JVM with an empty working directory lets the program exit without ending the
        // test JVM.
        Process process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java",
                "-cp", System.getProperty( "java.class.path" ), Main.class.getName() ).directory( folder ).start();
        // The output is read fully before waitFor, so a filled pipe cannot block the child
        // process.
        String printed = new String( process.getInputStream().readAllBytes() );
        assertEquals( 255, process.waitFor() );
        assertTrue( printed.contains( "EXIT!" ) );
    }

    private static void waitFor( ServerGUI gui, String text ) throws InterruptedException
    {
        // Checks up to 50 times, 100 ms apart (about 5 seconds), before the final assertion.
        for ( int i = 0; i < 50 && !text.equals( gui.countLabel.getText() ); i++ )
        {
            Thread.sleep( 100 );
        }
        assertEquals( text, gui.countLabel.getText() );
    }
}
