import java.applet.Applet;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
	This class holds an applet in a frame and handles its menu bar and file saving.
	
	@see Applet
	@see ActionListener
*/
public class TTAppletFrame extends Frame implements ActionListener
{
	public Applet applet;
	
	/**
		All menu actions route here.
		
		@param e Signal from the menu items.
	*/
	public final void actionPerformed (ActionEvent e)
	{
		String command = e.getActionCommand();
	
		if (command == "Quit")	// Compares references; the command is the menu item's own label.
		{
			applet.stop();
			// The applet is stopped and released before the JVM exits.
			applet = null;
			// Exit the program.
			System.exit (0);
		}
		if (command == "Save image as...")
		{
			FileDialog fileD = new FileDialog (this, "Save Image as", FileDialog.SAVE);
			fileD.show();            
			String fileName = fileD.getFile();
			// getFile is null when the dialog is cancelled, so nothing is saved.
			if (fileName != null)
			{
				R2D.saveImage (fileD.getDirectory() + fileName);
			}
		}
		if (command == "Save data as...")
		{
			FileDialog fileD = new FileDialog (this, "Save Data as", FileDialog.SAVE);
			fileD.show();			
			String fileName = fileD.getFile();
			if (fileName != null)
			{
				R2D.saveHistory (fileD.getDirectory() + fileName);
			}
		}
	}

	/**
	  * Creates a frame for the given applet with the given title,
	  * given height and width, and starts the applet.
		*/
	public TTAppletFrame (String title, Applet applet, int width, int height)
	{
		super (title); // Explicitly call Frame superclass constructor...
		
		this.applet = applet;
		
		// Next, set up menu bar and file menu items...
		MenuBar menuBar = new MenuBar();
		Menu fileMenu = new Menu("File", true);
		menuBar.add(fileMenu);
		fileMenu.add("Save image as...");
		fileMenu.add("Save data as...");
		// These labels must match the literals compared in actionPerformed.
		fileMenu.add("Quit");
		
		// create menu
		setMenuBar(menuBar);
		
		// listen for events on menu
		fileMenu.addActionListener(this);
		
		add ("Center",this.applet);
		setSize (new Dimension (width, height));
		
		show();
		
		// Initialise and start the applet on the event thread: its events wait until it has started.
		try
		{
			// Blocks until init and start finish, so this constructor must not run on the event
			// thread.
			EventQueue.invokeAndWait (new Runnable()
			{
				public final void run()
				{
					TTAppletFrame.this.applet.init();
					
					// Start the applet!
					TTAppletFrame.this.applet.start();
					// The applet resized itself on starting: lay out the frame again.
					validate();
				}
			});
		}
		catch (Exception e)
		{
			// Failures in init or start are only printed, and construction goes on.
			e.printStackTrace();
		}

		// Exit when the window close button is clicked.
		addWindowListener (new WindowAdapter()
		{
			public final void windowIconified (WindowEvent e) {}
			public final void windowDeiconified (WindowEvent e) {}		
			public final void windowClosing (WindowEvent e)
			{
				// Exits without stopping the applet.
				System.exit(0);
			}
		});
	}
}

/* end of file TTAppletFrame.java */
