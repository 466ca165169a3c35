package com.talsanex.unified.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;

/**
 * All dialog content is held in static fields, so only one dialog's content exists at a time. Each
 * constructor clears and replaces whatever an earlier dialog left there.
 */
@Deprecated
public class OkCancelDialog {

    private static String title;
    private static String message;
    private static String positiveButton;
    private static OnClickListener positiveCallback;
    private static String negativeButton;
    private static OnClickListener negativeCallback;
    private static OnDismissListener dismissCallback;

    private ConfirmDialogFragment dialogFragment;
    private Activity context;

    /**
     * This is to construct 2-button dialog,
     * Where there are two callbacks, positive and negative.
     *
     * @param context        Activity which the dialog belongs to
     * @param title          title of the dialog
     * @param message        message of the dialog
     * @param positiveButton text of positive button
     * @param negativeButton text of negative button
     * @param positiveCallback callback to execute when pressing positive button
     * @param negativeCallback callback to execute when pressing negative button
     */
    public OkCancelDialog(Activity context, String title, String message, String positiveButton,
                          String negativeButton, OnClickListener positiveCallback,
                          OnClickListener negativeCallback) {
        // Clearing first keeps callbacks from an earlier dialog out of this one. For example, a
        // leftover dismissCallback would stop the negative callback from ever running.
        resetStaticMembers();
        this.context = context;
        OkCancelDialog.title = title;
        OkCancelDialog.message = message;
        OkCancelDialog.positiveButton = positiveButton;
        OkCancelDialog.negativeButton = negativeButton;
        OkCancelDialog.positiveCallback = positiveCallback;
        OkCancelDialog.negativeCallback = negativeCallback;
        dialogFragment = new ConfirmDialogFragment();
    }

    /**
     * This is to construct 1-button dialog,
     * Where there are one callbacks which executes
     * when the dialog is dismissed either by press cancel or press button
     *
     * @param context         Activity which the dialog belongs to
     * @param title           title of the dialog
     * @param message         message of the dialog
     * @param positiveButton  text of positive button
     * @param dismissCallback dismiss callback of the dialog
     */
    public OkCancelDialog(Activity context, String title, String message,
                          String positiveButton, OnDismissListener dismissCallback) {
        resetStaticMembers();
        this.context = context;
        OkCancelDialog.title = title;
        OkCancelDialog.message = message;
        OkCancelDialog.positiveButton = positiveButton;
        OkCancelDialog.dismissCallback = dismissCallback;
        dialogFragment = new ConfirmDialogFragment();
    }

    /**
     * This is to only display dialog content without any button
     *
     * @param context Activity which the dialog belongs to
     * @param title   title of the dialog
     * @param message message of the dialog
     */
    public OkCancelDialog(Activity context, String title, String message) {
        resetStaticMembers();
        this.context = context;
        OkCancelDialog.title = title;
        OkCancelDialog.message = message;
        dialogFragment = new ConfirmDialogFragment();
    }

    private static void resetStaticMembers() {
        title = null;
        message = null;
        positiveButton = null;
        positiveCallback = null;
        negativeButton = null;
        negativeCallback = null;
        dismissCallback = null;
    }

    public void show() {
        // This goes through ConfirmDialogFragment.show, which falls back to a state-loss commit.
        dialogFragment.show(context.getFragmentManager(), "dialog_tag");
    }

    public void dismiss() {
        if (dialogFragment == null) {
            return;
        }

        // The static callback is cleared before dismissing, so a dismissal from code skips it. If
        // a negative callback is set and has not already run, onDismiss still calls it.
        dismissCallback = null;
        dialogFragment.dismiss();
    }

    /**
     * True only while the fragment has created its dialog and that dialog is showing.
     */
    public boolean isOpened() {
        boolean result = false;

        if (dialogFragment != null) {
            Dialog dialog = dialogFragment.getDialog();

            if (dialog != null && dialog.isShowing()) {
                result = true;
            }
        }

        return result;
    }

    public static class ConfirmDialogFragment extends DialogFragment {

        /**
         * Per fragment, and set only by the negative button, so onDismiss does not run the
         * negative callback twice.
         */
        private boolean negativeCallbackExecuted = false;

        /**
         * Set by the positive button, so that its dismissal does not run the negative callback.
         */
        private boolean positiveButtonClicked = false;

        @Override
        public void onDismiss(DialogInterface dialog) {
            // A teardown, as on rotation, dismisses the dialog once the fragment has left its
            // activity. The recreated fragment shows the same dialog, so no callback runs and the
            // content stays.
            if (isAdded()) {
                // dismissCallback wins over the negative callback. Otherwise any dismissal that came
                // through neither button reports BUTTON_NEGATIVE, including back and outside touch.
                if (dismissCallback != null) {
                    dismissCallback.onDismiss(dialog);
                } else if (negativeCallback != null && !negativeCallbackExecuted && !positiveButtonClicked) {
                    negativeCallback.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }

                // Clears the static content for every OkCancelDialog, not just this one.
                resetStaticMembers();
            }
            super.onDismiss(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                   .setMessage(message);

            // Null text means no button. The three-argument constructor leaves both null, so that
            // dialog has no buttons.
            if (positiveButton != null) {
                final OnClickListener onPositive = positiveCallback;
                builder.setPositiveButton(positiveButton, (dialogInterface, which) -> {
                    positiveButtonClicked = true;
                    if (onPositive != null) {
                        onPositive.onClick(dialogInterface, which);
                    }
                });
            }

            if (negativeButton != null) {
                builder.setNegativeButton(negativeButton, (dialogInterface, which) -> {
                    if (negativeCallback != null) {
                        // The flag is set before the callback runs because onDismiss follows the
                        // click.
                        negativeCallbackExecuted = true;
                        negativeCallback.onClick(dialogInterface, which);
                    }
                });
            }

            return builder.create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // super.show throws once the activity has saved its state. The fallback adds the
            // fragment with commitAllowingStateLoss, so it can be lost if the activity is
            // restored.
            try {
                super.show(manager, tag);
            } catch (Exception e) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
