/*
 * Base activity that wraps its context for Calligraphy fonts, reports a page hit on every resume,
 * and offers shared helpers for up navigation, hiding the keyboard and error dialogs. Its main
 * piece is an Rx transformer for Completable, Single and Maybe. The transformer ties the work to
 * the activity lifecycle. If the work is still running 13 ms after subscription, it lays a dark,
 * touch-absorbing overlay with a spinner over the content view until the work ends. The overlay is
 * inflated once and kept in fields, then added to or removed from the content frame that onCreate
 * looks up, so onCreate must run before any spinner is shown.
 */
package com.talsanex.unified.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.util.DebugLog;
import com.talsanex.unified.util.ResourceUtil;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class CarmaActivity extends RxAppCompatActivity implements Analytics.ScreenProvider {

  /**
   * The window's content frame, found in onCreate; the spinner overlay is added to and removed
   * from this group.
   */
  private ViewGroup mainView;

  /**
   * Overlay and its spinner child are both null until the spinner is first shown, then inflated
   * once and reused.
   */
  private View viewOverlay;
  private View spinnerIndicator;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View mainActivityView = getWindow().getDecorView();
    mainView = mainActivityView.findViewById(android.R.id.content);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Analytics.trackPageHit(this);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  /**
   * Use with compose(): binds the work until DESTROY and shows the delayed spinner while it runs.
   */
  public final <T> LifecycleWithSpinnerTransformer<T> bindToLifecycleWithSpinner() {
    return new LifecycleWithSpinnerTransformer<>();
  }

  public final <T> LifecycleWithSpinnerTransformer<T> bindToLifecycleWithSpinner(ActivityEvent untilEvent) {
    return new LifecycleWithSpinnerTransformer<>(untilEvent);
  }

  private class LifecycleWithSpinnerTransformer<T> implements CompletableTransformer, MaybeTransformer<T, T>, SingleTransformer<T, T> {

    private final ActivityEvent untilEvent;

    LifecycleWithSpinnerTransformer() {
      this(ActivityEvent.DESTROY);
    }

    LifecycleWithSpinnerTransformer(ActivityEvent untilEvent) {
      this.untilEvent = untilEvent;
    }

    @Override
    public CompletableSource apply(Completable upstream) {
      // cache() lets the spinner timer's takeUntil and the real subscriber share one run of the
      // upstream instead of starting it twice.
      Completable obs = upstream
          .compose(bindUntilEvent(untilEvent))
          .cache();

      // Each subscription starts the delayed spinner; doFinally removes the overlay when the
      // result arrives on the main thread, the work fails, or the subscriber disposes.
      return obs.doOnSubscribe(disposable -> startSpinnerAfter(obs))
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(stopSpinnerAction);
    }

    @Override
    public SingleSource<T> apply(Single<T> upstream) {
      final Single<T> obs = upstream
          .compose(bindUntilEvent(untilEvent))
          .cache();

      return obs
          .doOnSubscribe(disposable -> startSpinnerAfter(obs.toCompletable()))
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(stopSpinnerAction);
    }

    @Override
    public MaybeSource<T> apply(Maybe<T> upstream) {
      final Maybe<T> obs = upstream
          .compose(bindUntilEvent(untilEvent))
          .cache();

      return obs
          .doOnSubscribe(disposable -> startSpinnerAfter(obs.ignoreElement()))
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(stopSpinnerAction);
    }

    /**
     * The 13 ms timer races the work. If the work ends first, takeUntil cancels the timer with a
     * CancellationException, which the error consumer drops, so quick work never shows the
     * overlay. Otherwise the tick is delivered on the main thread and the overlay is shown.
     */
    private void startSpinnerAfter(Completable obs) {
      Single.timer(13, TimeUnit.MILLISECONDS)
          .takeUntil(obs)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(startSpinnerAction, defaultErrorConsumer);
    }
  }

  private final Consumer<Long> startSpinnerAction = tick -> disableScreenAndStartSpinner();

  private final Action stopSpinnerAction = this::enableScreenAndStopSpinner;

  /**
   * Drops every error, including the timer's cancellation from takeUntil.
   */
  private final Consumer<Throwable> defaultErrorConsumer = (Throwable error) -> {
    return;
  };

  /**
   * Touches views, so it must run on the main thread; the overlay is added if needed before it is
   * tinted and the spinner made visible.
   */
  protected void disableScreenAndStartSpinner() {
    addViewOverlay();
    viewOverlay.setBackgroundColor(
        ContextCompat.getColor(this, R.color.dark_overlay));
    spinnerIndicator.setVisibility(View.VISIBLE);
  }

  /**
   * Inflating with mainView as parent but without attaching gives the overlay the frame's layout
   * params. A null click listener still marks the view clickable, so the overlay absorbs taps
   * meant for the screen below. The parent check makes repeated calls harmless and avoids adding a
   * view that already has a parent, which would throw.
   */
  private void addViewOverlay() {
    if (viewOverlay == null) {
      viewOverlay = LayoutInflater.from(this).inflate(
          R.layout.layout_dark_overlay, mainView, false);
      spinnerIndicator = viewOverlay.findViewById(R.id.spinner_indicator);
      viewOverlay.setOnClickListener(null);
    }
    if (viewOverlay.getParent() == null) {
      hideKeyboard();
      mainView.addView(viewOverlay);
    }
  }

  /**
   * Only detaches; the inflated overlay is kept for the next show.
   */
  protected void enableScreenAndStopSpinner() {
    mainView.removeView(viewOverlay);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's up arrow acts like back; other items return false without reaching super.
    if (item != null && item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return false;
  }

  protected void setDisplayHomeAsUp() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  public void hideKeyboard() {
    View view = getCurrentFocus();
    // With nothing focused, a fresh View stands in so there is still a view to take a window token
    // from.
    view = view != null ? view : new View(this);
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public Completable onActivityResumed() {
    // lifecycle() replays the latest event, so this completes at once if the activity is already
    // resumed, otherwise at the next RESUME.
    return lifecycle()
        .filter(ActivityEvent.RESUME::equals)
        .firstElement()
        .ignoreElement();
  }

  public TitleAndMessageDialog.Builder createErrorDialogBuilder() {
    return TitleAndMessageDialog.Builder.create(R.string.error_default_title, R.string.error_default);
  }

  public TitleAndMessageDialog.Builder createErrorDialogBuilder(int messageId) {
    // A message without a matching _title resource keeps the default title, since title(0) changes
    // nothing.
    return createErrorDialogBuilder().title(getTitleFromMessage(messageId)).message(messageId);
  }

  public void handleError(Throwable error) {
    handleError(error, createErrorDialogBuilder());
  }

  public void handleError(Throwable error, int messageId) {
    handleError(error, createErrorDialogBuilder(messageId));
  }

  public void handleError(Throwable error, TitleAndMessageDialog.Builder errorBuilder) {
    DebugLog.d("CarmaActivity", "Error: " + error.getMessage());
    ApiErrorInfo.ErrorInfo errorInfo = ApiErrorInfo.getErrorInfo(error);
    handleError(errorInfo, errorBuilder);
  }

  /**
   * The message is set twice: first to the error's own text when non-null, then to the mapped
   * resource when the mapper returns non-zero. So the mapped resource wins whenever there is one,
   * and the error text shows only when the mapping is 0, which also leaves the title unchanged.
   */
  public void handleError(ApiErrorInfo.ErrorInfo errorInfo, TitleAndMessageDialog.Builder errorBuilder) {
    int errorMessageResId = ApiErrorStringMapper.mapMessageResIdFromErrorCode(errorInfo.getErrorCode());

    errorBuilder
        .title(getTitleFromMessage(errorMessageResId))
        .message(errorInfo.getErrorMessage())
        .message(errorMessageResId)
        .buildAndShow(this);
  }

  /**
   * Finds a title by naming rule: a message named package:string/booking_error_bad_data looks up
   * booking_error_bad_data_title. Zero returns early because getResourceName throws for an id of
   * 0.
   */
  protected final int getTitleFromMessage(int messageId) {
    if (messageId == 0) {
      return 0;
    }

    return ResourceUtil.getStringIdentifier(getResources().getResourceName(messageId) + "_title");
  }
}
