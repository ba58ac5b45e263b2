package com.melrevo.telepassricaricabile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows what is new in this revision. Its button tells the host activity, a NewsDialogListener,
 * that the news was read.
 */
public class NewsDialogFragment extends DialogFragment {

    public interface NewsDialogListener {
        public void onNewsDialogPositiveClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.news_title)
                .setMessage(R.string.news_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((NewsDialogListener) getActivity()).onNewsDialogPositiveClick();
                    }
                })
                .create();
    }
}
