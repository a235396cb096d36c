/**
 * Singly linked node holding an index, height, width and text label.
 */
public class ListNode {
    public int index;
    public int height;
    public int width;
    public String label;
    public ListNode next;
}
