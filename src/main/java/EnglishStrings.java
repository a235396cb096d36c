/**
 * Fills the inherited text tables with English command labels, menu and title messages, status
 * texts, control help and the guide paragraph. All work is done by index in the constructor. The
 * French, German and Spanish tables use the same indices for the same texts, so a slot carries the
 * same meaning in any language.
 */
public class EnglishStrings extends StringTable{
  public EnglishStrings(){
    // Order is irrelevant because callers read by index; for example, slot 1 is back and slot 0 is
    // exit in all four tables.
    menuLabels[5]   = "Whip";
    menuLabels[1]   = "Back";
    menuLabels[8]   = "Select";
    menuLabels[6]   = "Alt";
    menuLabels[2]   = "Mute";
    menuLabels[3]   = "Sound";
    menuLabels[4]   = "End";
    menuLabels[0]   = "Exit";
    menuLabels[7]   = "Next";


    messages[0]  = "Castlevania";
    messages[1]  = "© 1986 2005 KONAMI";
    messages[2]  = "© 2005 Konami Online";
    messages[3]  = "Starting Up ...";
    messages[4]  = "Loading";
    messages[5]  = "HIT 5 KEY";
    messages[6]  = "GAME START";
    messages[7]  = "Level ";
    messages[9]  = "INSTRUCTIONS";
    messages[10] = "OBJECTIVES";
    messages[8]  = "Select Level";   
    // The trailing space belongs to the label, so text drawn straight after it keeps a gap.
    messages[12] = "SOUND ";                          //sound lable
    messages[13] = "ON"; 
    messages[14] = "OFF";
    
    messages[17] = "Part 1";
    messages[15] = "Playing Methods";
    messages[16] = "Game Objectives";
    // Menu rows 2 and 3 of the second program: the labels for each value, then the hints.
    messages[18] = "WHIP + WEAPON";
    messages[19] = "WEAPONS ONLY";
    messages[20] = "EASY MODE";
    messages[21] = "NORMAL MODE";
    messages[22] = "* whip, # weapon";
    messages[23] = "* weapon, # change";
    messages[24] = "Hits don't knock you back";
    messages[25] = "Hits knock you back";
    // The level row of that menu, which closes the bracket after the number.
    messages[26] = "Level [";

    
    hudMessages[0] ="Castlevania Part 1";                  //start
    hudMessages[1] ="To be continued";                      //continue
    hudMessages[2] ="GAME OVER";
    hudMessages[3] ="Clear !";
    hudMessages[5] ="Level-";
    hudMessages[6] ="*...resume game";
    hudMessages[4] ="score ";
    hudMessages[7] ="Score ";
    hudMessages[8] ="Lives: ";
    
    // Key names sit at 0 to 2, 11, 12 and 14 to 17; the other slots mostly hold action texts.
    controlHelp[ 0] = "Key L";
    controlHelp[ 1] = "Key R";
    controlHelp[ 2] = "Nav.Keys";
    controlHelp[ 3] = "Whip Attack";
    controlHelp[ 4] = "[Alt] Weapon";
    controlHelp[ 5] = "Jump";
    controlHelp[ 6] = "Move <- or ->";
    controlHelp[ 7] = "or";
    controlHelp[ 8] = "the steps";
    controlHelp[ 9] = "Kneel"; 
    controlHelp[10] = "Pause + Options";
    controlHelp[11] = "*";
    controlHelp[12] = "#";
    controlHelp[13] = "Change weapon";
    controlHelp[14] = "1,2,3";
    controlHelp[15] = "4,6";
    controlHelp[16] = "2,8";
    controlHelp[17] = "7,8,9";
    
    // TextBox turns each \n into a row break and wraps the rest to its width, so there the four
    // sentences start on separate rows.
    guideText = "Guide Simon the vampire hunter through the haunted castle where vampires await.\n"+
                "Defeat opponents with whips and other weapons and eventually defeat Dracula himself.\n"+
                "Counter beside Heart icon indicates number of missiles left.\n"+
                "This is the first installment of three in the Castlevania game for mobile.";
  }
}
