/*
 * Plays MIDI music through Mobile Media API players built from tracks that are all read into
 * memory up front from one resource. Playing a track closes the current player, creates a fresh
 * Player from the stored bytes, prefetches it, attaches a MidiPlayerListener and starts it unless
 * muted or suspended. The muted, suspended, playing and looping flags are shared with the listener
 * through the static accessors. stopTrack, mute, unmute, releaseAll and reset each wait while busy
 * is set, then set it around their player work.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer
{
	private GameScreen owner;
	private Vector musicData;
	private Player players[];
	private int currentTrack = -1;
	private boolean looping = false;
	private boolean playing;
	private boolean muted;
	private boolean suspended;
	private volatile boolean busy;
	private boolean resetting;
	private boolean stopping;

	public MidiPlayer( GameScreen owner, String resource )
	{
		System.out.println( "Init " + owner );
		this.owner = owner;
		System.out.println( "Init " + resource );
		loadMusic( resource );
	}

	private void loadMusic( String resource )
	{
		try
		{
			System.out.println( "Music " + resource );
			DataInputStream dis = new DataInputStream( this.getClass().getResourceAsStream( resource ) );
			System.out.println( "Opend Music " + resource );
			// a track count byte, then each track as a length-prefixed MIDI block
			int musicCount = dis.readUnsignedByte();

			// players keeps one slot per track, filled only when that track is played.
			players = new Player[musicCount];
			musicData = new Vector( musicCount );

			byte[] buffer = null;
			for( int i = 0; i < musicCount; i++ )
			{
				System.out.println( "Mus " + i );
				// readShort is signed, so a length field above 32767 reads as negative; the array
				// allocation then throws, and the load ends in the catch with only the tracks read
				// so far.
				int musicSize = dis.readShort();
				buffer = new byte[musicSize];
				for( int i2 = 0; i2 < musicSize; i2++ )
				{
					buffer[i2] = (byte)dis.readUnsignedByte();
				}
				musicData.addElement( buffer );

				buffer = null;
			}
			dis.close();

			buffer = null;
			System.gc();
		}
		catch( Exception e )
		{
			owner.midlet.showError( e, "readMusic" );
		}
	}

	public void setMuted( boolean muted )
	{
		this.muted = muted;
	}

	public void playTrack( int track, boolean loop, int lastTrack )
	{
		// A track outside 0 to count minus 1, including -1, is ignored and nothing is stopped.
		if( track >= 0 && track < musicData.size() )
		{
			try
			{
				stopTrack( lastTrack );
				currentTrack = track;
				this.looping = loop;
				ByteArrayInputStream bais = new ByteArrayInputStream( (byte[])musicData.elementAt( currentTrack ) );
				players[currentTrack] = Manager.createPlayer( bais, "audio/midi" );
				players[currentTrack].prefetch();
				players[currentTrack].addPlayerListener( new MidiPlayerListener( this ) );

				if( looping )
				{
					// A loop count of -1 makes the Player repeat until it is stopped.
					players[currentTrack].setLoopCount( -1 );
				}

				// When muted or suspended, the player is still prepared and playing is set true,
				// so unmute can start it or resume can rebuild it later.
				if( !muted && !suspended )
				{
					players[currentTrack].start();
				}
				playing = true;
				busy = false;
			}
			catch( Exception e )
			{
				owner.midlet.showError( e, "play(curMusic,loop)" );
			}
		}
	}

	public void playTrackOnce( int track, int lastTrack )
	{
		playTrack( track, false, lastTrack );
	}

	public void stopTrack( int lastTrack )
	{
		stopping = true;
		while( busy );
		busy = true;
		if( currentTrack != -1 && players[currentTrack] != null )
		{
			try
			{
				// stop and deallocate run only on a player that is not closed yet; close and
				// clearing the slot happen either way.
				if( players[currentTrack].getState() != Player.CLOSED )
				{
					players[currentTrack].stop();
					players[currentTrack].deallocate();
				}
				players[currentTrack].close();
				players[currentTrack] = null;
				System.gc();
			}
			catch( Exception e )
			{
				owner.midlet.showError( e, "stop" );
			}
		}
		busy = false;
		stopping = false;
	}

	public void mute()
	{
		muted = true;
		while( busy );
		busy = true;
		if( currentTrack != -1 && players[currentTrack] != null && playing )
		{
			try
			{
				players[currentTrack].stop();
			}
			catch( Exception e )
			{
				owner.midlet.showError( e, "mute" );
			}
		}
		busy = false;
	}

	public void unmute()
	{
		muted = false;
		while( busy );
		busy = true;
		if( currentTrack != -1 && players[currentTrack] != null && playing )
		{
			try
			{
				players[currentTrack].start();
			}
			catch( Exception e )
			{
				owner.midlet.showError( e, "unmute" );
			}
		}
		busy = false;
	}

	public void releaseAll()
	{
		// suspended is set first so that a playTrack during suspension prepares without starting;
		// currentTrack, looping and playing are kept so resume can rebuild the same track.
		suspended = true;
		while( busy );
		busy = true;
		if( playing )
		{
			try
			{
				for( int i = 0; i < players.length; i++ )
				{
					if( players[i] != null )
					{
						if( players[i].getState() != Player.CLOSED )
						{
							players[i].stop();
							players[i].deallocate();
						}
						players[i].close();
						players[i] = null;
						System.gc();
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		busy = false;
	}

	public void resume()
	{
		suspended = false;
		if( playing )
		{
			// The player is built anew from the stored bytes, so the track restarts from its
			// beginning.
			playTrack( currentTrack, looping, 0 );
		}
	}

	public boolean isMuted()
	{
		return muted;
	}
	
	public void reset()
	{
		resetting = true;
		while( busy );
		busy = true;
		try
		{
			for( int i = 0; i < players.length; i++ )
			{
				if( players[i] != null )
				{
					if( players[i].getState() != Player.CLOSED )
					{
						players[i].stop();
						players[i].deallocate();
					}
					players[i].close();
					players[i] = null;
					System.gc();
				}
			}
		}
		catch( Exception e )
		{
			owner.midlet.showError( e, "reset" );
		}
		busy = false;
		// With currentTrack back at -1, stopTrack, mute and unmute skip player work until the next
		// playTrack.
		currentTrack = -1;
		looping = false;
		playing = false;
		System.gc();
		resetting = false;
	}

	/**
	 * These static accessors give MidiPlayerListener read and write access to the private state.
	 */
	public static boolean isLooping( MidiPlayer player )
	{
		return player.looping;
	}

	public static boolean setPlaying( MidiPlayer player, boolean flag )
	{
		player.playing = flag;
		return flag;
	}

	public static boolean isPlaying( MidiPlayer player )
	{
		return player.playing;
	}

	public static GameScreen getOwner( MidiPlayer player )
	{
		return player.owner;
	}
}
