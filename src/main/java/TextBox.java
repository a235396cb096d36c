/*
 * Lays out marked-up text once, in the constructor, then draws it scrolled inside a fixed box. A
 * first pass cuts the text into a linked list of coloured segments. A second pass reads alignment
 * tags, wraps rows to the usable width and stores each segment's x offset and row. setScrollOffset
 * clamps the scroll position, and paint draws the visible rows, masks the top and bottom line, and
 * shows arrows where more text lies.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBox {
  /**
   * After construction each node is one drawn string: height holds its RGB colour, width its x
   * offset in the box and index its row, and the nodes run in row order.
   */
  private ListNode firstSegment;
  private int backgroundColor;
  private int borderColor;
  private int contentHeight;
  private int x, y, width, height;
  private int scrollOffset;
  private TextPainter painter;
  private Image upArrow, downArrow;

  public TextBox(TextPainter painter, String text,
                 int x, int y, int width, int height, 
                 Image upArrow, Image downArrow,boolean justify) {
    firstSegment = null;
    backgroundColor = 0x000000;
    borderColor = 0xff0000;
    this.upArrow = this.downArrow = null;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.painter = painter;
    this.upArrow = upArrow;
    this.downArrow = downArrow;
    int currentColor = 0xffffff;
    // This is only used to guess how many characters fit when justify is false; an empty text
    // divides by zero here.
    int averageCharWidth = painter.getStringWidth(text) / text.length();
    
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int j;
      if (c =='<'){
        // A '<' with no closing '>' takes the rest of the text as its tag.
        j = text.indexOf('>',i+1);
        if (j < 0) {
          j = text.length() - 1;
        }
        String substr = text.substring(i,j+1);
        // A value of one letter from the table below or six hex digits sets the colour; anything
        // else keeps it. For example, <color=ff8000> shifts in one digit at a time to give
        // 0xff8000.
        if (substr.startsWith("<color=")) {
          String colorstr = getAttributeValue("color", substr);
          if(colorstr.length()==1){
            char colorchar = colorstr.charAt(0);
            switch(colorchar){
              case 'B': currentColor = 0x000000; break;
              case 'b': currentColor = 0x0000ff; break;
              case 'r': currentColor = 0xff0000; break;
              case 'm': currentColor = 0xff00ff; break;
              case 'g': currentColor = 0x00ff00; break;
              case 'c': currentColor = 0x00ffff; break;
              case 'y': currentColor = 0xffff00; break;
              case 'w': currentColor = 0xffffff; break;
            }
          } else if(colorstr.length()==6){
            int hexColor = 0;
            for(int k=0; k<6; k++){
              hexColor <<= 4;
              char nibble = colorstr.charAt(k);
              if(nibble>='0' && nibble <='9'){
                hexColor += nibble - '0';
              } else if(nibble >='A' && nibble<='F'){
                hexColor += 10 + (nibble - 'A');
              } else if(nibble >='a' && nibble<='f'){
                hexColor += 10 + (nibble - 'a');
              } else {
                break;
              }
              if(k==5){
                currentColor = hexColor;
              }
            }
          }
        } else {
          // Other tags, align tags included, are kept whole as segments; only align tags are read
          // later, so any other tag is drawn as literal text.
          addSegment(currentColor, substr);
        }

        i = j + 1;
      } else if (c == '\n') {
        addSegment(currentColor, "\n");
        ++i;
      } else if (c == '\r') {
        ++i;
      } else if (justify && (c == ' ' || c == '\t')) {
        addSegment(currentColor, " ");
        while (c == ' ' || c == '\t') {
          ++i;
          if (i >= text.length()) {
            break;
          }
          c = text.charAt(i);
        }
      } else {
        if (justify) {
          for (j = i; j < text.length(); ++j) {
            char c2 = text.charAt(j);
            if (c2 == ' ' || c2 == '\n' || c2 == '\r' || c2 == '\t' || c2 == '<') {
              break;
            }
          }
        } else {
          // Without justify, spaces stay inside the run, which is later split at whatever
          // character no longer fits.
          for (j = i; j < text.length(); ++j) {
            char c2 = text.charAt(j);
            if (c2 == '\n' || c2 == '\r' || c2 == '<') {
              break;
            }
          }
        }
        addSegment(currentColor, text.substring(i, j));
        i = j;
      }
    }

    // currentAlignment is 0 for left, 1 for right and 2 for centre; lineStart is the anchor as a
    // percentage of width; currentPosition is the pixel width a row may use.
    int row = 0, currentAlignment = 0, currentPosition = width, lineStart = 0, lineWidth;
    StringBuffer lineBuffer = new StringBuffer();
    for (ListNode segment = firstSegment; segment != null;) {
      if (segment.label.startsWith("<align=")) {
        String alignStr = getAttributeValue("align", segment.label);
        if (alignStr.startsWith("l")) {
          lineStart = 0;
          currentAlignment = 0;
        } else if (alignStr.startsWith("r")) {
          lineStart = 100;
          currentAlignment = 1;
        } else if (alignStr.startsWith("c")) {
          lineStart = 50;
          currentAlignment = 2;
        }
        // an optional percentage after the alignment letter overrides the anchor position
        if (alignStr.length() > 1 && alignStr.length() <= 4) {
          lineStart = 0;
          for (int k = 1; k < alignStr.length(); ++k) {
            char ch = alignStr.charAt(k);
            if (ch < '0' || ch > '9') {
              break;
            }
            lineStart *= 10;
            lineStart += (ch - '0');
          }
        }
        ListNode removeTarget = segment;
        segment = segment.next;
        removeSegment(removeTarget);
      } else if (segment.label.equals("\n")) {
        ++row;
        ListNode removeTarget = segment;
        segment = segment.next;
        removeSegment(removeTarget);
      } else if (segment.label.equals(" ")) {
        ListNode removeTarget = segment;
        segment = segment.next;
        removeSegment(removeTarget);
      } else {
        ListNode end;
        // Whole segments, spaces included, are added until the string is wider than
        // currentPosition, and end is the first one left out. The first word is always taken, so a
        // word wider than the row overflows rather than splits.
        if (justify) {
          lineBuffer.setLength(0);
          end = segment.next;
          lineBuffer.append(segment.label);
          lineWidth = painter.getStringWidth(lineBuffer.toString());
          for (;
                end != null
                  && !end.label.startsWith("<align=")
                  && !end.label.equals("\n");
                end = end.next) {
            lineBuffer.append(end.label);
            int previousWidth = lineWidth;
            lineWidth = painter.getStringWidth(lineBuffer.toString());
            if (lineWidth > currentPosition) {
              lineWidth = previousWidth;
              break;
            }
          }
        } else {
          // Each segment is cut to the longest prefix that fits: guess from the average width,
          // then step with exact widths. For example, 100 pixels left and an average of 6 guess
          // 16; if 16 characters measure 96 and 17 measure 102, 16 stay.
          int remainingWidth = currentPosition;
          end = segment;
          while (end != null && remainingWidth > 0) {
            if (end.label.startsWith("<align=")
                  || end.label.equals("\n")) {
              break;
            }
            int fitchars = Math.min(end.label.length(), remainingWidth / averageCharWidth);
            if (painter.getSubstringWidth(end.label, 0, fitchars) <= remainingWidth) {
              do {
                ++fitchars;
                if (fitchars > end.label.length()) {
                  break;
                }
              } while (painter.getSubstringWidth(end.label, 0, fitchars) <= remainingWidth);
              --fitchars;
            } else {
              while (--fitchars > 0) {
                if (painter.getSubstringWidth(end.label, 0, fitchars) <= remainingWidth) {
                  break;
                }
              }
            }
            // The first segment of a row keeps at least one character, so a box too narrow for any
            // letter still advances.
            if (fitchars == 0 && end == segment) {
              fitchars = 1;
            }
            if(fitchars>0){
              // The tail goes to a new node with the same colour and is measured next; if it no
              // longer fits, it starts the next row.
              if(fitchars < end.label.length()){
                ListNode newNode = new ListNode();
                newNode.next = end.next;
                newNode.index = end.index;
                newNode.height = end.height;
                newNode.label = end.label.substring(fitchars);
                end.next = newNode;
                end.label = end.label.substring(0, fitchars);
              }
              remainingWidth -= painter.getStringWidth(end.label);
              end = end.next;
            } else{
              break;
            }
          }
          lineWidth = currentPosition - remainingWidth;
        }
        // For example, width 120 centred at 50 gives anchor 60, so a 40-pixel line starts at 40;
        // right alignment ends the line at the anchor.
        int leftPadding = 0;
        if (currentAlignment == 2) {
          leftPadding = (lineStart * width) / 100 - (lineWidth / 2);
        } else if (currentAlignment == 1) {
          leftPadding = (lineStart * width) / 100 - lineWidth;
        } else {
          leftPadding = (lineStart * width) / 100;
        }
        // Neighbours of the same colour are merged into one label, then each remaining segment
        // gets its x offset and row.
        while (segment != end) {
          if (segment.next != null
                && segment.next != end
                && segment.next.height == segment.height) {
            segment.label += segment.next.label;
            if (end == segment.next) {
              end = segment.next.next;
            }
            segment.next = segment.next.next;
          } else {
            segment.width = leftPadding;
            segment.index = row;
            contentHeight = (row + 1) * painter.getFont().getHeight();
            leftPadding += painter.getStringWidth(segment.label);
            segment = segment.next;
          }
        }
        // An align tag that ends the line keeps the next text on the same row; a newline advances
        // the row itself.
        if(segment != null && !end.label.startsWith("<align=") && !end.label.equals("\n")) {
          ++row;
        }
      }
      // This is recomputed after every step, so an align tag changes the width of what follows:
      // left at 20 allows 80% of width, right at 100 allows all of it, and centre at 30 allows
      // 60%, as text spreads 30% each way.
      if (currentAlignment == 2) {
        if (lineStart < 50) {
          currentPosition = 2 * lineStart;
        } else {
          currentPosition = 2 * (100 - lineStart);
        }
      } else if (currentAlignment == 0) {
        currentPosition = 100 - lineStart;
      } else {
        currentPosition = lineStart;
      }
      currentPosition = (currentPosition * width) / 100;
    }

    System.gc();
  }

  /**
   * Returns the text after attributeName= up to whitespace, '>' or the end, or an empty string
   * when the name is absent or lacks '='; for example, <align=c30> gives c30.
   */
  private String getAttributeValue(String attributeName, String input) {
    String result = "";

    int idx = input.indexOf(attributeName);
    if (idx != -1) {
      int i, startPos = idx + attributeName.length(), endPos = input.length();
      if (startPos < endPos && input.charAt(startPos) == '=') {
        for (i = startPos + 1; i < endPos; ++i) {
          char c = input.charAt(i);
          if (c == '\n' || c == '\r' || c == '\t' || c == ' ' || c == '>') {
            break;
          }
        }
        result = input.substring(startPos + 1, i);
      }
    }
    return result;
  }

  private void addSegment(int height, String label) {
    ListNode n = new ListNode();
    n.height = height;
    n.label = label;
    n.next = null;
    if (firstSegment == null) {
      firstSegment = n;
    } else {
      ListNode i = firstSegment;
      while (i.next != null) {
        i = i.next;
      }
      i.next = n;
    }
  }

  private void removeSegment(ListNode segment) {
    if (firstSegment == segment) {
      firstSegment = firstSegment.next;
    } else {
      ListNode i = firstSegment;
      while (i.next != segment) {
        i = i.next;
      }
      i.next = segment.next;
    }
  }

  /**
   * The inner height leaves out the top and bottom line. For example, with height 100, font 10 and
   * content 150, the inner height is 80, so 90 clamps to 70, and content under 80 always gives 0.
   */
  public void setScrollOffset(int offset) {
    int boxHeight = height - 2 * painter.getFont().getHeight();
    if (offset < 0 || contentHeight < boxHeight) {
      scrollOffset = 0;
    } else if (offset < contentHeight - boxHeight) {
      scrollOffset = offset;
    } else {
      scrollOffset = contentHeight - boxHeight;
    }
  }

  public int getScrollOffset() {
    return scrollOffset;
  }
  
  public void paint(Graphics graphics) {
    Font oldFont = graphics.getFont();
    graphics.setFont(painter.getFont());
    int lineHeight = painter.getFont().getHeight();
    // For example, with line height 10, height 100 and offset 25, startRow is 2 and endRow is 2 +
    // 94 / 10 = 11, so rows 2 to 10 are drawn.
    int startRow = scrollOffset / lineHeight;
    int endRow = startRow + (height - lineHeight - 1 + scrollOffset % lineHeight) / lineHeight;
    int currentLineColor = 0xdeadbeef;
    ListNode currentSegment = firstSegment;
    int offsetX=1, offsetY=1;
    // Row r has its top at y - scrollOffset + (r + 1) line heights, below the top band; offset 25
    // and line height 10 put row 2 at y + 5.
    int previousBaseLine = y - scrollOffset + lineHeight;
    painter.setOffset(offsetX, offsetY);
    while (currentSegment != null && currentSegment.index < startRow) {
      currentSegment = currentSegment.next;
    }
    while (currentSegment != null && currentSegment.index < endRow) {
      if(currentSegment.height!=currentLineColor){
        currentLineColor = currentSegment.height;
        painter.setTextColor(currentLineColor);
        // Clearing each channel's low bit before the shift halves all channels without spill:
        // 0xff0000 gives 0x7f0000.
        painter.setBackColor((currentLineColor&0xfefefe)>>1);
      }
      // Text goes through the painter's own Graphics, while the bands and arrows use the one
      // passed in.
      painter.drawTextInColor(
              currentSegment.label,
              x + currentSegment.width,
              previousBaseLine + lineHeight * currentSegment.index
      );
      currentSegment = currentSegment.next;
    }
    // The bands are filled after the text so they hide rows scrolled partly into the top and
    // bottom line.
    graphics.setColor(backgroundColor);
    graphics.fillRect(x, y, width, lineHeight);
    graphics.fillRect(x, y + height - lineHeight, width, lineHeight);
    
    int arrowX, arrowY, i;
    arrowX = x + width / 2;
    arrowY = (lineHeight-4) / 2;
    graphics.setColor(borderColor);
    if(scrollOffset != 0){
      if(upArrow != null){
        graphics.drawImage(upArrow, arrowX-upArrow.getWidth()/2, y, Graphics.TOP|Graphics.LEFT );
      } else{
        for(i=1; i<=arrowY; ++i){
          graphics.drawLine(arrowX-i,y+i+3,arrowX+i,y+i+3);
        }  
      }
    }
    if(scrollOffset	< contentHeight - (height - 2 * lineHeight)) {
      if(downArrow != null){
        graphics.drawImage(downArrow, arrowX-downArrow.getWidth()/2, y+height, Graphics.BOTTOM|Graphics.LEFT );
      } else{
        for(i=1; i<=arrowY; ++i){
          graphics.drawLine(arrowX-i,y+height-(i+3),arrowX+i,y+height-(i+3));
        }  
      }
    }
    
    graphics.setFont(oldFont);
  }
}
