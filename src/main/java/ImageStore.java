import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads a stage's sprites from the image file a few at a time, so that GameCanvas can redraw its
 * progress bar between the steps. The file holds the stages in order; each is a count (u16), then
 * for each sprite its length (u16) and that many bytes of PNG.
 */
public class ImageStore
{
	private final String[]   paths;
	private final GameCanvas owner;
	private DataInputStream  input;
	private int              loaded;

	public ImageStore(String[] paths, GameCanvas owner)
	{
		this.paths = paths;
		this.owner = owner;
	}

	/**
	 * Opens the file at the given stage and returns an array of that stage's size, still empty.
	 */
	public Image[] createImages(int stage)
	{
		try
		{
			input  = new DataInputStream(owner.getClass().getResourceAsStream(paths[0]));
			loaded = 0;
			for (int i = 0; i < stage; i++)
			{
				for (int count = input.readUnsignedShort(); count > 0; count--)
				{
					input.skipBytes(input.readUnsignedShort());
				}
			}
			return new Image[input.readUnsignedShort()];
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Fills the array up to index n (at most its length).
	 */
	public void loadImages(Image[] sprites, int n)
	{
		try
		{
			for (; loaded < Math.min(n, sprites.length); loaded++)
			{
				byte[] data = new byte[input.readUnsignedShort()];
				input.readFully(data);
				sprites[loaded] = Image.createImage(data, 0, data.length);
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void finishLoading(Image[] sprites)
	{
		loadImages(sprites, sprites.length);
		try
		{
			input.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
