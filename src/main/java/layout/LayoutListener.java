package layout;

/**
 * Marks a layout that reports its own layout passes.
 */
public interface LayoutListener {
}
