/**
 * Holds fixed-size string arrays that a language subclass fills in its constructor, plus guide
 * text.
 */
public class StringTable {

	public String[] menuLabels = new String[9];
	public String[] hudMessages = new String[9];
	public String[] messages = new String[27];
	public String[] controlHelp = new String[18];
	public String guideText;

}
