package it.ixnetec.policyserver;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The main window: shows how many connections are open. Closing it ends the program.
 */
public class ServerGUI extends JFrame
{
    JLabel countLabel = new JLabel( "Open connections: 0", SwingConstants.CENTER );

    public ServerGUI()
    {
        super( "Socket Policy Server 1.0.0" );
        this.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        this.add( countLabel );
        this.setSize( 300, 100 );
    }

    public void updateCount( int count )
    {
        countLabel.setText( "Open connections: " + count );
    }
}
