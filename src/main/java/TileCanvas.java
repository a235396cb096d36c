/*
 * Renders 8x8 palette-indexed tiles as 12x12 images and composes them into a 204x204 wraparound
 * buffer and a separately sized target image that paint shows. Raw tile bytes go through
 * decodeRaster, which looks colours up in the shared palette and scales them up into rgbBuffer;
 * loadImage and loadImageAt turn that into tileImages entries. drawCell paints tiles into the
 * circular buffer shifted by offsetX/offsetY, drawBlockArea copies a region of that buffer to the
 * target, and drawSprite draws a tile straight to the target. Almost all state is static and
 * shared by every instance, and setTargetSize must create the target before anything draws to it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileCanvas extends Canvas
{
    /**
     * Clip rectangle applied by paint before it draws the target image.
     */
    public static int clipX, clipY, clipWidth, clipHeight;
    /**
     * 204x204 ring buffer: positions past 203 wrap to 0, which is why drawCell and drawBlockArea
     * split their work at that edge.
     */
    public static Image buffer = null;
    public static Graphics bufferGraphics = null;
    public static DirectGraphics bufferDirect;
    public static DirectGraphics targetDirect;
    public static int targetWidth = 0;
    public static int targetHeight = 0;
    public static Image targetImage = null;
    public static Graphics targetGraphics = null;

    public static int reserved1 = 0;
    public static int reserved2 = 0;
    /**
     * Origin of the ring buffer, added to cell and block source positions before they are wrapped
     * into 0..203.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int reserved3 = 0;
    public static int reserved4 = 0;
    public static int reserved5 = 0;
    public static int reserved6 = 0;
    public static int reserved7 = 0;
    public static int reserved8 = 0;
    public static int reserved9 = 0;
    public static int reserved10 = 0;
    public static int reserved11 = 0;
    public static int reserved12 = 0;
    public static int reserved13 = 0;
    public static int reserved14 = 0;
    public static int reserved15 = 0;
    public static int reserved16 = 0;
    public static int reserved17 = 0;
    public static int reserved18 = 0;
    public static int reserved19 = 0;
    public static int reserved20 = 0;
    public static int reserved21 = 0;

    /**
     * Scratch fields filled by rotationOf; drawCell and drawSprite read type and index from them
     * right after that call, so the decode and its use must not be interleaved with another
     * decode.
     */
    private static short packedTile;
    private static int type, index, rotation, flipH, flipV, flipD;

    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Colour for each raw pixel byte, filled by setPaletteEntry and wiped by the constructor.
     */
    public static int[] paletteTable = new int[256];
    /**
     * Channels of the 8x8 source pixels: slot 0 holds the low byte of the palette colour, slot 1
     * the middle byte and slot 2 the high byte.
     */
    public int[][] pixelBuffer = new int[64][4];
    /**
     * 12x12 ARGB output of decodeRaster, reused by every load, so each image must be created from
     * it before the next decode.
     */
    public static int[] rgbBuffer = new int[256];
    public static Image[] tileImages = new Image[256];
    /**
     * Integer source pixel for each of the 12 output positions: position k maps to floor(k*8/12),
     * for example 5 gives 3 and 11 gives 7.
     */
    public static final int[] sourcePixel = {0, 0, 1, 2, 2, 3, 4, 4, 5, 6, 6, 7};
    /**
     * Fractional part of k*8/12 in 16.16 fixed point: the first term is k*65536*2/3, and
     * subtracting sourcePixel[k]<<16 leaves only the fraction, for example k=4 gives
     * 174762-131072=43690, about 0.67.
     */
    public static final int[] sourceFraction =
    {
        0 - (sourcePixel[0]<<16), 43690 - (sourcePixel[1]<<16), 87381 - (sourcePixel[2]<<16), 131072 - (sourcePixel[3]<<16),
        174762 - (sourcePixel[4]<<16), 218453 - (sourcePixel[5]<<16), 262144 - (sourcePixel[6]<<16), 305834 - (sourcePixel[7]<<16),
        349525 - (sourcePixel[8]<<16), 393216 - (sourcePixel[9]<<16), 436906 - (sourcePixel[10]<<16), 480597 - (sourcePixel[11]<<16)
    };
    /**
     * Set by decodeRaster when any raw byte is 0, and passed to createRGBImage as its alpha flag.
     */
    public boolean hasTransparent;
    public boolean[] tileLoaded = new boolean[256];
    /**
     * Decoded images keyed by loadImageAt's posX and posY, so a slot is decoded once and then
     * reused, whatever data later calls pass.
     */
    public Image[][] tileImageCache = new Image[28][14];

    /**
     * Resets the shared palette and tile images and allocates a new black ring buffer, so
     * constructing another instance discards tiles loaded through an earlier one.
     */
    public TileCanvas(int x, int y)
    {
        //Clear palette table and tile images
        for (int i=0; i<256; i++)
        {
            paletteTable[i] = 0;
            tileImages[i] = null;
        }

        buffer = Image.createImage(204, 204);
        bufferGraphics = buffer.getGraphics();
        bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
        //Clear buffer
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, 204, 204);
    }

    public static void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Copies a region of the ring buffer to the target. Source and target coordinates are both
     * scaled by 1.5 (x + x/2), so sourceX 8 becomes 12. The source is then shifted by
     * offsetX/offsetY and wrapped only once, so it must lie within one buffer width of 0..203. A
     * region crossing the right or bottom edge is drawn as two or four pieces, with the wrapped
     * parts taken from 0.
     */
    public static final void drawBlockArea(int sourceX, int sourceY, int width, int height, int targetX, int targetY)
    {
        sourceX += sourceX >> 1;
        sourceY += sourceY >> 1;
        width += width >> 1;
        height += height >> 1;
        sourceX += offsetX;
        sourceY += offsetY;
        targetX += targetX>>1;
        targetY += targetY>>1;
        targetX += 0;
        targetY += 0;
        sourceX = (sourceX >= 204)? sourceX - 204: ((sourceX<0)? sourceX+204: sourceX);
        sourceY = (sourceY >= 204)? sourceY - 204: ((sourceY<0)? sourceY+204: sourceY);
        // Example: sourceX 200 with width 12 draws columns 200..203 at targetX, then 8 columns
        // from column 0 at targetX+4.
        if (sourceX+width > 204)
            if (sourceY+height > 204)
            {
                drawRegionTarget(buffer, sourceX, sourceY, 204-sourceX, 204-sourceY, 0x00, targetX, targetY);
                drawRegionTarget(buffer, sourceX, 0, 204-sourceX, sourceY+height-204, 0x00, targetX, targetY+204-sourceY);
                drawRegionTarget(buffer, 0, sourceY, sourceX+width-204, 204-sourceY, 0x00, targetX+204-sourceX, targetY);
                drawRegionTarget(buffer, 0, 0, sourceX+width-204, sourceY+height-204, 0x00, targetX+204-sourceX, targetY+204-sourceY);
            }
            else
            {
                drawRegionTarget(buffer, sourceX, sourceY, 204-sourceX, height, 0x00, targetX, targetY);
                drawRegionTarget(buffer, 0, sourceY, sourceX+width-204, height, 0x00, targetX+204-sourceX, targetY);
            }
        else if (sourceY+height > 204)
        {
            drawRegionTarget(buffer, sourceX, sourceY, width, 204-sourceY, 0x00, targetX, targetY);
            drawRegionTarget(buffer, sourceX, 0, width, sourceY+height-204, 0x00, targetX, targetY+204-sourceY);
        }
        else
        {
            drawRegionTarget(buffer, sourceX, sourceY, width, height, 0x00, targetX, targetY);
        }
    }

    /**
     * Bit layout of the result: type in bits 13-15, flipH in 12, rotation in 10-11, flipV in 9,
     * flipD in 8 and index in 0-7. Types 4-7 set the short's sign bit, which rotationOf masks off
     * after shifting. Example: type 0, rotation 1 and index 5 give 0x0405.
     */
    public static final short packTile(int type, boolean flipH, int rotation, boolean flipV, boolean flipD, int index)
    {
        packedTile = (short) (((type&7) << 13)
                        |   ((flipH? 1: 0) << 12)
                        |   ((rotation&3) << 10)
                        |   ((flipV? 1: 0) << 9)
                        |   ((flipD? 1: 0) << 8)
                        |   (index&255));           //Index of tile
        return packedTile;
    }

    /**
     * Replaces the target with a new black image of the given size, dropping the earlier target
     * content.
     */
    public static final void setTargetSize(int width, int height)
    {
        releaseTarget();
        targetWidth = width;
        targetHeight = height;
        targetImage = Image.createImage(targetWidth, targetHeight);
        targetGraphics = targetImage.getGraphics();
        targetDirect = DirectUtils.getDirectGraphics(targetGraphics);
        targetGraphics.setColor(0x000000);
        targetGraphics.fillRect(0, 0, targetWidth, targetHeight);
    }

    public static final void releaseTarget()
    {
        targetImage = null;
        targetGraphics = null;
        targetDirect = null;
    }

    /**
     * Unpacks every packTile field into the static scratch fields and returns a DirectGraphics
     * transform. Rotation values 1 and 3 map to 270 and 90 degrees, and the flipD and flipV bits
     * add the flip flags.
     */
    private static int rotationOf(short packedTile)
    {
        type = (packedTile>>13)&7;
        index = packedTile&255;
        rotation = (packedTile>>10)&3;
        flipH = (packedTile>>12)&1;
        flipV = (packedTile>>9)&1;
        flipD = (packedTile>>8)&1;
        //DirectGraphics manipulation: rotation in degrees, 8192 flips horizontally, 16384 vertically
        int transform = 0;
        switch (rotation)
        {
        case 0:transform = 0;break;
        case 1:transform = 270;break;
        case 2:transform = 180;break;
        case 3:transform = 90;break;
        }
        if (flipD == 1)
            transform |= DirectGraphics.FLIP_HORIZONTAL;
        if (flipV == 1)
            transform |= DirectGraphics.FLIP_VERTICAL;
        return transform;
    }

    /**
     * Paints one tile into the ring buffer at cell (cellX, cellY). Each cell is 12 pixels (cell<<3
     * plus cell<<2), shifted by offsetX/offsetY and wrapped once into 0..203. Only type 0 tiles
     * with a loaded image are drawn. Each covered area is first filled with the colour last set on
     * bufferGraphics (black after the constructor), so transparent tile pixels don't show the old
     * contents. Example: cellX 16 with offsetX 4 gives 196, so 8 columns go at 196 and 4 at 0.
     */
    public static final void drawCell(short packedTile, short cellX, short cellY)
    {
        int rotation = rotationOf(packedTile);
        if (type == 0)
        {
            if (tileImages[index] != null)
            {
                int targetX = (cellX<<3)+(cellX<<2)+offsetX;
                int targetY = (cellY<<3)+(cellY<<2)+offsetY;
                targetX = targetX>=204? targetX-204: targetX<0? targetX+204: targetX;
                targetY = targetY>=204? targetY-204: targetY<0? targetY+204: targetY;
                if (targetX+12 <= 204)
                    if (targetY+12 <= 204)
                    {
                        bufferGraphics.fillRect(targetX, targetY, 12, 12);
                        drawBuffered(tileImages[index], 0, 0, 12, 12, rotation, targetX, targetY);
                    }
                    else
                    {
                        bufferGraphics.fillRect(targetX, targetY, 12, 204-targetY);
                        drawBuffered(tileImages[index], 0, 0, 12, 204-targetY, rotation, targetX, targetY);
                        bufferGraphics.fillRect(targetX, 0, 12, targetY+12-204);
                        drawBuffered(tileImages[index], 0, 204-targetY, 12, targetY+12-204, rotation, targetX, 0);
                    }
                else
                    if (targetY+12 <= 204)
                    {
                        bufferGraphics.fillRect(targetX, targetY, 204-targetX, 12);
                        drawBuffered(tileImages[index], 0, 0, 204-targetX, 12, rotation, targetX, targetY);
                        bufferGraphics.fillRect(0, targetY, targetX+12-204, 12);
                        drawBuffered(tileImages[index], 204-targetX, 0, targetX+12-204, 12, rotation, 0, targetY);
                    }
                    else
                    {
                        bufferGraphics.fillRect(targetX, targetY, 204-targetX, 204-targetY);
                        drawBuffered(tileImages[index], 0, 0, 204-targetX, 204-targetY, rotation, targetX, targetY);
                        bufferGraphics.fillRect(0, targetY, targetX+12-204, 204-targetY);
                        drawBuffered(tileImages[index], 204-targetX, 0, targetX+12-204, 204-targetY, rotation, 0, targetY);
                        bufferGraphics.fillRect(targetX, 0, 204-targetX, targetY+12-204);
                        drawBuffered(tileImages[index], 0, 204-targetY, 204-targetX, targetY+12-204, rotation, targetX, 0);
                        bufferGraphics.fillRect(0, 0, targetX+12-204, targetY+12-204);
                        drawBuffered(tileImages[index], 204-targetX, 204-targetY, targetX+12-204, targetY+12-204, rotation, 0, 0);
                    }
            }
        }
    }

    /**
     * Stores the position at which paint draws the target, then repaints synchronously, so the new
     * scroll is on screen when this returns.
     */
    public final void setScroll(int x, int y)
    {
        scrollX = x;
        scrollY = y;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws a tile straight onto the target at 1.5 times the given position, for example (8, 4)
     * gives (12, 6). A tile is skipped when it lies wholly outside a 180x180 window, which the
     * bounds -12 and 180 test. The target must exist before this is called.
     */
    public static final void drawSprite(short packedTile, short posX, short posY)
    {
        int rotation = rotationOf(packedTile);
        posX += posX>>1;
        posY += posY>>1;
        posX += 0;
        posY += 0;
        if (posX-0 < 180 && posY-0 < 180 && posX-0 > -12 && posY-0 > -12)
            if (tileImages[index] != null)
                drawTarget(tileImages[index], 0, 0, 12, 12, rotation, posX, posY);
    }

    /**
     * Draws the whole tile shifted back by srcX/srcY, so the part from there lands at destX/destY
     * and the rest falls outside the buffer.
     */
    private static void drawBuffered(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY)
    {
        bufferDirect.drawImage(image, destX-srcX, destY-srcY, Graphics.TOP|Graphics.LEFT, transform);
    }

    private static void drawTarget(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY)
    {
        targetDirect.drawImage(image, destX, destY, Graphics.TOP|Graphics.LEFT, transform);
    }

    /**
     * Copies the given source rectangle of the image onto the target graphics.
     */
    private static void drawRegionTarget(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY)
    {
        targetGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, Graphics.TOP|Graphics.LEFT);
    }

    public static final void setPaletteEntry(int index, int color)
    {
        paletteTable[index] = color;
    }

    /**
     * Marks the slot in this instance's tileLoaded table, then decodes the tile and stores it in
     * the shared tileImages.
     */
    public final void loadTile(int index, byte[] tileData)
    {
        tileLoaded[index] = true;
        loadImage(index, tileData);
    }

    /**
     * A negative index decodes into rgbBuffer without storing an image.
     */
    public final void loadImage(int index, byte[] imageData)
    {
        decodeRaster(imageData);
        if (index >= 0)
            tileImages[index] = Image.createRGBImage(rgbBuffer, 12, 12, hasTransparent);
    }

    /**
     * The decode runs only on a cache miss; a negative index fills the cache slot without
     * assigning a tile.
     */
    public final void loadImageAt(int index, byte[] imageData, int posX, int posY)
    {
        if (tileImageCache[posX][posY] == null)
        {
            decodeRaster(imageData);
            tileImageCache[posX][posY] = Image.createRGBImage(rgbBuffer, 12, 12, hasTransparent);
        }
        if (index >= 0)
            tileImages[index] = tileImageCache[posX][posY];
    }

    /**
     * Turns 64 palette-indexed bytes, read row by row at (y<<3)+x, into a 12x12 image in
     * rgbBuffer. The first pass looks each byte up in paletteTable and splits the colour into
     * three channel bytes. The second pass blends the four neighbouring source pixels bilinearly
     * for each output pixel. rasterData needs at least 64 bytes.
     */
    private void decodeRaster(byte[] rasterData)
    {
        hasTransparent = false;
        int dataPos;
        int limitPos;
        for (int x=0; x<8; x++)
            for (int y=0; y<8; y++)
            {
                dataPos = (y<<3)+x;
                int color = rasterData[dataPos];
                int palEntry = paletteTable[color&255];
                // A non-zero byte whose palette colour is pure black is moved to 0x000008, so it
                // is not the all-zero value that the alpha step below treats as transparent. Byte
                // 0 marks the tile as having transparency.
                if (palEntry == 0x000000 && color != 0)
                {
                    palEntry += 0x000008;
                }
                else if (color == 0)
                {
                    hasTransparent = true;
                }
                pixelBuffer[dataPos][0x00] = palEntry&255;
                pixelBuffer[dataPos][0x01] = (palEntry>>8)&255;
                pixelBuffer[dataPos][0x02] = (palEntry>>16)&255;
            }
        dataPos = 0;
        limitPos = 0;
        int lookX = 0;
        int lookY = 0;
        int rgba = 0;
        int w1 = 0;
        int w2 = 0;
        int w3 = 0;
        int w4 = 0;
        int p1 = 0;
        int p2 = 0;
        int p3 = 0;
        int p4 = 0;

        //Bilinear scaling of the 8x8 source pixels to 12x12
        for (int row = 0; row<12; row++)
        {
            lookY = sourceFraction[row];
            for (int col = 0; col<12; col++)
            {
                lookX = sourceFraction[col];
                // The weights are in 16.16: each fraction is cut to 10 bits, so a product reaches
                // 20 bits and >>4 brings it back to 16. The four weights sum to about 65536. w1
                // goes with p1 (next column, next row) and w3 with p3 (this column, this row).
                // Example: lookX 43690 and lookY 0 give w4=43648, w3=21824 and the others 0.
                w1 = (lookX>>6)*(lookY>>6)>>4;
                w2 = ((65536-lookX)>>6)*(lookY>>6)>>4;
                w3 = ((65536-lookX)>>6)*((65536-lookY)>>6)>>4;
                w4 = (lookX>>6)*((65536-lookY)>>6)>>4;
                limitPos = dataPos + col;
                int srcX = sourcePixel[col];
                // Neighbours are clamped at 7, so the last output column and row stay inside the
                // 8x8 source.
                int nextX = srcX+1 > 7? 7: srcX+1;
                int srcY = sourcePixel[row];
                int nextY = srcY+1 > 7? 7: srcY+1;
                p1 = nextX+(nextY<<3);
                p2 = srcX+(nextY<<3);
                p3 = srcX+(srcY<<3);
                p4 = nextX+(srcY<<3);
                int b = ((pixelBuffer[p1][0x00] * w1) + (pixelBuffer[p2][0x00] * w2) + (pixelBuffer[p3][0x00] * w3) + (pixelBuffer[p4][0x00] * w4))>>16;
                int g = ((pixelBuffer[p1][0x01] * w1) + (pixelBuffer[p2][0x01] * w2) + (pixelBuffer[p3][0x01] * w3) + (pixelBuffer[p4][0x01] * w4))>>16;
                int r = ((pixelBuffer[p1][0x02] * w1) + (pixelBuffer[p2][0x02] * w2) + (pixelBuffer[p3][0x02] * w3) + (pixelBuffer[p4][0x02] * w4))>>16;
                rgba = ((r&255)<<16) | ((g&255)<<8) | ((b&255)<<0);
                // Only an exactly zero result becomes transparent; every other pixel gets full
                // alpha.
                rgba |= rgba != 0? 255<<24: 0;
                rgbBuffer[limitPos] = rgba;
            }
            dataPos += 12;
        }
    }

    /**
     * Calls drawOverlay on the ring buffer (it does nothing here), then shows the target through
     * the clip rectangle at scrollX/scrollY. Nothing is drawn while there is no target.
     */
    public void paint(Graphics g)
    {
        drawOverlay(bufferGraphics);
        if (targetImage != null)
        {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(targetImage, scrollX, scrollY, Graphics.TOP|Graphics.LEFT);
        }
    }

    public void drawOverlay(Graphics g)
    {}
}
