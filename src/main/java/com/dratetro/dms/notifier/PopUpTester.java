/*
 * Command-line client that sends one test message to the notifier over TCP. By default it sends a
 * fixed text to localhost on port 8081.
 */
package com.dratetro.dms.notifier;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class PopUpTester
{
	public static void main( String [] args )
	{
		String host = "localhost";
		int port = DMESPopUpListener.kDefaultPort;
		String message = "This is a test.";

		if( args != null )
		{
			boolean doingPort = false;
			boolean doingHost = false;
			boolean doingMessage = false;

			for( int i = 0; i < args.length; i++ )
			{
				// Each flag sets a pending state, so the next argument is taken as that flag's
				// value. For example, -h box1 -m Hello sends Hello to box1 on port 8081.
				if( doingPort )
				{
					port = Integer.parseInt( args[i] );
					doingPort = false;
				}
				else if( doingHost )
				{
					host = args[i];
					doingHost = false;
				}
				else if( doingMessage )
				{
					message = args[i];
					doingMessage = false;
				}
				else
				{
					if( args[i].startsWith( "-p" ) )
					{
						doingPort = true;
					}
					else if( args[i].startsWith( "-h" ) )
					{
						doingHost = true;
					}
					else if( args[i].startsWith( "-m" ) )
					{
						doingMessage = true;
					}
				}

			}
		}

		try
		{
			Socket output = new Socket( host, port );
			BufferedOutputStream os = new BufferedOutputStream( output.getOutputStream() );

			// Three newlines mark the end of the message for PopUpThread, which stops reading once
			// the received text ends with them.
			message += kMessageEnd;

			byte [] messageBytes = message.getBytes();

			os.write( messageBytes, 0, messageBytes.length );
			os.flush();
			output.close();
		}
		catch( IOException ioE )
		{
			System.out.println( ioE );
		}
	}

	private static final String kMessageEnd = "\n\n\n";
}
