/*
 * Lays out and draws scrollable text with inline colour and alignment tags. The constructor first
 * splits the content into a singly linked list of TextNode words, single spaces, newlines and
 * tags, storing each node's colour in its length field. A second pass drops leading spaces,
 * newlines and align tags, wraps words to the width, merges neighbouring nodes of the same colour,
 * and records each node's x offset and line number in offset and index. setScroll clamps the
 * scroll position to the laid-out height. render draws only the lines in view, then masks a top
 * and bottom band and draws arrows when more text lies above or below.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextBox
{
    private TextPainter owner;
    private int left;
    private int top;
    private int width;
    private int height;
    private int scrollPos;
    private int contentHeight;
    private int backgroundColor = 0x000000;
    private int arrowColor = 0xFF0000;
    private TextNode head = null;
    private Image upArrow = null;
    private Image downArrow = null;

    /**
     * A '<' with no '>' after it takes the rest of the content as its tag. A color tag changes the
     * colour of the nodes that follow, and every other tag is kept as its own node for the layout
     * pass. Text starts white.
     */
    public RichTextBox(TextPainter owner, String content, int left, int top, int width, int height, Image upArrow, Image downArrow)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.owner = owner;
        this.upArrow = upArrow;
        this.downArrow = downArrow;
        StringBuffer wordBuffer = new StringBuffer();
        int color = 0xFFFFFF;
        char current;
        for (int i=0; i<content.length();)
        {
            current = content.charAt(i);
            if (current == '<')
            {
                int tagEnd = content.indexOf('>', i+1);
                if (tagEnd < 0)
                {
                    tagEnd = content.length()-1;
                }
                String tag = content.substring(i, tagEnd+1);
                // Accepts one letter (r, g, b, c, m, y, w, or B for black) or six hex digits, for
                // example <color=FF8000> gives 0xFF8000. Any other length leaves the colour
                // unchanged.
                if (tag.startsWith("<color="))//Change base text color
                {
                    String value = extractAttribute("color", tag);
                    if (value.length() == 1)
                    {
                        switch (value.charAt(0))
                        {
                        case 'r':
                            color = 0xFF0000;
                            break;
                        case 'g':
                            color = 0x00FF00;
                            break;
                        case 'b':
                            color = 0x0000FF;
                            break;
                        case 'c':
                            color = 0x00FFFF;
                            break;
                        case 'm':
                            color = 0xFF00FF;
                            break;
                        case 'y':
                            color = 0xFFFF00;
                            break;
                        case 'w':
                            color = 0xFFFFFF;
                            break;
                        case 'B':
                            color = 0x000000;
                            break;
                        default:
                            System.out.println("Invalid color: " + value.charAt(0));
                            break;
                        }
                    }
                    else if (value.length() == 6)
                    {
                        int codeColor = 0;
                        for (int e=0; e<6; e++)
                        {
                            codeColor = codeColor<<4;
                            char h = value.charAt(e);
                            if (h >= '0' && h <= '9')
                            {
                                codeColor += (h-'0');
                            }
                            else if (h >= 'A' && h <= 'F')
                            {
                                codeColor += (h-'A'+10);
                            }
                            else if (h >= 'a' && h <= 'f')
                            {
                                codeColor += (h-'a'+10);
                            }
                            else
                            {
                                // A bad digit stops the loop before e reaches 5, so the previous
                                // colour is kept.
                                System.out.println("Invalid hex color code: " + value);
                                break;
                            }
                            if (e == 5)
                            {
                                color = codeColor;
                            }
                        }
                    }
                }
                else
                {
                    addNode(color, tag);
                }
                i = tagEnd+1;
            }
            else if (current == '\n')
            {
                addNode(color, "\n");
                i++;
            }
            else if (current == '\r')
            {
                i++;
            }
            else if (current == ' ' || current == '\t')
            {
                addNode(color, " ");
                while (current == ' ' || current == '\t')
                {
                    i++;
                    if (i >= content.length())
                    {
                        break;
                    }
                    current = content.charAt(i);
                }
            }
            else
            {
                wordBuffer.setLength(0);
                // A word runs until whitespace, a carriage return or the next tag, and keeps the
                // current colour.
                do
                {
                    wordBuffer.append(current);
                    i++;
                    if (i >= content.length())
                    {
                        break;
                    }
                    current = content.charAt(i);
                }
                while (current != ' ' && current != '\n' && current != '\r' && current != '\t' && current != '<');
                addNode(color, wordBuffer.toString());
            }
        }
        // In the layout pass, line counts output rows, limit is the pixel width a line may use,
        // and align and percent come from the last align tag. They start as left-aligned at 0
        // percent with the full width.
        int line = 0;
        int limit = width;
        int align = 0;
        int percent = 0;
        TextNode current2 = head;
        while (current2 != null)
        {
            if (current2.text.startsWith("<align="))
            {
                String value = extractAttribute("align", current2.text);
                if (value.startsWith("l"))//Left
                {
                    align = 0;
                    percent = 0;
                }
                else if (value.startsWith("r"))//Right
                {
                    align = 1;
                    percent = 100;
                }
                else if (value.startsWith("c"))//Center
                {
                    align = 2;
                    percent = 50;
                }
                // Digits after the first letter replace the default anchor, for example "c30"
                // centres lines on 30 percent of the width. A non-digit ends parsing with the
                // digits read so far.
                if (value.length() > 1 && value.length() <= 4)//Value is percent
                {
                    int myPercent = 0;
                    for (int i=1; i<value.length(); i++)
                    {
                        char percentChar = value.charAt(i);
                        if (percentChar >= '0' && percentChar <= '9')
                        {
                            myPercent *= 10;
                            myPercent += percentChar - '0';
                        }
                        else
                        {
                            System.out.println("Invalid text alignment: " + value);
                            break;
                        }
                    }
                    percent = myPercent;
                }
                //Remove alignment node
                removeNode(current2);
                // removeNode leaves current2.next intact, so the walk can continue from the
                // unlinked node.
                current2 = current2.next;
            }
            else if (current2.text.equals("\n"))
            {
                line++;
                removeNode(current2);
                current2 = current2.next;
            }
            else if (current2.text.equals(" "))
            {
                removeNode(current2);
                current2 = current2.next;
            }
            else
            {
                // Gathers nodes onto the line until adding one would exceed limit, or until an
                // align tag or newline is reached. size ends as the width of what fits. The first
                // node is always placed, even when it is wider than limit.
                TextNode current3 = current2;
                int offset = 0;
                TextNode current4 = current2.next;
                wordBuffer.setLength(0);
                wordBuffer.append(current3.text);
                int size = owner.getStringWidth(wordBuffer.toString());
                while (current4 != null && !current4.text.startsWith("<align=") && !current4.text.equals("\n"))
                {
                    wordBuffer.append(current4.text);
                    int previous = size;
                    size = owner.getStringWidth(wordBuffer.toString());
                    if (size > limit)//Next word doesn't fit in width limit
                    {
                        size = previous;
                        break;
                    }
                    current4 = current4.next;
                }
                // offset is where the line starts: the anchor at percent of width, less the whole
                // line for right alignment or half of it for centre. Example: width 120, centre at
                // 50 and size 40 give 40.
                if (align == 2)//Center
                {
                    offset = width*percent/100-size/2;
                }
                else if (align == 1)//Right
                {
                    offset = width*percent/100-size;
                }
                else//Left
                {
                    offset = width*percent/100;
                }
                while (current3 != current4)
                {
                    // Joining same-colour neighbours leaves fewer nodes for render to draw and
                    // recolour. Each placed node then takes its x from the running width and its
                    // row from line.
                    if (current3.next != null && current3.next != current4 && current3.next.length == current3.length)//Merge consecutive nodes of the same color
                    {
                        current3.text += current3.next.text;
                        if (current4 == current3.next)
                        {
                            current4 = current3.next.next;
                        }
                        current3.next = current3.next.next;
                    }
                    else
                    {
                        current3.offset = offset;
                        current3.index = line;
                        // contentHeight always reflects the deepest line placed so far.
                        contentHeight = (line+1)*owner.getFontHeight();
                        offset += owner.getStringWidth(current3.text);
                        current3 = current3.next;
                    }
                }
                // Unless the line stopped at an align tag, a newline or the end of the list, the
                // row counter advances. A line stopped at an align tag goes on in the same row under
                // the new alignment; the newline node advances the row itself.
                if (current3 != null && !current4.text.startsWith("<align=") && !current4.text.equals("\n"))
                {
                    line++;
                }
                current2 = current3;
            }
            // The width left for the next line depends on where the anchor sits. Centred text may
            // spread twice the distance to the nearer edge, left text uses the width right of the
            // anchor, and right text the width left of it. Example: centre at 30 allows 60 percent
            // of the width.
            int alignPercent;
            if (align == 2)
            {
                alignPercent = (percent < 50)? percent*2: (100-percent)*2;
            }
            else if (align == 0)
            {
                alignPercent = 100-percent;
            }
            else
            {
                alignPercent = percent;
            }
            limit = width*alignPercent/100;
        }
    }

    /**
     * Returns the text after "tag=" up to whitespace or '>', for example ("align", "<align=c30>")
     * gives "c30". The name is found by indexOf anywhere in the content, and an empty string comes
     * back when the name or the '=' is missing.
     */
    private String extractAttribute(String tag, String content)
    {
        int attribute = content.indexOf(tag);
        if (attribute != -1)
        {
            int offset = attribute+tag.length();
            if (offset < content.length() && content.charAt(offset) == '=')
            {
                offset++;
                int limit = offset;
                while (limit < content.length())
                {
                    char term = content.charAt(limit);
                    if (term != '\n' && term != '\r' && term != '\t' && term != ' ' && term != '>')
                    {
                        limit++;
                    }
                    else
                    {
                        break;
                    }
                }
                return content.substring(offset, limit);
            }
        }
        return "";
    }

    /**
     * Appends at the tail by walking from head each time. The colour goes in the length field.
     */
    private void addNode(int color, String word)
    {
        TextNode toAdd = new TextNode();
        toAdd.length = color;
        toAdd.text = word;
        toAdd.next = null;
        if (head == null)
        {
            head = toAdd;
        }
        else
        {
            TextNode next = head;
            while (next.next != null)
            {
                next = next.next;
            }
            next.next = toAdd;
        }
    }

    /**
     * Unlinks the node but keeps its next pointer, which the layout loop relies on. The node must
     * be in the list, otherwise the walk runs past the last node.
     */
    private void removeNode(TextNode toDelete)
    {
        if (head == toDelete)
        {
            head = head.next;
        }
        else
        {
            TextNode next = head;
            while (next.next != toDelete)
            {
                next = next.next;
            }
            next.next = toDelete.next;
        }
    }

    /**
     * The top and bottom bands, one line high each, are not usable, so text may scroll until its
     * last line reaches the bottom band. Example: height 100, font height 10 and contentHeight 150
     * allow 0 to 70. Negative positions, or content shorter than the usable 80, give 0.
     */
    public void setScroll(int newScrollPos)
    {
        int safeHeight = height-(owner.getFontHeight()<<1);
        if (newScrollPos >= 0 && contentHeight >= safeHeight)
        {
            if (newScrollPos < contentHeight-safeHeight)
            {
                scrollPos = newScrollPos;
            }
            else
            {
                scrollPos = contentHeight-safeHeight;
            }
        }
        else
        {
            scrollPos = 0;
        }
    }

    public int getScroll()
    {
        return scrollPos;
    }

    /**
     * Nodes are stored in layout order, so their index never decreases: the walk skips lines above
     * drawFrom and stops at drawTo. Example: height 100, line height 10 and scroll 25 give
     * drawFrom 2 and drawTo 2+(89+5)/10 = 11.
     */
    public void render(Graphics g)
    {
        int lineHeight = owner.getFontHeight();
        int drawFrom = scrollPos/lineHeight;
        int drawTo = drawFrom + (height-lineHeight-1+scrollPos%lineHeight)/lineHeight;
        // Starts outside the 24-bit range used for colours, so the first node always sets the
        // colour.
        int currentColor = 0xDEADBEEF;
        // Text begins one line below top, under the upper band.
        int linePos = top-scrollPos+lineHeight;
        owner.setOffset(1, 1);
        TextNode current = head;
        while (current != null && current.index < drawFrom)
        {
            current = current.next;
        }
        while (current != null && current.index < drawTo)
        {
            if (current.length != currentColor)
            {
                currentColor = current.length;
                owner.setTextColor(currentColor);
                // The shadow halves each channel. Clearing the low bit of each byte first stops it
                // shifting into the channel below, for example 0xFF0000 gives 0x7F0000.
                owner.setBackColor((currentColor&0xFEFEFE)>>1);
            }
            owner.drawTextInColor(current.text, left+current.offset, linePos+current.index*lineHeight);
            current = current.next;
        }
        // Blanking both bands hides text drawn partly into them and leaves room for the arrows.
        g.setColor(backgroundColor);
        g.fillRect(left, top, width, lineHeight);
        g.fillRect(left, top+height-lineHeight, width, lineHeight);
        int centerX = width/2+left;
        int areaHalf = lineHeight-4;
        int arrowHalf = areaHalf/2;
        g.setColor(arrowColor);
        // The up marker shows whenever the text is scrolled. The down marker uses the same bound
        // as setScroll, so it shows when more lines lie below.
        if (scrollPos != 0)
        {
            if (upArrow != null)
            {
                g.drawImage(upArrow, centerX-upArrow.getWidth()/2, top, Graphics.TOP|Graphics.LEFT);
            }
            else//Draw up arrow shape
            {
                // Without an image, a triangle is built from arrowHalf horizontal lines that widen
                // by one pixel on each side per row, for example line height 12 gives 4 rows.
                for (int pixel=1; pixel<=arrowHalf; pixel++)
                {
                    int y = top+pixel+3;
                    g.drawLine(centerX-pixel, y, centerX+pixel, y);
                }
            }
        }
        if (scrollPos < contentHeight-(height-(lineHeight<<1)))
        {
            if (downArrow != null)
            {
                g.drawImage(downArrow, centerX-downArrow.getWidth()/2, top+height, Graphics.BOTTOM|Graphics.LEFT);
            }
            else//Draw down arrow shape
            {
                for (int pixel=1; pixel<=arrowHalf; pixel++)
                {
                    int y = top+height-(pixel+3);
                    g.drawLine(centerX-pixel, y, centerX+pixel, y);
                }
            }
        }
    }
}
