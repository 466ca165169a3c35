/*
 * Connects DriverLicenseActivity's view fields and click handlers to the inflated layout. Six
 * fields are looked up by id and type, and two views get debouncing click listeners that call into
 * the activity. The clicked views are kept in fields so unbind can remove their listeners after
 * clearing the activity's fields.
 */
package com.talsanex.unified.ui.driverlicense;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class DriverLicenseActivity_ViewBinding implements Unbinder {
  private DriverLicenseActivity target;

  private View view2131296616;

  private View view2131296465;

  public DriverLicenseActivity_ViewBinding(final DriverLicenseActivity target, View source) {
    this.target = target;

    View view;
    target.cardLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'cardLogo'", ImageView.class);
    target.cardTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'cardTitle'", TextView.class);
    target.cardSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'cardSubtitle'", TextView.class);
    // The add button is both a field and a click target, so it is found once untyped, then cast
    // for the field and reused for the listener.
    view = Utils.findRequiredView(source, R.id.license_add_button, "field 'addLicenseButton' and method 'onAddDriverLicenseClicked'");
    target.addLicenseButton = Utils.castView(view, R.id.license_add_button, "field 'addLicenseButton'", Button.class);
    view2131296616 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddDriverLicenseClicked();
      }
    });
    target.emailPanel = Utils.findRequiredViewAsType(source, R.id.email_panel, "field 'emailPanel'", LinearLayout.class);
    target.emailCaption = Utils.findRequiredViewAsType(source, R.id.email_caption, "field 'emailCaption'", TextView.class);
    // The email icon has a handler but no field, so it is kept only for unbinding.
    view = Utils.findRequiredView(source, R.id.email_icon, "method 'onEmailCarmaClick'");
    view2131296465 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed through so the handler can animate it.
        target.onEmailCarmaClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DriverLicenseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardLogo = null;
    target.cardTitle = null;
    target.cardSubtitle = null;
    target.addLicenseButton = null;
    target.emailPanel = null;
    target.emailCaption = null;

    // Removing the listeners drops their references to the activity; a second unbind throws above
    // before reaching here.
    view2131296616.setOnClickListener(null);
    view2131296616 = null;
    view2131296465.setOnClickListener(null);
    view2131296465 = null;
  }
}
