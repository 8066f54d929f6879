/*
 * Shows a small, fixed-size status frame near the lower-right corner of the screen, with a Quit
 * button. Both the Quit button and the window's close box go through DoQuit, which asks the owning
 * DMESPopUpListener to quit, and that call exits the JVM.
 */
package com.dratetro.dms.notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NotifierBaseWindow extends JFrame
{
	NotifierBaseWindow( DMESPopUpListener listener )
	{
		super( "Production Services Notifier" );
		setVisible( false );
		setResizable( false );
		// SymWindow handles closing instead, so closing the window always goes through DoQuit.
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );

		iListener = listener;

		JLabel label = new JLabel( "Listening for messages from the Media Services Engine" );
		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout( new FlowLayout() );
		getContentPane().add( label, BorderLayout.NORTH );
		buttonPanel.add( iQuitButton );
		getContentPane().add( buttonPanel, BorderLayout.SOUTH );
		Image windowIcon = Toolkit.getDefaultToolkit().getImage( "../Shared/Images/DMSIcon.gif" );
		setIconImage( windowIcon );

		//{{REGISTER_LISTENERS
		addWindowListener( new SymWindow() );

		iQuitButton.addActionListener( new SymAction() );
		//}}

		pack();

		// This must come after pack, because Position reads the packed bounds.
		Position();

		setVisible( true );
	}

	private void Position()
	{
		Rectangle us = getBounds();
		Point newLocation = new Point();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// Places the frame 32 pixels in from the bottom-right corner. For example, a 1920x1080
		// screen and a 400x80 frame give the location 1488, 968.
		newLocation.x = screenSize.width - us.width;
		newLocation.y = screenSize.height - us.height;
		newLocation.translate( -32, -32 );
		setLocation( newLocation );
	}

	public void handleQuit()
	{
		DoQuit();
	}

	class SymWindow extends WindowAdapter
	{
		public void windowClosing( WindowEvent event )
		{
			if( event.getSource() == NotifierBaseWindow.this )
			{
				DoQuit();
			}
		}
	}

	private void DoQuit()
	{
		// Quit ends the process through System.exit.
		iListener.Quit();
		setVisible( false );
		dispose();
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed( ActionEvent event)
		{
			if( event.getSource() == iQuitButton )
			{
				DoQuit();
			}
		}
	}

	private DMESPopUpListener iListener;
	private JButton iQuitButton = new JButton( "Quit" );
}
