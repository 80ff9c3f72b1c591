/*
 * Adds one dismissal that works after onSaveInstanceState, when plain dismiss() would throw.
 */
package unnamed;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom-sheet fragment that can be dismissed safely.
 */
public class SheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Dismisses even after the activity state was saved.
     */
    public void dismissSafely() {
        // The dismissal may be missing from the saved state.
        dismissAllowingStateLoss();
    }
}
