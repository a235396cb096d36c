/*
 * Forwards drawing and state calls to a held MIDP Graphics, which setGraphics must supply before
 * any forwarding call. Scaled calls compute x + (x >> 1) per coordinate, and the two Offset
 * methods then add the static offsets from setOffset. The methods with Empty in their names, along
 * with drawChar and drawChars, have empty bodies and draw nothing. fillRect, drawRegion, translate
 * and the getters and setters pass their values through unchanged.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Wraps a Graphics; most drawing calls scale their coordinates by 1.5
class GraphicsWrapper {

	/**
	 * Stays null until setGraphics runs, so any forwarding method called earlier throws
	 * NullPointerException.
	 */
	Graphics graphics = null ;
	
	/**
	 * Static, so setOffset on any instance moves the offset for every wrapper. It is added after
	 * scaling and is not scaled itself: setOffset(4, 0) then fillRectOffset(10, ...) gives x = 4 +
	 * 10 + 5 = 19.
	 */
	protected static int translateOffsetX = 0 ;
	protected static int translateOffsetY = 0 ;
	public Graphics getGraphics() {
		return graphics;
	}

	public void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setOffset(int x, int y) {
		translateOffsetX = x ;
		translateOffsetY = y ;
	}

	public void drawEmptyRect(int arg0, int arg1, int arg2, int arg3) 
	{
	}
	
	public void drawEmptyArc(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) 
	{
	}
	
	public void drawChar(char arg0, int arg1, int arg2, int arg3) 
	{
	}

	public void drawChars(char[] arg0, int arg1, int arg2, int arg3, int arg4, int arg5) 
	{
	}

	public void drawImage(Image arg0, int arg1, int arg2, int arg3) 
	{
		// The shift rounds toward negative infinity, so 7 becomes 7 + 3 = 10 and -3 becomes -3 - 2
		// = -5. The anchor is passed as is.
		graphics.drawImage(arg0,arg1+(arg1>>1),arg2+(arg2>>1), arg3);
	}

	public void drawLine(int arg0, int arg1, int arg2, int arg3) 
	{
	
		graphics.drawLine
		(
				
				arg0 + (arg0>>1),
				arg1 + (arg1>>1),
				arg2 + (arg2>>1),
				arg3 + (arg3>>1)
		);
	}
	
	public void drawRectOffset(int arg0, int arg1, int arg2, int arg3) 
	{
		
		// Width and height get the same 1.5 scaling as the corner, so the rectangle grows away
		// from its scaled origin.
		graphics.drawRect
		(
				translateOffsetX + arg0 + (arg0>>1),
				translateOffsetY + arg1 + (arg1>>1),
				arg2 + (arg2>>1),
				arg3 + (arg3>>1)
				
		);
	}
	
	public void drawEmptyRegion(
		Image arg0,
		int arg1,
		int arg2, 
		int arg3, 
		int arg4,
		int arg5,
		int arg6,
		int arg7,
		int arg8
	) {
	}
	
	public void drawRegion(
			Image arg0,
			int arg1,
			int arg2, 
			int arg3, 
			int arg4,
			int arg5,
			int arg6,
			int arg7,
			int arg8
	) {
			
			// Source region and destination go through unscaled, unlike drawImage, so the same
			// numbers place a region and an image at different spots.
			graphics.drawRegion
			(
					(arg0),
					(arg1) ,
					(arg2) , 
					(arg3) , 
					(arg4),
					(arg5) ,
					arg6 ,
					arg7 ,
					arg8
			); 
	}

	
	public void drawEmptyTriangle(
			int arg0,
			int arg1, 
			int arg2, 
			int arg3, 
			int arg4,
			int arg5
		) {
		}

	public void drawString(String arg0, int arg1, int arg2, int arg3) 
	{
		graphics.drawString(arg0,arg1+(arg1>>1),arg2+(arg2>>1), arg3);
	}

	public void drawSubstring(String arg0, int arg1, int arg2, int arg3, int arg4, int arg5) 
	{
		// Only the position is scaled; offset and length are character indices into the string.
		graphics.drawSubstring
		(
				
				arg0,
				arg1,
				arg2,
				arg3+(arg3>>1), 
				arg4+(arg4>>1), 
				arg5
		);
	}
	
	public void drawEmptyArcOffset
	(
			int arg0, 
			int arg1, 
			int arg2, 
			int arg3, 
			int arg4, 
			int arg5

	)
	{
	}
	
	public void fillRectOffset
	(
			int arg0, 
			int arg1, 
			int arg2, 
			int arg3
	)
	{
		
			graphics.fillRect
			(
					translateOffsetX + arg0 + (arg0>>1),
					translateOffsetY + arg1 + (arg1>>1),
					arg2 + (arg2>>1),
					arg3 + (arg3>>1)
			);
		
	}
	
	public final void fillRect
	(
			int arg0, 
			int arg1, 
			int arg2, 
			int arg3
	)
	{
		
		// No scaling and no offset, unlike fillRectOffset, so callers pass raw Graphics
		// coordinates.
		graphics.fillRect
		(
				arg0, arg1, arg2 ,arg3
		);
	
	}

	public void fillEmptyArc(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) 
	{
	}

	public int getBlueComponent() {
		
		return graphics.getBlueComponent();
		
	}

	public int getClipHeight() {
		
		return graphics.getClipHeight();
		
	}

	public int getClipWidth() {
		
		return graphics.getClipWidth();
		
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		
		return graphics.getClipY();
		
	}

	public int getColor() {
		return graphics.getColor();
	}

	public Font getFont() {
		
		return graphics.getFont();
		
	}

	public int getGrayScale() {
		
		return graphics.getGrayScale();
		
	}

	
	public int getGreenComponent() {
	
		return graphics.getGreenComponent();
	
	}

	public int getRedComponent() {
		
		return graphics.getRedComponent();
	
	}

	public int getStrokeStyle() {
	
		return graphics.getStrokeStyle();
	
	}

	public int getTranslateX() {
		
		return graphics.getTranslateX();
	
	}

	public int getTranslateY() {
		
		return graphics.getTranslateY();
	
	}

	public void fillEmptyRect(int arg0, int arg1, int arg2, int arg3) 
	{
	}

	public void setColor(int arg0) {
		graphics.setColor(arg0);
	}

	public void setColorRgb(int arg0, int arg1, int arg2) {
		graphics.setColor(arg0, arg1, arg2);
	
	}

	public void setFont(Font arg0) {
		
		graphics.setFont(arg0);
	
	}

	public void setGrayScale(int arg0) {
		
		graphics.setGrayScale(arg0);
		
	}

	public void setStrokeStyle(int arg0) {
		
		graphics.setStrokeStyle(arg0);
	
	}

	
	public void translate(int arg0, int arg1) {
		
		graphics.translate
		(
				arg0,arg1
		);
	
	}
}
