/*
 * Runs the intro slider that ends on the login page, from which the user signs up or logs in.
 * onCreate starts the feature toggle and terms of service fetches, builds the page dots and sets
 * up the pager and logo metrics. It may then jump straight to the last page or report an expired
 * session. As the pager scrolls, onPageScrolled moves and scales the logo, repaints the dot for
 * the nearest page and forwards the scroll to the adapter. Sign up first passes a terms of service
 * step; a hidden tap sequence on the logo opens BuildInformationActivity.
 */
package com.talsanex.unified.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.login.intropagesadapter.IntroSliderPageAdapter;
import com.talsanex.unified.ui.termsofservice.TermsOfServiceActivity;
import com.talsanex.unified.util.ui.UI;

public class IntroActivity extends CarmaActivity implements ViewPager.OnPageChangeListener
{
     public static Intent newIntent (Context context)
     {
          return new Intent (context, IntroActivity.class);
     }
     
     public static Intent createIntentForLoginPage (Context context)
     {
          Intent intent = new Intent (context, IntroActivity.class);
          // NEW_TASK with CLEAR_TASK replaces the whole task with this activity, so back cannot
          // return to screens that were open before.
          intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          return intent;
     }
     
     public static Intent createIntentForSessionExpired (Context context)
     {
          Intent intent = createIntentForLoginPage (context);
          // onCreate reads this flag to show the session expired dialog over the intro.
          intent.putExtra (INTENT_EXTRA_SESSION_EXPIRED, true);
          return intent;
     }
     
     private final static String INTENT_EXTRA_SESSION_EXPIRED = "INTENT_EXTRA_SESSION_EXPIRED";
     
     /**
      * indicators[i] holds the view for indicatorIds[i], so dot i marks page i.
      */
     private final int[] indicatorIds = {R.id.dot_0, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5};
     /**
      * Identifies the terms of service result in onActivityResult.
      */
     private final static int WHEN_SIGNUP_CLICKED_REQUEST_CODE = 22;
     
     @BindView(R.id.slider) ViewPager viewPager;
     @BindView(R.id.app_logo) ImageView appLogo;
     
     private IntroSliderPageAdapter adapter;
     private ImageView[] indicators;
     /**
      * -1 matches no page, so the first onPageScrolled call always paints the dots.
      */
     private int currentIndicator = -1;
     
     private Drawable dotSel;
     private Drawable dotUnsel;
     
     // The logo image is moved according to the page number and slide offset (0 - 1)
     // On the page before the login page, the logo moves up with a "call to attention" scale animation
     // On the login page, the logo is placed at the top of the screen
     private int loginPage;
     private int middleAppLogoTopPx;
     private int finalAppLogoTopPx;
     private int originalAppLogoLeft = -1;
     /**
      * The count is not reset when leaving the page, so taps add up across visits.
      */
     private int hiddenClickCount = 0;
     
     @Override
     protected void onCreate (Bundle savedInstanceState)
     {
          super.onCreate (savedInstanceState);

          UserService userService = UserService.getInstance();
          // Both fetches start before the layout is set; their results are not read in this class.
          userService.fetchFeatureToggles();
          userService.fetchTermsOfService();
          
          setContentView (R.layout.lgn_intro_activity);
          ButterKnife.bind (this);

          indicators = new ImageView[indicatorIds.length];
          for(int i = 0; i < indicatorIds.length; i++)
          {
               indicators[i] = findViewById (indicatorIds[i]);
          }
    
          dotSel = ContextCompat.getDrawable (this, R.drawable.dot_sel);
          dotUnsel = ContextCompat.getDrawable (this, R.drawable.dot_unsel);
    
          initViewPagerAndSetAdapter ();
          calculateMetrics ();

          // The login page is the adapter's last page. This must follow
          // initViewPagerAndSetAdapter, which creates adapter.
          loginPage = adapter.getCount () - 1;
    
          Intent intent = getIntent ();
    
          SharedPreferences signupPreferenceStore = getSharedPreferences ("SIGNUP_PREFERENCE_STORE", Context.MODE_PRIVATE);
          // Once the stored skip flag is set, the pager opens on the login page without a smooth
          // scroll.
          if (signupPreferenceStore.getBoolean ("SIGNUP_PREFERENCE_SKIP_INTRO", false))
          {
               viewPager.setCurrentItem (loginPage, false);
          }
          
          if (intent.getBooleanExtra (INTENT_EXTRA_SESSION_EXPIRED, false))
          {
               createErrorDialogBuilder (R.string.session_expired_error).buildAndShow (this);
          }
     }
     
     private void initViewPagerAndSetAdapter()
     {
          adapter = new IntroSliderPageAdapter(this);
          viewPager.setAdapter(adapter);
          viewPager.addOnPageChangeListener(this);
     }
     
     private void calculateMetrics()
     {
          Display display = getWindowManager().getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
    
          // Centers the logo horizontally. For a 1080 px wide display and a 600 px wide logo
          // drawable, left is (1080 - 600) / 2 = 240.
          originalAppLogoLeft = (size.x - ContextCompat.getDrawable(this, R.drawable.carmalogo).getIntrinsicWidth()) / 2;
          // On the middle pages the logo sits 30 dp above the top edge; on the login page it
          // reaches 0.
          middleAppLogoTopPx = -UI.DPToPixel(IntroActivity.this, 30);
          finalAppLogoTopPx = 0;
     }
     
