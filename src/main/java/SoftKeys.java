/*
 * Swaps a canvas's two soft-key commands, removing both earlier ones before adding a command for
 * each non-null label, left as OK and right as CANCEL.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public class SoftKeys {
    /**
     * Static, so shared by every screen; slot 0 is left, slot 1 right.
     */
    public static Command[] softKeyCommands = new Command[2];
    
    public static void setSoftKeys(Canvas screen, String lsk, String rsk) {
        if (softKeyCommands[0] != null) {
            screen.removeCommand(softKeyCommands[0]);
        }
        if (softKeyCommands[1] != null) {
            screen.removeCommand(softKeyCommands[1]);
        }
        
        // A null label leaves the removed command in its slot.
        if (lsk != null) {
            softKeyCommands[0] = new Command(lsk, Command.OK, 1);
            screen.addCommand(softKeyCommands[0]);
        }
        
        if (rsk != null) {
            softKeyCommands[1] = new Command(rsk, Command.CANCEL, 2);
            screen.addCommand(softKeyCommands[1]);
        }   
    }
}
