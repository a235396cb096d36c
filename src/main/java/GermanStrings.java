/**
 * Fills the inherited tables with German texts for commands, menus, status lines, control help and
 * the guide. Slots are assigned in the constructor and line up index for index with the other
 * language tables, so choosing this class is all it takes to switch the language.
 */
public class GermanStrings extends StringTable{
  public GermanStrings(){
    menuLabels[5]   = "Peitsch.";
    menuLabels[1]   = "Zurück";
    menuLabels[8]   = "Wählen";
    menuLabels[6]   = "Waffe 2";
    // Slots 2 and 3 read here as sound off and sound on.
    menuLabels[2]   = "Ton Aus";
    menuLabels[3]   = "Ton An";
    menuLabels[4]   = "Ende";
    menuLabels[0]   = "Beenden";
    menuLabels[7]   = "Weiter";


    messages[0]  = "Castlevania";
    messages[1]  = "© 1986 2005 KONAMI";
    messages[2]  = "© 2005 Konami Online";
    messages[3]  = "Lade ...";
    messages[4]  = "Lade";
    messages[5]  = "Weiter mit 5";
    messages[6]  = "SPIELEN";
    messages[9]  = "STEUERUNG";
    messages[10] = "ZIEL";
    messages[8]  = "STUFE auswählen";
    // Keeps a trailing space so the text drawn next to it stays apart.
    messages[12] = "TON ";                          //sound lable
    messages[13] = "AN"; 
    messages[14] = "AUS";
    messages[15] = "Spielmethoden";
    messages[16] = "Ziel des Spiels";
    messages[17] = "Teil 1";
    // This is assigned after the other messages but placed by index, so the order has no effect.
    messages[7]  = "STUFE ";                            //stage label
    // Menu rows 2 and 3 of the second program: the labels for each value, then the hints.
    messages[18] = "PEITSCHE + WAFFE";
    messages[19] = "NUR WAFFEN";
    messages[20] = "LEICHTER MODUS";
    messages[21] = "NORMALER MODUS";
    messages[22] = "* Peitsche, # Waffe";
    messages[23] = "* Waffe, # wechseln";
    messages[24] = "Kein Rückstoß bei Treffern";
    messages[25] = "Rückstoß bei Treffern";
    // The level row of that menu, which closes the bracket after the number.
    messages[26] = "STUFE [";
    
    hudMessages[0]   ="Castlevania Teil 1";                  //start
    hudMessages[1]   ="Fortsetzung folgt";                      //continue
    hudMessages[2]   ="SPIELENDE";
    hudMessages[3]   ="geschafft!";
    hudMessages[5]   ="Stufe:";
    hudMessages[6]   ="*...weiterspielen";
    // Slots 4 and 7 hold the same text in this table.
    hudMessages[4]   ="Pkte. ";
    hudMessages[7]   ="Pkte. ";
    hudMessages[8]   ="Leben: ";
    
    // Key names at 0 and 1 are single letters; the key lists at 14 to 17 are the same in every
    // table.
    controlHelp[ 0] = "L";
    controlHelp[ 1] = "R";
    controlHelp[ 2] = "Navigat.";
    controlHelp[ 3] = "Peitschen";
    controlHelp[ 4] = "Waffe 2";
    controlHelp[ 5] = "Springen";
    controlHelp[ 6] = "Links und Rechts";
    controlHelp[ 7] = "Auf und Ab";
    controlHelp[ 9] = "Knien"; 
    controlHelp[10] = "Pause + Optionen";
    controlHelp[11] = "*";
    controlHelp[12] = "#";
    controlHelp[13] = "Waffe wechseln";
    controlHelp[14] = "1,2,3";
    controlHelp[15] = "4,6";
    controlHelp[16] = "2,8";
    controlHelp[17] = "7,8,9";
    
    // TextBox breaks a row at each \n and wraps the rest, so each sentence would begin a new row.
    guideText = "Steuere den Vampirjäger Simon durch das Spukschloss voller Vampire.\n"+
                "Verwende Peitschen und andere Waffen,um alle Gegner und schließlich Dracula selbst zu besiegen.\n"+
                "Der Zähler neben dem Herzsymbol zeigt die Zahl der übrigen Geschosse an.\n"+
                "Dies ist das erste von drei Castlevania-Spielen für's Handy.";
  }
}
