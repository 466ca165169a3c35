/*
 * Connects VerifyPhoneNumberActivity to its layout. The constructor fills the three bound fields
 * from the source view, sends clicks on the verify button to onVerifyButtonClicked, and sends
 * editor actions on the code field to onEditorAction. unbind nulls the target first, so a second
 * call throws IllegalStateException, then clears the fields and detaches both listeners.
 */
package com.talsanex.unified.ui.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

public class VerifyPhoneNumberActivity_ViewBinding implements Unbinder
{
   private VerifyPhoneNumberActivity target;

   /**
    * These view fields are kept only so unbind can detach the listeners set on them.
    */
   private View view2131296868;
   private View view2131296374;

   @UiThread
   public VerifyPhoneNumberActivity_ViewBinding( final VerifyPhoneNumberActivity target,
                                                 View source )
   {
      this.target = target;

      View view;
      // Each lookup also fixes the view's type, so code_layout has to be an
      // ErrorHandlingTextInputLayout.
      target.codeLayout = Utils.findRequiredViewAsType( source,
                                                        R.id.code_layout,
                                                        "field 'codeLayout'",
                                                        ErrorHandlingTextInputLayout.class );
      target.textView = Utils.findRequiredViewAsType( source,
                                                      R.id.text,
                                                      "field 'textView'",
                                                      TextView.class );
      target.footTextView = Utils.findRequiredViewAsType( source,
                                                          R.id.foot,
                                                          "field 'footTextView'",
                                                          TextView.class );
      view = Utils.findRequiredView( source,
                                     R.id.verify_button,
                                     "method 'onVerifyButtonClicked'" );
      view2131296868 = view;
      view.setOnClickListener( new DebouncingOnClickListener()
      {
         @Override
         public void doClick( View v )
         {
            target.onVerifyButtonClicked();
         }
      } );
      // code_edit_text is cast to TextView to register the listener, so it has to be a TextView or
      // one of its subclasses.
      view = Utils.findRequiredView( source,
                                     R.id.code_edit_text,
                                     "method 'onEditorAction'" );
      view2131296374 = view;
      ((TextView) view).setOnEditorActionListener( new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction( TextView textView,
                                        int actionId,
                                        KeyEvent event )
         {
            // Only the action id is forwarded, and the returned flag tells the framework whether
            // the action was handled.
            return target.onEditorAction( actionId );
         }
      } );
   }

   @CallSuper
   @Override
   public void unbind()
   {
      // The local copy lets the activity's fields be cleared after this.target has been nulled.
      VerifyPhoneNumberActivity target = this.target;
      if ( target == null )
         throw new IllegalStateException( "Bindings already cleared." );
      this.target = null;

      // After unbind the activity must not touch these fields, which are now null.
      target.codeLayout = null;
      target.textView = null;
      target.footTextView = null;

      view2131296868.setOnClickListener( null );
      view2131296868 = null;
      ((TextView) view2131296374).setOnEditorActionListener( null );
      view2131296374 = null;
   }
}
