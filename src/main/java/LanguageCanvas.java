/*
 * Shows a full-screen list of five languages, moves a highlight with up and down keys, and hands
 * the chosen language index to the midlet's showMenu, or calls exit when the cancel command fires.
 * The constructor labels two commands in the current language. run then repaints and spins until
 * keyPressed or commandAction sets finished. Every selection change rebuilds both commands through
 * setCommand, so the labels always match the highlighted language.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LanguageCanvas extends Canvas implements Runnable, CommandListener {

	private Test6 midlet = null;
	private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
	/**
	 * Indexes languageNames and the rows of commandLabels together; set to -1 to mean exit was
	 * chosen.
	 */
	private int selectedIndex = 0;
	private String[] languageNames = { "English", "Français", "Italiano", "Español", "Deutsch" };
	
	/**
	 * Each row holds the CANCEL label first and the OK label second, in the same language order as
	 * languageNames.
	 */
	private String[][] commandLabels = {
		{"EXIT", "SELECT"},
		{"SORTIR", "CHOISIR"},
		{"ESCI", "SELEZIONA"},
		{"SALIR", "ELEGIR"},
		{"BEENDEN", " WÄHLEN"}
	};

	private volatile boolean finished;
	/**
	 * Slot 0 holds the CANCEL command and slot 1 the OK command, as kept by the overridden
	 * addCommand.
	 */
	private Command[] commands = new Command[2];
	
	public LanguageCanvas(Test6 midlet) {
		this.midlet = midlet;
		setCommand(1,commandLabels[selectedIndex][0]);
		setCommand(2,commandLabels[selectedIndex][1]);
	}

	public void run() {

		setFullScreenMode(true);
		repaint();
		serviceRepaints();

		// wait until a language is chosen or exit is requested
		while(!finished) {
		}
		
		// Blank labels replace the language-specific commands before control leaves this canvas.
		setCommand(1, " ");
		setCommand(2, " ");
		
		if (selectedIndex >= 0) {
			// The showMenu argument follows the position of the name in languageNames, 0 to 4.
			if (languageNames[selectedIndex].equals("English"))
				midlet.showMenu(0);
			else if (languageNames[selectedIndex].equals("Français"))
				midlet.showMenu(1);
			else if (languageNames[selectedIndex].equals("Italiano"))
				midlet.showMenu(2);
			else if (languageNames[selectedIndex].equals("Español"))
				midlet.showMenu(3);
			else if (languageNames[selectedIndex].equals("Deutsch"))
				midlet.showMenu(4);
		} else
			midlet.exit();
	}

	public void paint(Graphics g) {
		
		// Background
		g.setFont(font);
		g.setColor(128,20,0);
		g.fillRect(0,0,getWidth(),208);

		// selection
		int fontHeight = font.getHeight()+2;
		// Centres the list within a height of 208. With a font height of 20, fontHeight is 22, and
		// five names give (208 - 110 - 20) / 2 = 39.
		int menuTop = ((208-(fontHeight*languageNames.length))-font.getHeight())/2;
		// With menuTop 39 and selectedIndex 2, the highlight bar starts at 39 + 2 * 22 = 83.
		int selectedY = menuTop + (selectedIndex * fontHeight);
		g.setColor(255, 0, 0);
		g.fillRect(0, selectedY, this.getWidth(), fontHeight);

		
		for (int i=0; i < languageNames.length; i++) {
			// string (shadow)
			g.setColor(0, 0, 0);
			// The shadow is drawn one pixel right of and one pixel below the coloured text.
			g.drawString(languageNames[i], ((getWidth() - font.stringWidth(languageNames[i])) / 2) + 1, 
					((menuTop + (i * fontHeight)) + 3), 0);	
			
			// set the right color
			if (selectedIndex == i)
				g.setColor(255, 255, 255);
			else
				g.setColor(255, 160, 128);
			
			// string
			g.drawString(languageNames[i], ((getWidth() - font.stringWidth(languageNames[i])) / 2),
					(menuTop + (i * fontHeight)) + 2, 0);
		}
		
		paintSoftKeys(g);
	}

	public void commandAction(Command command, Displayable displayable) {

		// Only the first command counts; later calls are ignored once finished is set.
		if (finished)
			return;
		
		try {
			// This reference comparison matches because setCommand builds the command from this
			// same table string, so the CANCEL label sets selectedIndex to -1 and any other
			// command keeps the current language.
			if (command.getLabel() == commandLabels[selectedIndex][0])
				selectedIndex = -1;
		}
		
		catch (Exception e){}
		// Set last, so run reads the exit choice once it sees finished.
		finished = true;
	}

	public void keyPressed(int keyCode) {

		if (finished)
			return;
		
		if (keyCode == -6)
			commandAction(commands[0],this);
		else if (keyCode == -7)
			commandAction(commands[1],this);
		
        try {
            int action = getGameAction(keyCode);
            
            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            	// Movement stops at both ends of the list; it does not wrap.
            	if (selectedIndex > 0) {
            		selectedIndex--;
            		setCommand(1,commandLabels[selectedIndex][0]);
            		setCommand(2,commandLabels[selectedIndex][1]);
            		repaint();
            		serviceRepaints();
            	}
            }
            else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            	if (selectedIndex < (languageNames.length - 1)) {
            		selectedIndex++;
            		setCommand(1,commandLabels[selectedIndex][0]);
            		setCommand(2,commandLabels[selectedIndex][1]);
            		repaint();
            		serviceRepaints();
            	}
            }
            
            else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                // Confirms the current language by leaving selectedIndex unchanged, so run picks
                // it up.
                finished = true;
            }
        }
        catch (Exception e){};
	}

	/**
	 * index must be 1 or 2. Slot 1 gets a CANCEL command and slot 2 an OK command, and addCommand
	 * files each by type into the slot that index-1 names.
	 */
	public void setCommand(int index, String label) {
		
		if (commands[index-1] != null)
			removeCommand(commands[index-1]);
		commands[index-1] = new Command(label,(index==1)? Command.CANCEL:Command.OK,1);
		addCommand(commands[index-1]);
	}
	
	/**
	 * Stores the command in the array slot for its type; types other than CANCEL and OK are
	 * dropped.
	 */
	public void addCommand(Command command) {
		if (command != null) {
			switch (command.getCommandType()) {
			case Command.CANCEL:
				commands[0] = command;
				break;
			case Command.OK:
				commands[1] = command;
				break;
			default:
				break;
			}
		}
	}
	
	public void removeCommand(Command command) {
		if (command == commands[0])
			commands[0] = null;
		else if(command == commands[1])
			commands[1] = null;
	}
	
	public void paintSoftKeys(Graphics g) {
	    // draw soft keys
        g.setColor(100,15,0);
        // Fills a bar one font height plus 3 pixels tall at the bottom of the 208-pixel area.
        g.fillRect(0,208 - (font.getHeight() + 3),getWidth(),font.getHeight() + 3);
        
        if(commands[0] != null)
        {
            font.stringWidth(commands[0].getLabel());
            
            // string (shadow)
			g.setColor(0, 0, 0);
			g.drawString(commands[0].getLabel(), 2, 208 - (font.getHeight() + 1), 0);

				// string
			g.setColor(255, 255, 255);
			g.drawString(commands[0].getLabel(), 2, 208 - (font.getHeight() + 1), 0);
        }
        
        if(commands[1] != null)
        {
			// The OK label is right-aligned by subtracting its width from the canvas width.
			int right_len = font.stringWidth(commands[1].getLabel());

            // string (shadow)
			g.setColor(0, 0, 0);
			g.drawString(commands[1].getLabel(), getWidth() - right_len, 208 - (font.getHeight() + 1), 0);
			
				// string
			g.setColor(255, 255, 255);
			g.drawString(commands[1].getLabel(), getWidth() - right_len, 208 - (font.getHeight() + 1), 0);
        }
	}
}
