/*
 * Exercises the notifier and its test sender end to end. Each test starts the notifier on a daemon
 * thread bound to a free port, drives it over TCP, then polls the open windows for option-pane
 * dialogs and clicks their buttons. Exit calls never end the JVM: the manager installed before
 * each test stores the status in iExitStatus, which the polling helpers read. After each test,
 * every window is disposed so the next test's window scans start empty.
 */
package com.dratetro.dms.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Runs both programs through their main methods in this JVM. The program calls
 * System.exit; a SecurityManager refuses it and records the status instead.
 */
public class NotifierTest
{
	@Before
	public void setUp()
	{
		// Granting every other permission leaves exit as the only refused action.
		System.setSecurityManager( new SecurityManager()
		{
			public void checkPermission( Permission permission )
			{
			}

			public void checkExit( int status )
			{
				// Stored before throwing, so the test can read the status even though the
				// exception unwinds whichever thread called exit.
				iExitStatus = status;
				throw new SecurityException( "exit " + status );
			}
		} );
	}

	@After
	public void tearDown() throws Exception
	{
		System.setSecurityManager( null );
		// Runs on the event thread and waits, so no leftover dialog or notifier window is seen by
		// the next test.
		SwingUtilities.invokeAndWait( () ->
		{
			for( Window window : Window.getWindows() )
			{
				window.dispose();
			}
		} );
	}

	@Test
	public void testerSendsMessageOrPrintsWhyItCannot() throws Exception
	{
		int port;

		// Port 0 lets the system choose a free port, and this server stands in for the notifier so
		// the sent bytes can be read.
		try( ServerSocket server = new ServerSocket( 0 ) )
		{
			port = server.getLocalPort();
			PopUpTester.main( new String [] { "-h", "localhost", "-p", "" + port, "-m", "Build done" } );
			try( Socket socket = server.accept() )
			{
				// readAllBytes returns only once the tester closes its end, so this also checks
				// that the connection is closed after "Build done" and three newlines.
				assertEquals( "Build done\n\n\n", new String( socket.getInputStream().readAllBytes() ) );
			}
		}

		// The server is closed by now, so the connection is refused and the tester must print the
		// exception rather than throw it.
		String output = captureOut( () -> PopUpTester.main( new String [] { "-p", "" + port } ) );
		assertTrue( output, output.contains( "java.net.ConnectException" ) );
	}

	@Test
	public void emptyMessagePopsUpWarning() throws Exception
	{
		int port = startNotifier();

		// Connects and closes without sending a byte.
		new Socket( "localhost", port ).close();

		JOptionPane popUp = waitForPopUps( 1 ).get( 0 );
		assertEquals( "The message was empty. Please check your TCP/IP settings.", popUp.getMessage() );
		dismiss( popUp );
	}

	@Test
	public void twoMessagesShowAtOnceOverTheNotifierWindow() throws Exception
	{
		int port = startNotifier();

		PopUpTester.main( new String [] { "-p", "" + port, "-m", "First" } );
		PopUpTester.main( new String [] { "-p", "" + port, "-m", "Second" } );

		List<JOptionPane> popUps = waitForPopUps( 2 );
		List<String> messages = new ArrayList<>();
		for( JOptionPane popUp : popUps )
		{
			messages.add( popUp.getMessage().toString().trim() );
			assertEquals( notifierWindow(), SwingUtilities.getWindowAncestor( popUp ).getOwner() );
		}
		assertTrue( messages.toString(), messages.contains( "First" ) && messages.contains( "Second" ) );
	}

	@Test
	public void oneTimeModeExitsOnlyAfterThePopUpIsDismissed() throws Exception
	{
		int port = startNotifier( "-o" );

		PopUpTester.main( new String [] { "-p", "" + port, "-m", "Only one" } );

		JOptionPane popUp = waitForPopUps( 1 ).get( 0 );
		assertEquals( "Only one", popUp.getMessage().toString().trim() );
		// Gives the notifier time to exit early; a null status means exit has not been called.
		Thread.sleep( 200 );
		assertNull( iExitStatus );
		dismiss( popUp );
		waitFor( () -> iExitStatus != null );
		assertEquals( 0, (int) iExitStatus );
	}

