/*
 * Supplies the intro slider's six pages. A position indexes two parallel arrays, one of layouts
 * and one of analytics screens. Each request inflates the page from its layout and tracks its
 * screen, every time the adapter asks for that position.
 */
package com.talsanex.unified.ui.login.intropagesadapter;

import android.view.ViewGroup;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.ui.login.IntroActivity;
import com.talsanex.unified.ui.login.intropagesadapter.pages.IntroPage;

class DefaultPageFactory implements PageFactory
{
   /**
    * Order here is slide order; INTRO_SCREENS must keep the same length and order, since one index
    * reads both arrays.
    */
   private static final int[]              PAGES_RES      = { R.layout.lgn_intro_car_page ,
                                                              R.layout.lgn_intro_schedule_page ,
                                                              R.layout.lgn_intro_features_page ,
                                                              R.layout.lgn_intro_shield_page ,
                                                              R.layout.lgn_intro_personal_trips_page ,
                                                              R.layout.lgn_intro_signup_page };
   private static final Analytics.Screen[] INTRO_SCREENS  = { Analytics.Screen.INTRO_1 ,
                                                              Analytics.Screen.INTRO_2 ,
                                                              Analytics.Screen.INTRO_3 ,
                                                              Analytics.Screen.INTRO_4 ,
                                                              Analytics.Screen.INTRO_5 ,
                                                              Analytics.Screen.INTRO_SIGNUP };
   private final IntroActivity             activity;

   DefaultPageFactory( IntroActivity activity )
   {
      this.activity = activity;
   }

   @Override
   public int getPageCount()
   {
      // The count comes from PAGES_RES alone, so a shorter INTRO_SCREENS would throw
      // ArrayIndexOutOfBoundsException at the uncovered positions.
      return PAGES_RES.length;
   }

   private IntroPage createPage( int layoutResId ,
                                 ViewGroup container )
   {
      // attachToRoot false returns the inflated page rather than the container, which the cast
      // needs, and leaves adding it to the adapter; the layout's root must be an IntroPage.
      IntroPage introPage = ( IntroPage ) activity.getLayoutInflater()
                                                  .inflate( layoutResId ,
                                                            container ,
                                                            false );
      introPage.setup();
      return introPage;
   }

   @Override
   public IntroPage createPage( ViewGroup container ,
                                int position )
   {
      // Tracked on every creation, so a page that is destroyed and re-created is tracked again;
      // position 5 tracks INTRO_SIGNUP and inflates the signup page.
      Analytics.trackEvent( INTRO_SCREENS[ position ] );
      return createPage( PAGES_RES[ position ] ,
                         container );
   }
}
