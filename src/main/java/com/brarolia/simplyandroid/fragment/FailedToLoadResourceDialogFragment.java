/*
 * Shows the failed_load_resource message in an AlertDialog with a single OK button. The dialog is
 * built from getActivity() in onCreateDialog, so it needs an attached activity.
 */
package com.brarolia.simplyandroid.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brarolia.simplyandroid.R;

public class FailedToLoadResourceDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// the OK button has no listener of its own: it only closes the dialog
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.failed_load_resource)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
