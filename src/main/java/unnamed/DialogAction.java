/*
 * Names the pressed button for Dialog.Callback; only POSITIVE is reported.
 */
package unnamed;

/**
 * The button of a Dialog that was pressed.
 */
public enum DialogAction {
    POSITIVE
}
