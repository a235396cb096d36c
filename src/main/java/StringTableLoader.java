/*
 * Builds the string table for a language index and manages one shared pair of soft-key commands.
 * Indexes 0 to 4 follow the order LanguageCanvas passes to showMenu. Any other index leaves
 * strings null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public class StringTableLoader {

    public StringTable strings = null;
    /**
     * Static, so it is shared by every canvas passed to setSoftKeys.
     */
    public static Command[] softKeys = new Command[2];
    
    public StringTableLoader(int languageIndex) {

        switch(languageIndex) {

        case 0:
            strings = new EnglishStrings();
            break;
        case 1:
            strings = new FrenchStrings();
            break;
        case 2:
            strings = new ItalianStrings();
            break;
        case 3:
        	strings = new SpanishStrings();
            break;
        case 4:
            strings = new GermanStrings();
            break;
        default:
            break;
        }
    }

    /**
     * Removes the previous pair from the given canvas and then adds new commands: OK on the left
     * and CANCEL on the right. A null label leaves that side without a new command.
     */
    public static void setSoftKeys(Canvas c, String leftSoftKeyString, String rightSoftKeyString) {
        
        if (softKeys[0] != null)
            c.removeCommand(softKeys[0]);
        
        if (softKeys[1] != null)
            c.removeCommand(softKeys[1]);
        
        if (leftSoftKeyString != null) {
            softKeys[0] = new Command(leftSoftKeyString,Command.OK,1);
            c.addCommand(softKeys[0]);
        }
        
        if (rightSoftKeyString != null) {
            softKeys[1] = new Command(rightSoftKeyString, Command.CANCEL,2);
            c.addCommand(softKeys[1]);
        }
    }
}
