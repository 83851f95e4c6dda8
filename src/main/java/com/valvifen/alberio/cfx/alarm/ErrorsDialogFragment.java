/*
 * Dialog fragment that lists error strings passed in its arguments under ERRORS_ARRAY, with a
 * title and a cancel button. onCreate reads the list, and onCreateDialog turns it into an array of
 * dialog items. Without that argument the dialog shows no items.
 */
package com.valvifen.alberio.cfx.alarm;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valvifen.alberio.cfx.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorsDialogFragment extends DialogFragment {
    public static final String ERRORS_ARRAY = "ERRORS_ARRAY";

    private List<String> _errors = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain our arguments here, not in OnCreateDialog
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ERRORS_ARRAY)) {
                // Replaces the empty default only when the key is present, so a missing key leaves
                // an empty list.
                _errors = args.getStringArrayList(ERRORS_ARRAY);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] errors = new String[_errors.size()];
        _errors.toArray(errors);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.errors)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .setItems(errors, null);

        return builder.create();
    }
}
