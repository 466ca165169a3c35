/*
 * Wires the payments signup screen's two buttons to the activity and undoes that wiring. The
 * constructor finds the add-card and not-now views in the given source and attaches click
 * listeners that call back into the target. unbind clears the target before anything else, so a
 * second call throws, and then detaches both listeners.
 */
package com.talsanex.unified.ui.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class SignupPaymentsActivity_ViewBinding implements Unbinder
{
   private SignupPaymentsActivity target;

   /**
    * Each view field is kept only so unbind can remove the listener set on that view.
    */
   private View view2131296287;
   private View view2131296678;

   @UiThread
   public SignupPaymentsActivity_ViewBinding( final SignupPaymentsActivity target,
                                              View source )
   {
      this.target = target;

      View view;
      view = Utils.findRequiredView( source,
                                     R.id.add_card_button,
                                     "method 'onAddCardButtonClicked'" );
      view2131296287 = view;
      view.setOnClickListener( new DebouncingOnClickListener()
      {
         @Override
         public void doClick( View v )
         {
            // The add-card handler receives the clicked view, while the skip handler below takes
            // no arguments.
            target.onAddCardButtonClicked( v );
         }
      } );
      view = Utils.findRequiredView( source,
                                     R.id.not_now_button,
                                     "method 'onSkipClick'" );
      view2131296678 = view;
      view.setOnClickListener( new DebouncingOnClickListener()
      {
         @Override
         public void doClick( View v )
         {
            target.onSkipClick();
         }
      } );
   }

   @CallSuper
   @Override
   public void unbind()
   {
      if ( this.target == null )
         throw new IllegalStateException( "Bindings already cleared." );
      // Nulling the target here is what makes a repeated unbind fail at the check above.
      this.target = null;

      view2131296287.setOnClickListener( null );
      view2131296287 = null;
      view2131296678.setOnClickListener( null );
      view2131296678 = null;
   }
}
