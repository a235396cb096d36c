/*
 * Wraps a Graphics object for text: widths and heights come from the font currently set on it, and
 * drawTextInColor draws with the stored text colour, anchored top-left. setGraphics retargets the
 * painter, so later measurements and drawing follow the new object and its font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPainter{
  private Graphics graphics;
  private int textColor=0xffffff;
  private int backColor=0x808080;
  private int offsetX, offsetY;

  private int gap=2;
  private int margin=1;

  public TextPainter(Graphics graphics){
    this.graphics=graphics;
  }
  
  public Font getFont(){
    return graphics.getFont();
  }
  
  public void setGraphics(Graphics graphics){
    this.graphics = graphics;
  }

  public int getFontHeight(){
    return graphics.getFont().getHeight(); 
  }
  
  public void setTextColor(int textColor){
    this.textColor = textColor;
  }
  
  public void setBackColor(int backColor){
    this.backColor = backColor;
  }
  
  public void setOffset(int offsetX, int offsetY){
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  /**
   * start and len follow Font.substringWidth, so len counts characters, not an end index.
   */
  public int getSubstringWidth(String str, int start, int len){
    return graphics.getFont().substringWidth(str, start, len);
  }
  
  public int getStringWidth(String str){
    return graphics.getFont().stringWidth(str);
  }
  
  public void drawString(String str, int x, int y, int anchor){
    graphics.drawString(str, x, y, anchor);
  }
  
  /**
   * Leaves the text colour set on the Graphics, so code drawing afterwards must set its own
   * colour.
   */
  public void drawTextInColor(String str, int x, int y){
    graphics.setColor(textColor);
    graphics.drawString(str, x, y, Graphics.TOP|Graphics.LEFT);
  }

}