	@Test
	public void quitButtonAndClosingTheWindowExitWithZero() throws Exception
	{
		startNotifier();
		JButton quit = find( notifierWindow(), JButton.class );
		SwingUtilities.invokeLater( quit::doClick );
		waitFor( () -> iExitStatus != null );
		assertEquals( 0, (int) iExitStatus );

		// The first window still shows because its exit was refused; disposing it lets
		// notifierWindow find the second notifier's window.
		SwingUtilities.invokeAndWait( notifierWindow()::dispose );
		iExitStatus = null;
		startNotifier();
		Window window = notifierWindow();
		// Posting WINDOW_CLOSING mimics the user closing the window.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent( new WindowEvent( window, WindowEvent.WINDOW_CLOSING ) );
		waitFor( () -> iExitStatus != null );
		assertEquals( 0, (int) iExitStatus );
	}

	@Test
	public void secondNotifierOnAPortInUseExitsWithZero() throws Exception
	{
		int port = startNotifier();

		String output = captureOut( () ->
		{
			try
			{
				// Its exit call throws here on the test thread, and the exception is caught so the
				// captured output can still be checked.
				DMESPopUpListener.main( new String [] { "-p", "" + port } );
			}
			catch( SecurityException sE )
			{
			}
		} );
		assertTrue( output, output.contains( "Got a BindException when creating the Server Socket" ) );
		assertEquals( 0, (int) iExitStatus );
	}

	/* Starts the notifier with the given arguments and -p on a free port,
	 * and returns that port once it is bound.
	 */
	private int startNotifier( String ... args ) throws Exception
	{
		int port;
		// Binding and releasing a socket picks a port that is free at this moment.
		try( ServerSocket probe = new ServerSocket( 0 ) )
		{
			port = probe.getLocalPort();
		}
		String [] withPort = Arrays.copyOf( args, args.length + 2 );
		withPort[args.length] = "-p";
		withPort[args.length + 1] = "" + port;

		Thread notifier = new Thread( () -> DMESPopUpListener.main( withPort ) );
		// Daemon, so a notifier still waiting for connections does not keep the JVM alive.
		notifier.setDaemon( true );
		notifier.start();
		// The notifier holds the port once binding it here fails.
		waitFor( () ->
		{
			try( ServerSocket probe = new ServerSocket( port ) )
			{
				return false;
			}
			catch( Exception e )
			{
				return true;
			}
		} );
		return port;
	}

	private Window notifierWindow()
	{
		for( Window window : Window.getWindows() )
		{
			// Disposed windows can stay in getWindows, so only showing ones count.
			if( window instanceof NotifierBaseWindow && window.isShowing() )
			{
				return window;
			}
		}
		return null;
	}

	private List<JOptionPane> waitForPopUps( int count ) throws Exception
	{
		List<JOptionPane> popUps = new ArrayList<>();
		waitFor( () ->
		{
			// The list is rebuilt on each poll, and the wait goes on until exactly count dialogs
			// show.
			popUps.clear();
			for( Window window : Window.getWindows() )
			{
				if( window instanceof JDialog && window.isShowing() )
				{
					popUps.add( find( (JDialog) window, JOptionPane.class ) );
				}
			}
			return popUps.size() == count;
		} );
		return popUps;
	}

	private void dismiss( JOptionPane popUp ) throws Exception
	{
		// Clicks the first button found depth-first in the pane.
		SwingUtilities.invokeAndWait( find( popUp, JButton.class )::doClick );
	}

	/**
	 * Searches depth-first and returns null when nothing matches.
	 */
	private static <T> T find( Container container, Class<T> type )
	{
		for( Component component : container.getComponents() )
		{
			if( type.isInstance( component ) )
			{
				return type.cast( component );
			}
			if( component instanceof Container )
			{
				T found = find( (Container) component, type );
				if( found != null )
				{
					return found;
				}
			}
		}
		return null;
	}

	private static void waitFor( BooleanSupplier condition ) throws Exception
	{
		// The condition is checked before each 100 ms sleep, so it gets about 10 seconds (100
		// polls) before the assertion fails.
		for( int i = 0; !condition.getAsBoolean(); i++ )
		{
			assertTrue( "timed out", i < 100 );
			Thread.sleep( 100 );
		}
	}

	private static String captureOut( Runnable action )
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut( new PrintStream( output, true ) );
		try
		{
			action.run();
		}
		finally
		{
			// Restored in a finally block so a throwing action cannot leave System.out redirected.
			System.setOut( kOut );
		}
		return output.toString();
	}

	/**
	 * Captured when the class loads, before any test redirects System.out.
	 */
	private static final PrintStream kOut = System.out;

	/**
	 * Volatile because it is written on the thread that called exit and read on the test thread.
	 */
	private volatile Integer iExitStatus;
}
