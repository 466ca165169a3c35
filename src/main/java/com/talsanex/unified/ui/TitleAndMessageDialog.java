/*
 * DialogFragment showing a title, a message and a no-op OK button, with an option to finish the
 * host activity when dismissed. create stores all three values in the fragment arguments, which
 * onCreateDialog reads back, so they survive the fragment being recreated. The nested Builder
 * gathers the values, resolving resource ids to strings at once, and shows the fragment on a given
 * activity.
 */
package com.talsanex.unified.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.talsanex.unified.R;
import com.talsanex.unified.util.ResourceUtil;

/**
 * A simple title and message dialog
 */
public class TitleAndMessageDialog extends DialogFragment {

  public static TitleAndMessageDialog create(String title, String message, boolean closeActivityOnDismiss) {
    final TitleAndMessageDialog dialog = new TitleAndMessageDialog();
    final Bundle arguments = new Bundle();
    arguments.putString("title", title);
    arguments.putString("message", message);
    arguments.putBoolean("close", closeActivityOnDismiss);
    dialog.setArguments(arguments);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle arguments = getArguments();
    final String title = arguments.getString("title");
    final String message = arguments.getString("message");
    // A missing close flag reads as false.
    final boolean close = arguments.getBoolean("close");

    Activity activity = getActivity();

    // The empty listener still adds an OK button, and pressing it dismisses the dialog by default.
    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.ok, (dialog, which) -> {});

    // Only when close was requested does onDismiss find an activity to finish.
    if (close) {
      activityToClose = activity;
    }

    return dialogBuilder.create();
  }

  /**
   * Set when the dialog closes its activity. DialogFragment makes itself the dialog's dismiss
   * listener, replacing one set on the builder, so the closing happens in onDismiss.
   */
  private Activity activityToClose;

  /**
   * Any dismiss (OK, back or touch outside) finishes the host activity.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    // The fragment's own dismissal runs before the activity is finished.
    super.onDismiss(dialog);
    if (activityToClose != null) {
      activityToClose.finish();
    }
  }

  public static class Builder {
    private String title;
    private String message;
    private boolean closeActivityOnDismiss;

    public static Builder create(String title, String message) {
      return new Builder(title, message);
    }

    public static Builder create(int titleId, int messageId) {
      // Both strings are looked up at once, when the builder is created.
      return new Builder(ResourceUtil.getString(titleId), ResourceUtil.getString(messageId));
    }

    private Builder(String title, String message) {
      this.title = title;
      this.message = message;
    }

    public Builder title(int titleId) {
      // A 0 id, as getTitleFromMessage returns for an unnamed or 0 message, keeps the current
      // title.
      if (titleId != 0) {
        title = ResourceUtil.getString(titleId);
      }
      return this;
    }

    public Builder message(String message) {
      // A null message keeps the current one.
      if (message != null) {
        this.message = message;
      }
      return this;
    }

    public Builder message(int messageId) {
      if (messageId != 0) {
        message = ResourceUtil.getString(messageId);
      }
      return this;
    }

    public Builder closeActivityOnDismiss() {
      closeActivityOnDismiss = true;
      return this;
    }

    public TitleAndMessageDialog build() {
      return TitleAndMessageDialog.create(title, message, closeActivityOnDismiss);
    }

    /**
     * Nothing is shown for a destroyed activity, and an IllegalStateException from show, such as
     * after the activity saved its state, is ignored. Every dialog shares the same fragment tag.
     */
    public void buildAndShow(FragmentActivity activity) {
      try {
        if (!activity.isDestroyed()) {
          build().show(activity.getSupportFragmentManager(), "default_dialog_key");
        }
      } catch (IllegalStateException e) {
        // A dialog that cannot be shown is ignored.
      }
    }
  }
}
