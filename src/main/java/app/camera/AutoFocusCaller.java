package app.camera;

/**
 * What the focus indicator calls on a tap; true when a focus run was started.
 */
public interface AutoFocusCaller {
    boolean autoFocus();
}
