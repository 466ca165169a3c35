/*
 * Slides a pod list up over the map container and back down, with a short scroll bounce after
 * opening. Dragging down at the top of the list closes it. listViewOpen records the requested
 * state, and animating drops show and hide calls until the current animation ends. The open list's
 * resting Y depends on whether the next-booking section is visible and on how many pods are
 * listed.
 */
package com.talsanex.unified.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.home.MapContainerView;
import com.talsanex.unified.util.ui.PodListView;
import com.talsanex.unified.util.ui.UI;

public class PodListViewUtil {
	private final AppCompatActivity activity;
	private final MapContainerView mapContainerView;
	private final PodListView podListView;
	private final int nextBookingHeight;

	/**
	 * Durations are scaled by UI.getAnimationEnabled() and are fixed once, when the class loads.
	 */
	private static final int LIST_SHOW_ANIMATION = 500 * UI.getAnimationEnabled();
	private static final int LIST_BOUNCE_ANIMATION = 200 * UI.getAnimationEnabled();
	/**
	 * Raw screen Y of the previous touch event, used to tell the drag direction between moves.
	 */
	private float listViewLastTouchY = 0;
	private boolean listViewOpen = false;
	private boolean animating = false;

	public PodListViewUtil(MapContainerView mapContainerView, PodListView podListView) {
		this.activity = (AppCompatActivity)mapContainerView.getContext();
		this.mapContainerView = mapContainerView;
		this.podListView = podListView;
		this.nextBookingHeight = activity.getResources().getDimensionPixelSize(R.dimen.next_booking_panel_header);

		podListView.setOnTouchListener(this::onPodListTouch);
	}

	public boolean isListViewOpen() {
		return listViewOpen;
	}

	public void showPodListView(ListAdapter podAdapter) {
		if(animating) {
			return;
		}
		animating = true;
		listViewOpen = true;

		// The header is added only once. Its minimum height leaves one row plus the next-booking
		// header inside the container: a 1600 px container with a 200 px row and a 150 px header
		// gives 1250.
		if(podListView.getHeaderViewsCount() == 0) {
			int headerHeight = mapContainerView.getHeight()
					- activity.getResources().getDimensionPixelSize(R.dimen.ccs_pod_list_view_row)
					- nextBookingHeight;
			RelativeLayout header = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.ccs_pod_list_header, podListView, false);
			header.setMinimumHeight(headerHeight);
			podListView.setHeaderDividersEnabled(false);
			podListView.addHeaderView(header, null, false);
		}

		podListView.setAdapter(podAdapter);
		podListView.setSelection(0);
		// The list starts one screen height down, fully off screen, and slides up to finalY.
		podListView.setY(UI.getScreenHeightPX(activity));
		podListView.setVisibility(View.VISIBLE);

		int finalY = getFinalY(mapContainerView.getNextBookingSection().getVisibility());

		// animating is cleared only when the 100-to-50-to-0 scroll bounce ends or is cancelled,
		// not when the slide finishes.
		UI.animateY(podListView, (int) podListView.getY(), finalY, LIST_SHOW_ANIMATION, () -> {
			activity.supportInvalidateOptionsMenu();
			final ObjectAnimator bounceAnimation = ObjectAnimator.ofInt(podListView, "scrollY", 100, 50, 0).setDuration(LIST_BOUNCE_ANIMATION);
			bounceAnimation.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					bounceAnimation.removeAllListeners();
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					bounceAnimation.removeAllListeners();
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			bounceAnimation.start();
		});
	}

	private int getFinalY(int footerVisibility) {
		// Header rows are excluded, so a list with one header and two pods gives podCount 2.
		int podCount = podListView.getCount() - podListView.getHeaderViewsCount();
		// The list rests at 0 unless the next-booking section is hidden and exactly one pod is
		// listed. In that case it sits nextBookingHeight lower.
		return footerVisibility == View.VISIBLE || podCount != 1 ? 0 : nextBookingHeight;
	}

	/**
	 * Re-aligns an open list after the next-booking section changes visibility. It ignores the
	 * animating flag.
	 */
	public void updatePositionIfNecessary(int footerVisibility) {
		if(!isListViewOpen()) {
			return;
		}
		int desiredY = getFinalY(footerVisibility);
		int actualY = (int) podListView.getY();
		if(desiredY != actualY) {
			UI.animateY(podListView, actualY, desiredY, MapContainerView.BOTTOM_PANEL_ANIMATION_DURATION_MS, null);
		}
	}

	public void hidePodListView() {
		if(animating || !listViewOpen) {
			return;
		}
		// listViewOpen is cleared before the slide starts, so isListViewOpen is already false
		// while the list moves out.
		listViewOpen = false;
		animating = true;
		activity.supportInvalidateOptionsMenu();
		UI.animateY(podListView, (int) podListView.getY(), UI.getScreenHeightPX(activity), LIST_SHOW_ANIMATION, () -> animating = false, new AccelerateInterpolator());
	}

	private boolean onPodListTouch(View view, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listViewLastTouchY = event.getRawY();
				return false;
			case MotionEvent.ACTION_MOVE:
				float y = event.getRawY();
				float distance = y - listViewLastTouchY;
				listViewLastTouchY = y;
				// A positive distance means the finger moved down. Hiding needs the list scrolled
				// fully to its top.
				if(podListView.getFirstVisiblePosition() == 0 && podListView.getChildAt(0).getTop() == 0 && distance > 0) {
					hidePodListView();
					return true;
				}
				return false;
		}
		// Returning false leaves the ListView's own scrolling in charge of every event except the
		// drag that hides the list.
		return false;
	}
}
