/*
 * Feeds pods to a ListView. It keeps its own copy of the pods and fills each row with the pod's
 * name, its distance from the user's last known location, its image and a tagged book button. Rows
 * are sized so that the last one can leave room for the booking panel header. Subclasses supply
 * the default image and a view holder whose book-button handler receives the tagged pod.
 * orderListBasedOnLocation sorts a snapshot off the main thread and returns it through updatePods,
 * which replaces the contents and notifies the list.
 */
package com.talsanex.unified.ui.home;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsanex.unified.R;
import com.talsanex.unified.model.LastKnownLocation;
import com.talsanex.unified.model.UnifiedPod;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.location.LocationUtils;
import com.talsanex.unified.util.ui.CloudinaryImage;
import com.talsanex.unified.util.ui.ImageDownloaderBuilder;
import com.talsanex.unified.util.ui.ImageLoadingResult;
import com.talsanex.unified.util.ui.UI;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  An abstract adapter for displaying pods in a List view
 */

public abstract class PodListAdapter<E extends UnifiedPod> extends BaseAdapter {

  private final HomeActivity activity;
  private final MapContainerView mapContainerView;
  private final List<E> pods;
  /**
   * -1 means the base height has not been read yet. It is taken once from the first bound row,
   * because later rows get their height raised by the padding, and re-reading a recycled row would
   * add the padding again.
   */
  private int rowHeight = -1; // set at runtime
  private final int pictureHeight;
  private final int pictureWidth;


  protected PodListAdapter(HomeActivity activity, MapContainerView mapContainerView) {
    this.activity = activity;
    this.mapContainerView = mapContainerView;
    pods = new ArrayList<>();
    // Images are requested at half the screen width and at the row dimension's height, and these
    // sizes go into the resize call in setPodImage.
    pictureWidth = UI.getScreenWidthPX(activity) / 2;
    pictureHeight = activity.getResources().getDimensionPixelSize(R.dimen.ccs_pod_list_view_row);
  }

  public void updatePods(List<E> pods) {
    this.pods.clear();
    this.pods.addAll(pods);
    notifyDataSetChanged();
  }

  /**
   * Sorts a copy of the pods nearest-first by distance from latLng on a computation thread, then
   * shows it on the main thread, unless updatePods has changed the pods meanwhile.
   */
  void orderListBasedOnLocation(LatLng latLng) {
    // Sorting a copy leaves the list the adapter is showing untouched while the computation thread
    // works on it.
    final List<E> sorted = new ArrayList<>(pods);
    Completable
        .fromAction(() -> {
          // The distance difference is truncated to int, so pods whose distances differ by less
          // than 1 compare equal. For example 350.9 and 350.2 give (int)0.7 = 0, and the stable
          // sort keeps their earlier order.
          Collections.sort(sorted, (lhs, rhs) ->
              (int) (LocationUtils.distFrom(
                  (float) latLng.latitude, (float) latLng.longitude, (float) lhs.getLatitude(), (float) lhs.getLongitude()) -
                  LocationUtils.distFrom(
                      (float) latLng.latitude, (float) latLng.longitude, (float) rhs.getLatitude(), (float) rhs.getLongitude()))
          );
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          // The result is applied only if the current list still has the same size and contains
          // every current pod, so a sort started before an updatePods call cannot overwrite newer
          // data.
          if (sorted.size() == pods.size() && sorted.containsAll(pods)) {
            updatePods(sorted);
          }
        });
  }

  @Override public int getCount() {
    return pods.size();
  }

  @Override public Object getItem(int position) {
    return pods.get(position);
  }

  protected E getPodItem(int position){
    return pods.get(position);
  }

  @Override public long getItemId(int position) {
    // The id is just the position, so it changes whenever the list is reordered.
    return position;
  }

