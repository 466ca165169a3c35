/*
 * Provides the common base for the home screen's map modes. It holds the activity, the container
 * and the GoogleMap, declares the hooks each map implements, and loads corridor data when the map
 * becomes active. onActiveMap uses UserService's cached corridors when they are updated, and
 * otherwise fetches them with a spinner; either way the list goes to updateCorridors. On a failed
 * fetch a dialog offers a retry or a wait for the network, and in the second case networkAvailable
 * unregisters the listener and calls onActiveMap again.
 */
package com.talsanex.unified.ui.home.map;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.home.MapContainerView;
import com.talsanex.unified.ui.home.PodListAdapter;
import com.talsanex.unified.util.networkstate.NetworkStateManager;
import com.talsanex.unified.util.networkstate.NetworkStateReceiver;
import com.talsanex.unified.util.ui.OkCancelDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public abstract class BaseMap implements NetworkStateReceiver.NetworkStateReceiverListener {
  protected HomeActivity homeActivity;
  protected GoogleMap map;
  /**
   * True from subscription until the fetch ends in any way, and it blocks a second fetch from
   * starting meanwhile.
   */
  private boolean initialisingData = false;
  MapContainerView mapContainerView;
  final NetworkStateManager networkStateManager;
  OkCancelDialog errorDialog;

  public HomeActivity getHomeActivity() {
    return homeActivity;
  }

  BaseMap(HomeActivity homeActivity, MapContainerView mapContainerView, GoogleMap map) {
    this.homeActivity = homeActivity;
    this.mapContainerView = mapContainerView;
    this.map = map;
    this.networkStateManager = new NetworkStateManager(homeActivity);
  }

  public abstract void setupMap();

  public abstract void onDisableMap();

  public abstract PodListAdapter<?> getPodListAdapter();

  /**
   * The same function is passed to both the cache lookup and the fetch in onActiveMap.
   */
  protected abstract UserService.Function<Corridor.ListDto, List<Corridor>> getMapFunction();


  public abstract View getInfoWindow(Marker marker);

  public abstract void onInfoWindowClick(Marker marker);

  public abstract void onLocationUpdated(LatLng latLng, long locationTime, float gpsAccuracy, boolean isUserAction);

  /**
   * Hook for allowing maps to do specific work on activity result.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void onMapClick(LatLng latLng) {}

  public void onPause(){}

  public boolean onMarkerClick(Marker marker) {
    return false;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }

  public void onActiveMap() {
    // The menu is invalidated before the early return, so it refreshes even while a fetch is still
    // running.
    this.homeActivity.supportInvalidateOptionsMenu();

    if (initialisingData) {
      return;
    }

    long now = System.currentTimeMillis();
    UserService userService = UserService.getInstance();
    //check if we have cached results
    final List<Corridor> corridors = userService.getCachedCorridorListIfUpdated(now, getMapFunction());
    // A null result means there is no updated cached list, so a network fetch follows.
    if (corridors != null) {
      updateCorridors(corridors);
    } else {
      userService.getCorridors(now, getMapFunction())
          // user needs to wait for this to populate before we enable all the other UI elements
          .compose(homeActivity.bindToLifecycleWithSpinner())
          .doOnSubscribe(disposable -> {
            initialisingData = true;
          })
          .doFinally(() -> {
            // doFinally also runs on error or lifecycle disposal, so a cancelled fetch does not
            // leave the flag stuck at true.
            initialisingData = false;
          })
          .subscribe(corridorList -> updateCorridors(corridorList), throwable -> {
            // A destroyed activity gets no dialog, and no retry path is set up.
            if (homeActivity.isDestroyed()) {
              return;
            }
            // Any open dialog is dismissed first, so repeated failures leave only one dialog
            // showing.
            if (errorDialog != null && errorDialog.isOpened()) {
              errorDialog.dismiss();
            }
            errorDialog = new OkCancelDialog(getHomeActivity(),
                homeActivity.getString(R.string.error_default_title),
                homeActivity.getString(R.string.corridor_error_downloading),
                homeActivity.getString(R.string.try_again),
                homeActivity.getString(R.string.ok),
                (dialog, which) -> {
                  errorDialog.dismiss();
                  errorDialog = null;
                  // The retry re-enters onActiveMap, which checks the cache again before fetching.
                  onActiveMap();
                },
                (dialog, which) -> {
                  errorDialog = null;
                  // This choice waits for connectivity, and networkAvailable will then retry
                  // automatically.
                  listenToNetworkChangeEvent();
                });
            errorDialog.show();
          });
    }
  }

  public boolean isActive() {
    // Active means the container's current map is this exact instance.
    return mapContainerView.getCurrentMap() == this;
  }

  void listenToNetworkChangeEvent() {
    this.networkStateManager.registerNetworkChangeEvents(this);
  }

  @Override
  public void networkUnavailable() {
    // do nothing
  }

  @Override
  public void networkAvailable() {
    // Unregistering first means one availability event causes only one retry.
    this.networkStateManager.unregisterNetworkChangeEvents(this);
    // Retry loading the corridors now that the network is back
    onActiveMap();
  }

  protected abstract void updateCorridors(List<Corridor> corridors);

  void moveTo(Intent data) {
    LatLng coordinate = data.getParcelableExtra("coordinate");
    map.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
  }

  void moveCameraAndSelectMarker(final Marker marker) {
    // Zoom 15 is used whatever the current zoom level is.
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f), new GoogleMap.CancelableCallback() {
      @Override
      public void onFinish() {
        // select the marker once the camera has moved to it
        onMarkerClick(marker);
        if (!marker.isInfoWindowShown()) {
          marker.showInfoWindow();
        }
      }

      @Override
      public void onCancel() {
        // Cancelling does the same as finishing, so the marker is still selected and its info
        // window shown when the animation is interrupted.
        onMarkerClick(marker);
        if (!marker.isInfoWindowShown()) {
          marker.showInfoWindow();
        }
      }
    });
  }
}
