/*
 * Reads the resource /lang into strings, one entry per newline-terminated line, in two passes. The
 * first pass only counts lines to size the array; the second reopens the resource and copies each
 * line's bytes. Static helpers draw centered text through a GraphicsWrapper and manage the OK and
 * Cancel soft-key commands of a Canvas.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class LocalizedStrings {

	/**
	 * Slot 0 holds the OK command and slot 1 the Cancel command. Being static, they are shared
	 * across all canvases.
	 */
	private static Command[] softKeyCommands = new Command[2];
	
	public static final int softKeyOk = 1 ;
    	
	public static final int softKeyCancel = 2 ; 
	
    	static final short messageKey0 =  0 ; 

    	static final short messageKey1 =  1 ; 

    	static final short messageKey2 =  2 ; 

    	static final short messageKey3 =  3 ; 

    	static final short messageKey4 =  4 ; 

    	static final short messageKey5 =  5 ; 

    	static final short messageKey6 =  6 ; 

    	static final short messageKey7 =  7 ; 

    	static final short messageKey8 =  8 ; 

    	static final short messageKey9 =  9 ; 

    	static final short messageKey10 =  10 ; 

    	static final short messageKey11 =  11 ; 

    	static final short messageKey12 =  12 ; 

    	static final short messageKey13 =  13 ; 

    	static final short messageKey14 =  14 ; 

    	static final short messageKey15 =  15 ; 

    	static final short messageKey16 =  16 ; 

    	static final short messageKey17 =  17 ; 

    	static final short messageKey18 =  18 ; 

    	static final short messageKey19 =  19 ; 

    	static final short messageKey20 =  20 ; 

    	static final short messageKey21 =  21 ; 

    
    
    public LocalizedStrings() {
    	loadStrings();
    }
    
    //strings are loaded by the constructor
    public String[] strings ; 
    
    public void loadStrings() {
    
    //First Read Strings from resource file and convert to byte arrays
    
    	try {
    	
    	//Find number of messages
    	
    		InputStream in = getClass().getResourceAsStream("/lang") ;
    		byte by[] ; 
    		
    	int strcount=0 ;
    	boolean eof= false ;
    	
    		// A line counts only when its newline is read before end of stream, so bytes after the
    		// last newline add nothing to strcount.
    		while (!eof) {
    		byte byr = 0 ;  
    			while ((!eof) && ( (byr != (byte)'\n') )) {
    					int test = in.read();
    					if (test == -1) {
    					eof = true ;
    					} else {
    					byr = (byte)test ;
    					}   
    			}
    		if (!eof) {
    			strcount++ ;
    			}
    		}
    	System.out.println("Number of Strings :"+strcount ) ; 
    	
    	strings = new String[strcount] ;
    	
    	in.close() ;
    	in = getClass().getResourceAsStream("/lang") ;
    		
    	eof = false ;
    	by = new byte[128] ; 
    	short strcnt = 0 ;
    	
    		while (!eof) {
    		byte byr = 0 ;
    		short idx = 0 ; 
    		
    			while ((!eof) && ( (byr != (byte)'\n') )) {
    					
    					int test = in.read();
    					
    					if (test == -1) {
    					eof = true ;
    					} else {
    					byr = (byte)test ;
    					 by[idx] = (byte)test ;
    					idx ++ ;
    					}   
    			}
    		
    		if (idx > 0) {
    			
     			// Drops the last two bytes, the carriage return and newline of a CRLF line:
     			// "OK\r\n" gives idx 4 and the string "OK".
     			strings[strcnt] = new String(by,0,idx-2);
    			
    			System.out.println(strings[strcnt]) ;
    			strcnt++ ;
    		}
    		
    	
    			
    		}
    		in.close() ;
    		
    	
    	} catch (Exception e) {
    	
    		// Any failure only prints its message, leaving strings null or partly filled.
    		System.out.println(e.getMessage()) ;
    	}
    
    }
    
    public static short drawCenteredText(GraphicsWrapper g, Font font, int width, String str, int y)
	{
		short halfstrwidth = (short) (font.stringWidth(str) / 2 );
		// The shift binds after the subtraction. Width 240 and text width 100 give (120 - 50) >> 1
		// = 35, drawn at 45, which the wrapper then scales to 67. The returned value leaves out
		// the added 10.
		short newX = (short)((width / 2) - halfstrwidth >>1 );
		short gthy = (short) y ;
		
		g.drawString(str, newX+10 , gthy , Graphics.TOP | Graphics.LEFT);
		
		return newX ;
	}


    public static void setSoftKey(Canvas cvs,int key,String value){
    	// Keys other than softKeyOk and softKeyCancel are ignored. Otherwise the key selects slot
    	// key - 1 and also becomes the command priority.
    	if((key != softKeyOk) && (key != softKeyCancel)) return ;
    	// The previous command is removed from this canvas before the new one is added, so the
    	// slot shows a single command.
    	if(softKeyCommands[key-1] != null){
    		cvs.removeCommand(softKeyCommands[key-1]);
    	}
    	softKeyCommands[key-1] = new Command(value,(key == softKeyOk)  ? Command.OK : Command.CANCEL , key);
    	cvs.addCommand(softKeyCommands[key-1]);
    }
}
