/*
 * Holds a whole resource in a byte array and serves InputStream reads by moving a position index
 * through it, so callers can read, skip and rewind without opening the resource again. The
 * constructor loads the bytes at once, and every read indexes into that array.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceInputStream extends InputStream
{
	private byte data[];

	private int length = 0;

	private int position = 0;

	private int markPosition = 0;

	public ResourceInputStream( String resource, int dataSize )
	{
		data = null;
		loadData( resource, dataSize );
	}

	public boolean loadData( String resource, int dataSize )
	{
		DataInputStream dis = null;
		try
		{
			// read the whole resource into memory
			data = new byte[dataSize];
			dis = new DataInputStream( this.getClass().getResourceAsStream( resource ) );
			for( length = 0; length < dataSize; length++ )
			{
				data[length] = (byte)dis.readUnsignedByte();
			}
			dis.close();
			dis = null;
			System.gc();
		}
		catch( Exception e )
		{
			// A missing or short resource ends the data where the reading stopped.
			try
			{
				dis.close();
			}
			catch( Exception closing )
			{
			}
			return false;
		}

		return true;
	}

	public void close()
	{
		// Closing rewinds to the start instead of freeing data, so the same instance can be read
		// again.
		markPosition = 0;
		reset();
	}

	public int available()
	{
		return length - position;
	}

	public void mark( int readLimit )
	{
		markPosition = position;
	}

	public boolean markSupported()
	{
		return true;
	}

	public int read()
	{
		// Masking turns the signed byte into 0..255, so a stored -1 returns 255; readByte keeps
		// the sign. Past the data, -1 marks the end.
		return position < length ? data[position++] & 0xff : -1;
	}

	public byte readByte()
	{
		return data[position++];
	}

	public int read( byte[] b )
	{
		return read( b, 0, b.length );
	}

	public int read( byte[] b, int off, int len )
	{
		if( b == null )
		{
			throw new NullPointerException();
		}
		else if( (off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0) )
		{
			throw new IndexOutOfBoundsException();
		}
		else if( len == 0 )
		{
			return 0;
		}
		else if( position >= length )
		{
			return -1;
		}

		len = Math.min( len, length - position );
		System.arraycopy( data, position, b, off, len );
		position += len;
		return len;
	}

	public void reset()
	{
		position = markPosition;
	}

	public long skip( long n )
	{
		n = Math.min( n, length - position );
		position += n;
		return n;
	}
}
