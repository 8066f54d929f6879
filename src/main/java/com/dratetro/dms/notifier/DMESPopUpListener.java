/*
 * Runs a local notification service. It sets the system look and feel, opens a NotifierBaseWindow,
 * then listens on a TCP port and hands each accepted connection to a PopUpThread, which reads the
 * message and shows it. The constructor runs the whole accept loop and always ends by exiting the
 * JVM, so it never returns normally. In one-time mode it serves one connection, waits for that
 * popup to finish, then exits.
 */
package com.dratetro.dms.notifier;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

class DMESPopUpListener
{
	/**
	 * Cleared after an accept error, or after the first connection in one-time mode, which ends
	 * the accept loop.
	 */
	private boolean iKeepLooping = true;

	DMESPopUpListener( int portNumber, boolean oneTime )
	{
		ServerSocket listener = null;
		Socket messageSocket = null;

		try
		{
			// A failure here is ignored, and the default Swing look is kept.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch( Exception e )
		{
		}

		NotifierBaseWindow bw = new NotifierBaseWindow( this );
		
		try
		{
			listener = new ServerSocket( portNumber );

			while( iKeepLooping )
			{
				try
				{
					messageSocket = listener.accept();

					if( messageSocket != null )
					{
						PopUpThread popUp = new PopUpThread( messageSocket, bw );

						if( oneTime )
						{
							// Waiting for the popup thread stops the System.exit in the finally
							// block from closing its dialog before the user sees it.
							popUp.join();
						}
					}
				}
				catch( IOException ioE )
				{
					System.out.println( "Got an error trying to accept or to create the thread" );
					System.out.println( ioE );
					iKeepLooping = false;
				}
				catch( InterruptedException iE )
				{
					System.out.println( iE );
				}
				finally
				{
					if( oneTime )
					{
						iKeepLooping = false;
					}
				}
			}
		}
		catch( BindException bE )
		{
			// The port is already bound, so no dialog is shown and the process simply exits.
			System.out.println( "Got a BindException when creating the Server Socket" );
			System.out.println( "Assuming it's due to a copyof Notifer already running." );
			System.out.println( bE );
		}
		catch( IOException ioE )
		{
			System.out.println( "Got an error creating the Server Socket" );
			System.out.println( ioE );
			JOptionPane.showMessageDialog(
				null,
				"Unable to listen for messages from the Broker. Please check your TCP/IP settings." );
		}
		finally
		{
			if( messageSocket != null )
			{
				try
				{
					messageSocket.close();
				}
				catch( IOException ioE )
				{
					System.out.println( "Unable to close the message socket" );
					System.out.println( ioE );
				}
				messageSocket = null;
			}

			if( listener != null )
			{
				try
				{
					listener.close();
				}
				catch( IOException ioE )
				{
					System.out.println( "Unable to close the listener socket." );
					System.out.println( ioE );
				}
				listener = null;
			}

			// Every path out of the loop reaches this line, including a bind failure.
			System.exit( 0 );
		}
	}

	public void Quit()
	{
		System.exit( 0 );
	}

	public static void main( String [] args )
	{
		int portNumber = kDefaultPort;
		boolean oneTime = false;

		if( args != null )
		{
			for( int i = 0; i < args.length; i++ )
			{
				// This flag takes the next argument as the port. For example, -p 9000 -o gives
				// port 9000 in one-time mode. If -p is the last argument, the port stays 8081, and
				// a non-numeric value makes parseInt throw.
				if( args[i].startsWith( "-p" ) )
				{
					i++;
					if( i < args.length )
					{
						portNumber = Integer.parseInt( args[i] );
					}
				}
				else if( args[i].startsWith( "-o" ) )
				{
					oneTime = true;
				}
			}
		}
		new DMESPopUpListener( portNumber, oneTime );
	}

	static final int kDefaultPort = 8081;
}
