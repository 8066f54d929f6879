/*
 * Shows one incoming message per connection. The constructor starts the thread at once. run reads
 * the socket until end of stream or a three-newline terminator, closes the socket, and shows the
 * text in a dialog owned by the base frame.
 */
package com.dratetro.dms.notifier;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class PopUpThread extends Thread
{
	PopUpThread( Socket socket, JFrame base )
	{
		iSocket = socket;

		iBase = base;
		
		start();
	}

	private String ReadMessage( Socket socket )
	{
		StringBuffer message = new StringBuffer();
		boolean done = false;

		try
		{
			BufferedInputStream is = new BufferedInputStream( socket.getInputStream() );
			byte [] buffer = new byte[1024];

			while( !done )
			{
				int bytesRead = is.read( buffer, 0, buffer.length );

				if( bytesRead == -1 )
				{
					done = true;
				}
				else
				{
					message.append( new String( buffer, 0, bytesRead ) );
					// The check covers all the text read so far, so a terminator split across two
					// reads is still found. The terminator stays in the returned message.
					if( message.toString().endsWith( "\n\n\n" ) )
					{
						done = true;
					}
				}
			}
		}
		catch( IOException ioE )
		{
			System.out.println( ioE );
			JOptionPane.showMessageDialog(
				iBase,
				"A socket error has occurred. Please check your TCP/IP settings." );
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch( IOException ioE )
			{
				System.out.println( "Failed to close the socket" );
				System.out.println( ioE );
			}
		}

		return( message.toString() );
	}
	
	private void DisplayMessage( String message )
	{
		JOptionPane.showMessageDialog( iBase, message );
	}
	
	public void run()
	{
		String message = ReadMessage( iSocket );

		// An empty result means the peer closed without sending any data, or a read error happened
		// before any data arrived.
		if( message == null || message.equals( "" ) )
		{
			JOptionPane.showMessageDialog(
				iBase,
				"The message was empty. Please check your TCP/IP settings." );
		}
		else
		{
			DisplayMessage( message );
		}
	}

	private Socket iSocket;
	private JFrame iBase;
}
