package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom-sheet fragment whose dialog is a SheetDialog.
 */
public class SheetDialogFragment extends BottomSheetDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new SheetDialog(getContext(), getTheme());
    }

    /**
     * Dismisses even after the activity state was saved.
     */
    public void dismissSafely() {
        dismissAllowingStateLoss();
    }
}
