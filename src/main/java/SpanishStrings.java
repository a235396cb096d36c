/**
 * Fills the inherited tables with Spanish texts: command labels, menu and title messages, status
 * lines, control help and the guide text. The constructor writes each slot at the index its
 * counterpart uses in the other language tables, so any code indexing these tables works unchanged
 * in Spanish.
 */
public class SpanishStrings extends StringTable{

  public SpanishStrings(){
    // Menu labels are short command words, matched by index with the other tables.
    menuLabels[5]   = "Látigo";
    menuLabels[1]   = "Atrás";
    menuLabels[8]   = "Elegir";
    menuLabels[6]   = "Arma 2";
    menuLabels[2]   = "Silencio";
    menuLabels[3]   = "Sonido";
    menuLabels[4]   = "Acabar";
    menuLabels[0]   = "Salir";
    menuLabels[7]   = "Sig.";

    messages[0]  = "Castlevania";
    messages[1]  = "© 1986 2005 KONAMI";
    messages[2]  = "© 2005 Konami Online";
    messages[3]  = "Cargando ...";
    messages[4]  = "Cargando";
    messages[5]  = "Pulsa la tecla 5";
    messages[6]  = "EMPEZAR";
    messages[9]  = "INSTRUCCIONES";
    messages[10] = "OBJETIVO";
    messages[8]  = "Elige nivel";
    // The trailing space is part of the label and separates it from text drawn right after.
    messages[12] = "SONIDO ";                          //sound lable
    messages[13] = "SÍ"; 
    messages[14] = "NO";
    messages[15] = "Métodos de juego";
    messages[16] = "Objetivo del juego";
    messages[17] = "parte 1";
    // The order of assignment does not matter; this is still the level label at slot 7.
    messages[7]  = "Nivel ";                            //stage label
    // Menu rows 2 and 3 of the second program: the labels for each value, then the hints.
    messages[18] = "LÁTIGO + ARMA";
    messages[19] = "SÓLO ARMAS";
    messages[20] = "MODO FÁCIL";
    messages[21] = "MODO NORMAL";
    messages[22] = "* látigo, # arma";
    messages[23] = "* arma, # cambiar";
    messages[24] = "Sin retroceso al ser herido";
    messages[25] = "Retroceso al ser herido";
    // The level row of that menu, which closes the bracket after the number.
    messages[26] = "Nivel [";
    
    hudMessages[0]   ="Castlevania, parte 1";                  //start
    hudMessages[1]   ="Continuará";                      //continue
    hudMessages[2]   ="FIN DEL JUEGO";
    hudMessages[3]   ="superada";
    hudMessages[5]   ="Nivel-";
    hudMessages[6]   ="*...continuar";
    // Slots 4 and 7 differ only in the capital letter.
    hudMessages[4]   ="punt. ";
    hudMessages[7]   ="Punt. ";
    hudMessages[8]   ="Vidas: ";
    
    // Key names sit at 0 to 2, 11, 12 and 14 to 17; the digit lists match every other table.
    controlHelp[ 0] = "T. I";
    controlHelp[ 1] = "T. D";
    controlHelp[ 2] = "T. nav.";
    controlHelp[ 3] = "Atacar con látigo";
    controlHelp[ 4] = "Arma 2";
    controlHelp[ 5] = "Saltar";
    controlHelp[ 6] = "Izda. o dcha.";
    controlHelp[ 7] = "Subir o bajar";
    controlHelp[ 8] = "";
    controlHelp[ 9] = "Agacharse";
    controlHelp[10] = "Pausa + Opciones";
    controlHelp[11] = "*";
    controlHelp[12] = "#";
    controlHelp[13] = "Cambiar arma";
    controlHelp[14] = "1,2,3";
    controlHelp[15] = "4,6";
    controlHelp[16] = "2,8";
    controlHelp[17] = "7,8,9";
    
    // TextBox makes each \n a row break and wraps the longer sentences, so each starts on its own
    // row there.
    guideText = "En el juego controlas a Simon el cazavampiros dentro de un castillo encantado lleno de ellos.\n"+
                "Derrota a los enemigos con látigos y otras armas para enfrentarte a Drácula en la batalla final.\n"+
                "El número al lado del corazón indica las armas que quedan.\n"+
                "Esta es la parte 1 de las 3 que tiene el juego para móviles Castlevania.";
  }
}
