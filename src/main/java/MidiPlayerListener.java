/*
 * Reacts to Mobile Media API player events for a MidiPlayer. A non-looping track reaching
 * endOfMedia clears the playing flag. While the flag is still set, a deviceUnavailable or error
 * event asks the owning screen to exit, and any exception is logged through the owner's midlet.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayerListener implements PlayerListener
{
	private final MidiPlayer midiPlayer;

	MidiPlayerListener( MidiPlayer parent )
	{
		midiPlayer = parent;
	}

	public void playerUpdate( Player player, String event, Object eventData )
	{
		try
		{
			if( event.equals( "endOfMedia" ) && !MidiPlayer.isLooping( midiPlayer ) )
			{
				MidiPlayer.setPlaying( midiPlayer, false );
			}

			if( MidiPlayer.isPlaying( midiPlayer ) )
			{
				if( event.equals( "deviceUnavailable" ) )
				{
					MidiPlayer.getOwner( midiPlayer ).requestExit();
				}
				else if( event.equals( "error" ) )
				{
					MidiPlayer.getOwner( midiPlayer ).requestExit();
				}
			}
		}
		catch( Exception e )
		{
			MidiPlayer.getOwner( midiPlayer ).midlet.showError( e, "playerUpdate" );
		}
	}
}
