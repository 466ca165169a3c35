/*
 * Hosts the main map screen behind a navigation drawer, and sends users who are not fully logged
 * in to the login flow instead, both at creation and on every resume. Views are bound by
 * ButterKnife in onCreate. MapContainerView receives tab changes, the back key, menu calls,
 * permission results and the activity results it claims. Driver license approval arrives either as
 * an intent extra or through an FCM callback that is registered only between onResume and onPause,
 * and both routes end in checkDriverLicenseStatus. Rx work is bound to the activity lifecycle, so
 * it stops on pause or destroy.
 */
package com.talsanex.unified.ui.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.fcm.CarmaFirebaseMessagingService;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserPersistence;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.bookings.BookingListActivity;
import com.talsanex.unified.ui.driverlicense.DriverLicenseActivity;
import com.talsanex.unified.ui.editprofile.EditProfileActivity;
import com.talsanex.unified.ui.login.LoginScreenFlow;
import com.talsanex.unified.ui.payments.PaymentsActivity;
import com.talsanex.unified.ui.reportproblem.CCSReportProblemActivity;
import com.talsanex.unified.ui.termsofservice.TermsOfServiceActivity;
import com.talsanex.unified.util.CarmaMediaPlayer;
import com.talsanex.unified.util.ui.Share;
import com.talsanex.unified.util.ui.TabLayout;
import com.talsanex.unified.util.ui.UI;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.intercom.android.sdk.Intercom;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends CarmaActivity implements CarmaFirebaseMessagingService.FcmListener {
	private CarmaMediaPlayer carmaMediaPlayer;
	private final UserService userService = UserService.getInstance();
	private ActionBarDrawerToggle drawerToggle;
	private AppState appState;

	@BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
	@BindView(R.id.left_drawer) NavigationView navigationView;
	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.tab_layout) TabLayout tabLayout;
	@BindView(R.id.root_map_view) MapContainerView mapContainerView;

	public HomeActivity() {
		//Required empty constructor
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity rather than stacking a new one, so
	 * the intent is delivered through onNewIntent instead of onCreate.
	 */
	public static Intent newIntent(Context context) {
		final Intent intent = new Intent(context, HomeActivity.class);
		//pop everything above this activity
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * The intent has no target component and only carries a booking and corridor as extras.
	 * onActivityResult reads these same two keys for request code 1969.
	 */
	public static Intent createIntent(Booking booking, Corridor corridor) {
		final Intent intent = new Intent();
		intent.putExtra("BOOKING", booking);
		intent.putExtra("CORRIDOR", corridor);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = AppState.getInstance(this);
		// Returning before setContentView leaves the bound views null, which is why onDestroy
		// checks mapContainerView for null.
		if (!appState.isCompleteLoggedIn()) {
			LoginScreenFlow.openNextActivity(this);
			return;
		}
		setContentView(R.layout.home_activity);
		ButterKnife.bind(this);

		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
		drawerLayout.addDrawerListener(drawerToggle);

		// The tab bar starts invisible. Its tabs are added and rendered here, and each tab change
		// is forwarded to the map container.
		tabLayout.setVisibility(View.INVISIBLE);
		tabLayout.addTab(tabLayout.newTab(getString(R.string.tab_commute)));
		tabLayout.addTab(tabLayout.newTab(getString(R.string.tab_carshare), R.color.car_share_blue));
		tabLayout.render();
		tabLayout.setOnTabChangeListener(mapContainerView);

		carmaMediaPlayer =  new CarmaMediaPlayer(this, R.raw.booking_accepted);

		// handle self wake ups (e.g. from the push messages to check driver license approval)
		handleIntent(getIntent());
	}

	@Override
	public void onFcmDriverLicenseReceived() {
		// The FCM callback is moved onto the UI thread before it reaches the banner logic.
		runOnUiThread(this::checkDriverLicenseStatus);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// A wake-up whose type extra is driver_license_approved first marks the license as
		// validated in app state, so the check that follows sees it as verified.
		if ("driver_license_approved".equals(intent.getStringExtra("type"))) {
			appState.driverLicenseValidated();
			checkDriverLicenseStatus();
		}
	}

	/**
	 * The drawer closes for every item, including unknown ones. Each known item logs an analytics
	 * event before acting, and returning false leaves an unknown item unselected.
	 */
	private boolean onNavigationItemSelected(MenuItem menuItem) {
		drawerLayout.closeDrawers();
		switch (menuItem.getItemId()) {
			case R.id.driver_license:
				Analytics.trackEvent(Analytics.Selection.MENU_DRIVER_LICENSE_CLICKED);
				startActivity(DriverLicenseActivity.createIntent(this));
				return true;

			case R.id.payments:
				Analytics.trackEvent(Analytics.Selection.MENU_PAYMENTS_CLICKED);
				startActivity(PaymentsActivity.createIntent(this));
				return true;

			case R.id.bookings:
				Analytics.trackEvent(Analytics.Selection.MENU_MY_BOOKINGS_CLICKED);
				startActivity(BookingListActivity.createIntent(this));
				return true;

			case R.id.profile:
				Analytics.trackEvent(Analytics.Selection.MENU_PROFILE_CLICKED);
				startActivity(EditProfileActivity.newIntent(this));
				return true;

			case R.id.chat_with_us:
				Analytics.trackEvent(Analytics.Selection.MENU_CHAT_CLICKED);
				Intercom.client().displayConversationsList();
				return true;

			case R.id.call_us:
				Analytics.trackEvent(Analytics.Selection.MENU_CALL_US_CLICKED);
				Share.dial(this, getString(R.string.carma_phone_number));
				return true;

			case R.id.faq:
				Analytics.trackEvent(Analytics.Selection.MENU_FAQ_CLICKED);
				openUrl(this, "https://www.commute-app.example/help-faq/");
				return true;

			case R.id.logout:
				Analytics.trackEvent(Analytics.Selection.MENU_LOGOUT_CLICKED);
				userService.logout();
				return true;

			case R.id.report_problem:
				Analytics.trackEvent(Analytics.Selection.MENU_REPORT_PROBLEM_CLICKED);
				startActivity(CCSReportProblemActivity.createIntent(this));
				return true;
		}
		return false;
	}

	private static void openUrl(Context context, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// If no app can open the URL, the tap is silently ignored instead of crashing.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The map container gets the first chance to consume back, for example to close its own
		// state. Only when it declines does the default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mapContainerView.handleBackButton()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void populateNavigationHeader() {
		final User user = appState.getUser();
		final View headerView = navigationView.getHeaderView(0);
		((TextView) headerView.findViewById(R.id.name)).setText(
				String.format(Locale.ENGLISH, "%s %s", user.getFirstName(), user.getLastName()));
		((TextView) headerView.findViewById(R.id.email)).setText(user.getEmail());
	}

	/**
	 * Does nothing until the user's license is verified. The approval banner is shown at most
	 * once, tracked in user persistence.
	 */
	public void checkDriverLicenseStatus() {
		if (!appState.getUser().isDriverLicenseVerified()) {
			return;
		}
		final UserPersistence userPersistence = userService.getUserPersistence();
		if (!userPersistence.driverLicenseApprovedShown()) {
			// show the banner after a short delay, scaled by the animation setting
			userPersistence.setDriverLicenseApprovedShown();
			Completable.complete()
					.delay(UI.getAnimationEnabled() * 1500L, TimeUnit.MILLISECONDS)
					.compose(bindToLifecycle())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(() -> mapContainerView.displayTopBanner(), error -> {});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!appState.isCompleteLoggedIn()) {
			LoginScreenFlow.openNextActivity(this);
			return;
		}

		populateNavigationHeader();
		mapContainerView.onResume();
		fetchFeatureToggles();

		checkDriverLicenseStatus();

		// This is a static listener slot, so only the resumed activity receives FCM callbacks.
		// onPause clears it again.
		CarmaFirebaseMessagingService.fcmListener = this;
		userService.flush();
		Intercom.client().handlePushMessage();

		// When terms of service still need accepting, their screen is launched with code 1971. Any
		// result other than OK for that code finishes this activity.
		TermsOfServiceActivity.createMaybeIntent(this, false)
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(intent -> startActivityForResult(intent, 1971),
						        this::handleError);
	}

	@Override
	protected void onPause() {
		mapContainerView.onPause();
		CarmaFirebaseMessagingService.fcmListener = null;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mapContainerView != null) {
			mapContainerView.onDestroy();
		}

		if (carmaMediaPlayer != null) {
			carmaMediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 1970 is the confirmation screen. On OK, the intent it returns is launched again
		// under code 1969, which loops back to the branch below.
		if (requestCode == 1970) {
			if (resultCode == RESULT_OK) {
				startActivityForResult(intent, 1969);
			}
			return;
		} else if (requestCode == 1969 && intent != null) {
			// The gray overlay covers the screen while the confirmation starts. The screen opens
			// after 200 ms and the overlay is hidden at 1000 ms, so the overlay stays up through
			// the transition.
			final View grayOverlay = findViewById(R.id.ccsbooking_gray_overlay);
			grayOverlay.setVisibility(View.VISIBLE);
			final Handler handler = new Handler();
			final Booking booking = (Booking) intent.getSerializableExtra("BOOKING");
			final Corridor corridor = (Corridor) intent.getSerializableExtra("CORRIDOR");

			// Commute corridors get the commute confirmation screen, and every other corridor type
			// gets the car-share one.
			final Intent confirmationIntent = corridor.getCorridorType()==Corridor.Type.COMMUTE? CarmaReservationConfirmedActivity.createIntent(this, booking, corridor):CSReservationConfirmedActivity.createIntent(this, booking, corridor);
			// launch the confirmation shortly, then hide the overlay
			handler.postDelayed(() -> startActivityForResult(confirmationIntent, 1970), 200);
			handler.postDelayed(() -> grayOverlay.setVisibility(View.GONE), 1000);
			return;
		} else if (requestCode == 1971 && resultCode != RESULT_OK) {
			finish();
		} else if (mapContainerView != null && mapContainerView.handleActivityResult(requestCode, resultCode, intent)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mapContainerView != null) {
			mapContainerView.onRequestPermissionsResult(requestCode, grantResults);
		}
	}

	private void fetchFeatureToggles() {
		// Bound until PAUSE, so a slow fetch is dropped when the screen leaves the foreground.
		// Only a successful fetch triggers the new-version check, and failures are swallowed.
		userService.updateAuthFeatureToggles()
				            .compose(bindUntilEvent(ActivityEvent.PAUSE))
				            .subscribeOn(AndroidSchedulers.mainThread())
				            .subscribe(() -> userService.checkNewVersionAvailable(this),
						            error -> {});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore matches the drawer toggle icon to whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle claims the toolbar home button first. Other items go to the map
		// container, then to super.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return mapContainerView.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mapContainerView != null) {
			mapContainerView.onPrepareOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home_activity, menu);
		return true;
	}

	@Override
	public Analytics.Screen getScreen() {
		return Analytics.Screen.HOME;
	}
}
