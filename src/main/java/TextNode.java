/**
 * A linked-list node that carries text with index, offset and length values, chained through next.
 */
public class TextNode {

	public int index;
	public int offset;
	public int length;
	public String text;
	public TextNode next;
	
	public TextNode() {

	}
}
