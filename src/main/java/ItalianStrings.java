public class ItalianStrings extends StringTable {

    /**
     * Fills the inherited tables by fixed index, so each slot must match the meaning other locales
     * give it; messages[11] is never set here and stays null.
     */
    public ItalianStrings() {
        menuLabels[0] = "Esci";
        menuLabels[1] = "Indietro";
        menuLabels[2] = "Silenzio";
        menuLabels[3] = "Audio";
        menuLabels[4] = "Fine";
        menuLabels[5] = "Frusta";
        menuLabels[6] = "Arma 2";
        menuLabels[7] = "Avanti";
        menuLabels[8] = "Selez.";
        
        
		messages[0] = "Castlevania";
		messages[1] = "© 1986 2005 KONAMI";
		messages[2] = "© 2005 Konami Online";
		messages[3] = "Caricamento ...";
		messages[4] = "Caricamento";
		// Names a physical key, so it has to change if the key binding used by the game changes.
		messages[5] = "Premi 5"; 
		messages[6] = "INIZIO PARTITA";
		messages[9] = "ISTRUZIONI";
		messages[10] = "OBIETTIVO";
		messages[8] = "Seleziona livello";
		// The trailing space is kept so a value can be appended directly after the label.
		messages[12] = "AUDIO ";
		messages[13] = "Sì";
		messages[14] = "NO";
		messages[15] = "Metodi di gioco";
		messages[16] = "Obiettivo del gioco";
		messages[17] = "Parte 1";
		messages[7] = "Livello ";
		// Menu rows 2 and 3 of the second program: the labels for each value, then the hints.
		messages[18] = "FRUSTA + ARMA";
		messages[19] = "SOLO ARMI";
		messages[20] = "MODO FACILE";
		messages[21] = "MODO NORMALE";
		messages[22] = "* frusta, # arma";
		messages[23] = "* arma, # cambia";
		messages[24] = "Nessun contraccolpo se colpito";
		messages[25] = "Contraccolpo se colpito";
		// The level row of that menu, which closes the bracket after the number.
		messages[26] = "Livello [";
		
		hudMessages[0] = "Castlevania Parte 1";
		hudMessages[7] = "Punti ";
		hudMessages[1] = "Continua...";
		hudMessages[5] = "Livello-";
		hudMessages[2] = "FINE PARTITA";
		hudMessages[3] = "superato!";
		hudMessages[6] = "*...riprendi partita";	
		hudMessages[4] = "punti ";
		hudMessages[8] = "Vite: ";
		
		// Items 0 to 2, 11, 12 and 14 onward name keys and the others describe actions; slot 8 is
		// deliberately empty.
		controlHelp[0] = "T. sx"; //tasto sx softkey
		controlHelp[1] = "T. dx"; // tasto dx softkey
		controlHelp[2] = "Tasti navi"; //tasti su giù sx dx
		controlHelp[3] = "Att. con frusta";
		controlHelp[4] = "Arma 2";
		controlHelp[5] = "Salta";
		controlHelp[6] = "Muovi a sx o dx";
		controlHelp[7] = "Su o giù";
		controlHelp[8] = "";
		controlHelp[9] = "In ginocchio";
		controlHelp[10] = "Pausa + Opzioni";
		controlHelp[11] = "*";
		controlHelp[12] = "#";
		controlHelp[13] = "Cambia arma";
		controlHelp[14] = "1,2,3";
		controlHelp[15] = "4,6";
		controlHelp[16] = "2,8";
		controlHelp[17] = "7,8,9";
		
		// Lines are split with explicit newline characters, so the text layout relies on those
		// breaks.
		guideText = "Guida Simon il cacciatore di vampiri nei meandri del castello dove lo aspettano i vampiri.\n"
                + "Sconfiggi i tuoi avversari con fruste e altre armi e alla fine sconfiggi anche Dracula.\n"
                + "L'indicatore accanto all'icona a cuore indica il numero di colpi rimasti.\n"
                + "Questo è il primo di tre giochi di Castlevania per telefonini.";
		
    }
}
