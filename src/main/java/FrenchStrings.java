/**
 * Fills the inherited tables with the French command labels, menu texts, status lines, control
 * help and guide text. Each text takes the same index as its counterpart in the English, German
 * and Spanish tables, so the language is picked simply by which table is built.
 */
public class FrenchStrings extends StringTable{
  public FrenchStrings(){
    menuLabels[5]   = "Fouet";
    menuLabels[1]   = "Retour";
    menuLabels[8]   = "Choisir";
    menuLabels[6]   = "Substit.";
    menuLabels[2]   = "Muet";
    menuLabels[3]   = "Son";
    menuLabels[4]   = "Fin";
    menuLabels[0]   = "Quitter";
    menuLabels[7]   = "Suivant";


    messages[0]  = "Castlevania";
    messages[1]  = "© 1986 2005 KONAMI";
    messages[2]  = "© 2005 Konami Online";
    messages[3]  = "Démarrage ...";
    messages[4]  = "Chargement";
    messages[5]  = "Appuyer sur 5";
    messages[6]  = "COMMENCER";
    messages[9]  = "INSTRUCTIONS";
    messages[10] = "OBJECTIF";
    messages[8]  = "Choisir un niveau";
    // The space at the end is part of the label, so text drawn right after it keeps a gap.
    messages[12] = "SON ";                          //sound lable
    messages[13] = "OUI"; 
    messages[14] = "NON";
    messages[15] = "Méthodes de jeu";
    messages[16] = "But du jeu";
    messages[17] = "Partie 1";
    // This is set last here, but only the index counts, so it still matches the level label at 7
    // in the other tables.
    messages[7]  = "Niveau ";                            //stage label
    // Menu rows 2 and 3 of the second program: the labels for each value, then the hints.
    messages[18] = "FOUET + ARME";
    messages[19] = "ARMES SEULES";
    messages[20] = "MODE FACILE";
    messages[21] = "MODE NORMAL";
    messages[22] = "* fouet, # arme";
    messages[23] = "* arme, # changer";
    messages[24] = "Pas de recul si touché";
    messages[25] = "Recul si touché";
    // The level row of that menu, which closes the bracket after the number.
    messages[26] = "Niveau [";
    
    hudMessages[0]   ="Castlevania Partie 1";                  //start
    hudMessages[1]   ="À suivre";                      //continue
    hudMessages[2]   ="PARTIE TERMINÉE";
    hudMessages[3]   ="terminée !";
    hudMessages[5]   ="Niveau-";
    hudMessages[6]   ="*...reprendre";
    hudMessages[4]   ="score ";
    hudMessages[7]   ="Score ";
    hudMessages[8]   ="Vies : ";
    
    // Key names, abbreviated here, occupy 0 to 2, 11, 12 and 14 to 17; the digit lists match the
    // other tables exactly.
    controlHelp[ 0] = "T. G";
    controlHelp[ 1] = "T. Dr";
    controlHelp[ 2] = "T. nav.";
    controlHelp[ 3] = "Att. avec fouet";
    controlHelp[ 4] = "Substit. arme";
    controlHelp[ 5] = "Sauter";
    controlHelp[ 6] = "Dépl. G./D.";
    controlHelp[ 7] = "Haut/Bas";
    controlHelp[ 9] = "S'agenouiller";
    controlHelp[10] = "Pause + Options";
    controlHelp[11] = "*";
    controlHelp[12] = "#";
    controlHelp[13] = "Changer d'arme";
    controlHelp[14] = "1,2,3";
    controlHelp[15] = "4,6";
    controlHelp[16] = "2,8";
    controlHelp[17] = "7,8,9";
    
    // When TextBox lays this out, each \n becomes a forced row break and the rest wraps to the box
    // width.
    guideText = "Guide Simon le chasseur de vampires à traverser le château hanté.\n"+
                "Tue tes ennemis à l'aide de fouets et d'autres armes pour enfin affronter Dracula en personne.\n"+
                "Le compteur à côté du coeur indique le nombre d'armes restantes.\n"+
                "Ceci est la première partie sur trois de Castlevania pour téléphone portable.";
  }
}