  protected void bindUnifiedPod(int position,
                                UnifiedPod pod,
                                PodListViewHolder podViewHolder) {

    podViewHolder.podNameTextView.setText(pod.getDisplayName());
    String distance = generateDistanceText(activity, pod);
    podViewHolder.podDistanceTextView.setText(distance);
    podViewHolder.podDistanceTextView.setVisibility(View.VISIBLE);
    ImageView podImageView = podViewHolder.podImageView;
    setPodImage(pod.getImageUrl(), podImageView);
    // The tag is what the holder's click listener reads, so a recycled row always books the pod it
    // was last bound to.
    podViewHolder.bookButton.setTag(pod);

    if (rowHeight == -1) {
      rowHeight = podViewHolder.podView.getLayoutParams().height;
    }

    ViewGroup.LayoutParams layoutParams = podViewHolder.podView.getLayoutParams();
    int count = getCount();
    // For example, with count 5 only position 4 is padded, and only while the booking section is
    // visible. With count 1 the single row is always padded.
    if (count == 1 || (position == (count - 1) && mapContainerView.getNextBookingSection().getVisibility() == View.VISIBLE)) {
      // The only row, or the last row while the booking panel is shown, gets extra bottom space for the panel header
      int padding = activity.getResources().getDimensionPixelSize(R.dimen.next_booking_panel_header);
      podViewHolder.podView.setPadding(0, 0, 0, padding);
      layoutParams.height = rowHeight + padding;
    } else {
      // Recycled rows may still carry the extra padding and height from an earlier last-row bind,
      // so both are reset here.
      podViewHolder.podView.setPadding(0, 0, 0, 0);
      layoutParams.height = rowHeight;
    }
  }

  private void setPodImage(String imageUrl, ImageView podImageView) {
  // A null or empty URL skips the download and shows the subclass's default image.
  if(StringUtils.isNullOrEmpty(imageUrl)){
    podImageView.setImageResource(getDefaultImage());
  }
  else {
      String url = CloudinaryImage.create(imageUrl)
              .resize(pictureWidth, pictureHeight)
              .toUrl();
    // If the download fails, onError puts the default image back.
    ImageDownloaderBuilder.create().load(activity,url, podImageView, getDefaultImage(), new ImageLoadingResult() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onError(Exception e) {
        podImageView.setImageResource(getDefaultImage());
      }
    });
  }
  }


  /**
   * Gets the distance between the pod and UserService's last known location and converts it to
   * miles. Only exactly 1.0 uses the singular string; any other value, such as 0.5 or 1.2, is
   * formatted into the plural string.
   */
  private String generateDistanceText(Context context, UnifiedPod pod) {
    LastKnownLocation knownLocation = UserService.getInstance().getLastKnowLocation();
    float distanceMeters = LocationUtils.distFrom((float) pod.getLatitude(),
        (float) pod.getLongitude(),
        (float) knownLocation.getLatitude(),
        (float) knownLocation.getLongitude());
    float distanceMiles = LocationUtils.metersToMile(distanceMeters);
    String distance;
    if (distanceMiles == 1f) {
      distance = context.getString(R.string.ccs_pod_list_distance,
          context.getString(R.string.ccs_pod_list_distance_singular));
    } else {
      distance = context.getString(R.string.ccs_pod_list_distance,
          context.getString(R.string.ccs_pod_list_distance_plural, distanceMiles));
    }
    return distance;
  }

  protected abstract int getDefaultImage();


  public abstract static class PodListViewHolder<E> {

    final android.view.View podView;
    final ImageView podImageView;
    final TextView podNameTextView;
    final TextView podDistanceTextView;
    public final Button bookButton;

    protected PodListViewHolder(android.view.View podView) {
      this.podView = podView;
      podImageView = podView.findViewById(R.id.pod_row_imageview);
      podNameTextView = podView.findViewById(R.id.pod_row_name);
      podDistanceTextView = podView.findViewById(R.id.pod_row_distance);
      bookButton = podView.findViewById(R.id.pod_row_book_now);
      // The tag is read at click time, so the handler gets the pod from the latest bind. A row
      // that has never been bound has no tag and ignores the click.
      bookButton.setOnClickListener(view -> {
            Object tag = bookButton.getTag();
            if (tag != null) {
              //noinspection unchecked
              onBookButtonClicked((E) tag, (Activity) this.podView.getContext());
            }
          }
      );
    }

    protected abstract void onBookButtonClicked(E pod, Activity activity);
  }
}
