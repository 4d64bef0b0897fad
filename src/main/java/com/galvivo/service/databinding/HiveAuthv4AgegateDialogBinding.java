/*
 * Inflates the age-gate dialog layout with no parent and looks up its three birth-date text views
 * and three buttons once, so callers can read fields instead of calling findViewById. inflate is
 * the only way to build one, and getRoot returns the ConstraintLayout to use as the dialog's
 * content.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galvivo.service.R;

/** The views of layout hive_authv4_agegate_dialog, as view binding names them. */
public final class HiveAuthv4AgegateDialogBinding {
    private final ConstraintLayout rootView;
    public final AppCompatTextView hiveAgegateBirthDateFirst;
    public final AppCompatTextView hiveAgegateBirthDateSecond;
    public final AppCompatTextView hiveAgegateBirthDateThird;
    public final AppCompatTextView hiveAgegateActiveButton;
    public final AppCompatTextView hiveAgegateV2ActiveButton;
    public final AppCompatTextView hiveAgegateV2CancelButton;

    /**
     * findViewById returns null for an id that is not in the inflated layout, so a field can be
     * null if the layout lacks that view.
     */
    private HiveAuthv4AgegateDialogBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        hiveAgegateBirthDateFirst = rootView.findViewById(R.id.hive_agegate_birth_date_first);
        hiveAgegateBirthDateSecond = rootView.findViewById(R.id.hive_agegate_birth_date_second);
        hiveAgegateBirthDateThird = rootView.findViewById(R.id.hive_agegate_birth_date_third);
        hiveAgegateActiveButton = rootView.findViewById(R.id.hive_agegate_active_button);
        hiveAgegateV2ActiveButton = rootView.findViewById(R.id.hive_agegate_v2_active_button);
        hiveAgegateV2CancelButton = rootView.findViewById(R.id.hive_agegate_v2_cancel_button);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static HiveAuthv4AgegateDialogBinding inflate(LayoutInflater inflater) {
        // The cast needs the layout's root to be a ConstraintLayout, or it throws
        // ClassCastException. With a null parent, the root's layout_ attributes from XML are not
        // applied.
        return new HiveAuthv4AgegateDialogBinding(
                (ConstraintLayout) inflater.inflate(R.layout.hive_authv4_agegate_dialog, null, false));
    }
}