     @Override
     public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
     {
          // position is the page at the left of the visible pair. positionOffset is how far the
          // next page has moved in, from 0 to 1.
          float SCALE = .3f;
          if (position == 0)
          {
               appLogo.setScaleX (SCALE);
               appLogo.setScaleY (SCALE);
               appLogo.setX (originalAppLogoLeft);
               appLogo.setY (middleAppLogoTopPx);
               appLogo.setAlpha (1.0f);
          }
          
          else if (position == loginPage - 1)
          {
               // Linear move from the middle top to the final top. At offset 0.5 with a middle of
               // -90 px, top is -90 + (0 - -90) * 0.5 = -45 px.
               int top = middleAppLogoTopPx + (int) ((finalAppLogoTopPx - middleAppLogoTopPx) * positionOffset);
  
               // The scale rises from 0.3 to 0.4 with a sine bump on top. At offset 0.5 it is 0.3
               // + 0.05 + sin(pi/2) * 0.5 = 0.85. At offset 1 the bump is back to about 0, so the
               // end value meets LOGIN_PAGE_SCALE.
               float scale = SCALE + positionOffset * 0.1f;
               scale += (float) (Math.sin (Math.PI * positionOffset)) * .5f;
               appLogo.setScaleX (scale);
               appLogo.setScaleY (scale);
               appLogo.setX (originalAppLogoLeft);
               appLogo.setY (top);
               appLogo.setAlpha (1.0f);
          }
          
          // Login page
          else if (position == loginPage)
          {
               float LOGIN_PAGE_SCALE = .4f;
               appLogo.setScaleX (LOGIN_PAGE_SCALE);
               appLogo.setScaleY (LOGIN_PAGE_SCALE);
               appLogo.setX (originalAppLogoLeft);
               appLogo.setY (finalAppLogoTopPx);
               appLogo.setAlpha (1.0f);
          }

          else
          {
               // Any other middle page keeps the same pose as page 0.
               appLogo.setScaleX (SCALE);
               appLogo.setScaleY (SCALE);
               appLogo.setX (originalAppLogoLeft);
               appLogo.setY (middleAppLogoTopPx);
               appLogo.setAlpha (1.0f);
          }
    
          int indicator = position;
          // Rounds to the nearest page. Position 2 with offset 0.6 marks dot 3; with offset 0.4 it
          // marks dot 2.
          if (positionOffset >= 0.5)
          {
               indicator += 1;
          }
          // Dots are repainted only when the nearest page changes, not on every scroll frame.
          if (indicator != currentIndicator)
          {
               currentIndicator = indicator;
               for(int i = 0; i < indicators.length; i++)
               {
                    indicators[i].setImageDrawable(i == currentIndicator ? dotSel : dotUnsel);
               }
          }

          // The adapter receives every scroll update, after the logo and dots have been handled.
          adapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
     }
     
     @Override
     public void onPageSelected (int position)
     {
     }
     
     @Override
     public void onPageScrollStateChanged (int state)
     {
     }
    
     public void onSignUpButtonClick ()
     {
          Analytics.trackEvent(Analytics.Selection.INTRO_SCREEN_SIGNUP_CLICKED);
          // createMaybeIntent either emits an intent or completes empty, and a Maybe does not do
          // both. An emitted intent is started for result so onActivityResult can continue. An
          // empty completion triggers doOnComplete, which opens sign up at once.
          TermsOfServiceActivity.createMaybeIntent (this, true)
               .compose (bindToLifecycleWithSpinner ())
               .doOnComplete (this::launchSignUpWhenNotDestroyed)
               .subscribe (
                    intent -> startActivityForResult (intent, WHEN_SIGNUP_CLICKED_REQUEST_CODE),
                    this::handleError
               );
     }
     
     public void onLoginButtonClick ()
     {
          Analytics.trackEvent(Analytics.Selection.INTRO_SCREEN_LOGIN_CLICKED);
          startActivity (LogInActivity.newIntent (this));
     }
     
     @Override
     protected void onActivityResult (int requestCode, int resultCode, Intent data)
     {
          super.onActivityResult (requestCode, resultCode, data);
          if (requestCode == WHEN_SIGNUP_CLICKED_REQUEST_CODE)
          {
               if (resultCode == RESULT_OK)
               {
                    // Sign up opens only when the terms screen reports RESULT_OK; any other result
                    // leaves the user on this page.
                    startActivity (SignUpActivity.newIntent (this));
               }
          }
     }
    
     private void launchSignUpWhenNotDestroyed ()
     {
          // Completion can arrive after the activity is destroyed; starting sign up is skipped in
          // that case.
          if (!isDestroyed ())
          {
               startActivity (SignUpActivity.newIntent (this));
          }
     }
    
     // Hidden entry to the build information screen: tap the logo five times on the second page
     @OnClick protected void onClickAppLogo (View view)
     {
          // currentIndicator 1 is the second dot, so taps on other pages are ignored.
          if (currentIndicator == 1)
          {
               hiddenClickCount += 1;
               if (hiddenClickCount == 5)
               {
                    // Setting the count back to 4 makes each further tap on that page reopen the
                    // build information screen.
                    hiddenClickCount = 4;
                    Intent intent = new Intent (IntroActivity.this, BuildInformationActivity.class);
                    startActivity (intent);
               }
          }
     }
     
     @Override
     public Analytics.Screen getScreen ()
     {
          return null;
     }
}
