/*
 * Shows a map destination search that, while the text is empty, lists home, work and favorite
 * places plus a current-location row, and otherwise shows the inherited place predictions.
 * listViewModel holds one map per row with home at index 0, work at 1 and favorite pods after, an
 * order that item clicks, deletes and saves depend on when they index or replace rows. Choosing a
 * saved row, the current location or a prediction returns the same "address" and "coordinate"
 * extras. Home and work are edited through SearchHomeWorkActivity, whose result becomes an upsert
 * or delete through userService before the matching row is replaced.
 */
package com.talsanex.unified.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.FavoriteLocation;
import com.talsanex.unified.model.LastKnownLocation;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.ui.ListViewAdapter;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchMapAddressActivity extends SearchAddressBaseActivity {
    /**
     * Request codes that tell onActivityResult whether a SearchHomeWorkActivity result belongs to
     * home or work.
     */
    private static final int REQUEST_HOME = 101;
    private static final int REQUEST_WORK = 102;
    /**
     * Labels for unset home and work rows; setupView also compares row text with them to pick the
     * hint color.
     */
    private String defaultHomeAddress;
    private String defaultWorkAddress;
    private AppState appState;
    @BindView(R.id.map_search_favorite_location_listview)
    ListView favoriteLocationsListView;
    @BindView(R.id.map_search_current_address)
    TextView currentAddressTextView;
    @BindView(R.id.map_search_current_location)
    View currentLocationRippleView;
    /**
     * Row data given to the ListViewAdapter in setupListView; it is changed in place, each change
     * followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<Integer, Object>> listViewModel = new ArrayList<>();
    private ListViewAdapter listViewAdapter;
    /**
     * Read once in onCreate; the current-location row returns its coordinates.
     */
    private LastKnownLocation lastKnownLocation;

    /**
     * Puts the text under "query", the key SearchManager.QUERY names, so the base handleIntent
     * runs it as the first search.
     */
    public static Intent createIntent(Context context, String query) {
        Intent intent = new Intent(context, SearchMapAddressActivity.class);
        intent.putExtra("query", query);
        return intent;
    }

    // Row keys: -10003 layout, 0 lat, 1 lon, 2 type, 3 icon resource
    public HashMap<Integer, Object> createFavoriteLocationRow(int icon, String name, double lat, double lon,
                                                              boolean editable, FavoriteLocation.Type type) {
        // Besides the numbered keys, the row text and editable flag sit under the view ids
        // R.id.favorite_location_address and R.id.favorite_location_edit_image_view, which
        // setupView and onListViewItemClick read back. Example: an unset work row holds the
        // layout, 3 as the work icon, the default label, false, 0.0, 0.0 and WORK.
        HashMap<Integer, Object> hashMap = new HashMap<>();
        hashMap.put(-10003, R.layout.search_map_address_row);
        hashMap.put(3, icon);
        hashMap.put(R.id.favorite_location_address, name);
        hashMap.put(R.id.favorite_location_edit_image_view, editable);
        hashMap.put(0, lat);
        hashMap.put(1, lon);
        hashMap.put(2, type);
        return hashMap;
    }

    @Override
    protected void setUpView() {
        setContentView(R.layout.search_map_address_activity);
        // Binds the views here because the base onCreate, and any onChangeText override it
        // triggers, needs them before this class's onCreate continues.
        ButterKnife.bind(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = AppState.getInstance(this);
        // Set after super.onCreate, yet it still applies because the options menu that reads it is
        // built after onCreate returns.
        autoFocus = false;
        defaultHomeAddress = getResources().getString(R.string.map_search_home_address);
        defaultWorkAddress = getResources().getString(R.string.map_search_work_address);
        lastKnownLocation = UserService.getInstance().getLastKnowLocation();
        String currentAddress = lastKnownLocation.getAddress();
        // A null or empty address hides the address line instead of showing blank text.
        if (StringUtils.isNullOrEmpty(currentAddress)) {
            currentAddressTextView.setVisibility(View.GONE);
        } else {
            currentAddressTextView.setText(currentAddress);
        }

        // Builds rows from the user already in appState so the list shows at once, then rebuilds
        // them when getFavoriteLocations emits; the rebuild reads appState again rather than the
        // emitted list, and errors are ignored.
        buildUserFavoriteLocationsModel();
        setupListView();
        userService.getFavoriteLocations()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favoriteLocations -> {
                    // reload the information
                    listViewModel.clear();
                    buildUserFavoriteLocationsModel();
                    listViewAdapter.notifyDataSetChanged();
                }, t -> {
                });
    }

    /**
     * Returns the first favorite of the given type in the user's list, or null when none matches;
     * an unset home or work is represented by that null.
     */
    private FavoriteLocation getLocation(FavoriteLocation.Type type) {
        List<FavoriteLocation> favoriteLocations = appState.getUser().getFavoriteLocations();
        for (FavoriteLocation favoriteLocation : favoriteLocations) {
            if (favoriteLocation.getType() == type) {
                return favoriteLocation;
            }
        }
        return null;
    }

    /**
     * Keeps every favorite whose type is neither HOME nor WORK, in list order;
     * buildUserFavoriteLocationsModel labels them all POD whatever their own type.
     */
    private List<FavoriteLocation> getFavoritePods() {
        List<FavoriteLocation> favoriteLocations = appState.getUser().getFavoriteLocations();
        List<FavoriteLocation> favoritePods = new ArrayList<>();
        for (FavoriteLocation favoriteLocation : favoriteLocations) {
            FavoriteLocation.Type type = favoriteLocation.getType();
            if (type != FavoriteLocation.Type.HOME && type != FavoriteLocation.Type.WORK) {
                favoritePods.add(favoriteLocation);
            }
        }
        return favoritePods;
    }

    /**
     * Appends without clearing, so callers clear listViewModel first. Both branches add a row, so
     * home then work always lead, using the default label, coordinates 0,0 and editable false when
     * unset; pods follow. Example: home set, work unset and three pods give five rows, pods at
     * positions 2 to 4.
     */
    private void buildUserFavoriteLocationsModel() {
        // home row
        FavoriteLocation favoriteLocation = getLocation(FavoriteLocation.Type.HOME);
        if (favoriteLocation != null) {
            listViewModel.add(createFavoriteLocationRow(R.drawable.home_address_icon,
                    favoriteLocation.getAddressDisplay().getAddress(), favoriteLocation.getLat(),
                    favoriteLocation.getLon(), true, FavoriteLocation.Type.HOME));
        } else {
            listViewModel.add(createFavoriteLocationRow(R.drawable.home_address_icon, defaultHomeAddress,
                    0, 0, false, FavoriteLocation.Type.HOME));
        }
        // work row
        favoriteLocation = getLocation(FavoriteLocation.Type.WORK);
        if (favoriteLocation != null) {
            listViewModel.add(createFavoriteLocationRow(R.drawable.work_address_icon,
                    favoriteLocation.getAddressDisplay().getAddress(), favoriteLocation.getLat(),
                    favoriteLocation.getLon(), true, FavoriteLocation.Type.WORK));
        } else {
            listViewModel.add(createFavoriteLocationRow(R.drawable.work_address_icon, defaultWorkAddress,
                    0, 0, false, FavoriteLocation.Type.WORK));
        }

        // favorite destinations
        List<FavoriteLocation> favoritePods = getFavoritePods();
        for (FavoriteLocation pod : favoritePods) {
            listViewModel.add(createFavoriteLocationRow(R.drawable.star_unselected_gray, pod.getCleanName(),
                    pod.getLat(), pod.getLon(), false, FavoriteLocation.Type.POD));
        }
    }

    private void setupListView() {
        listViewAdapter = new ListViewAdapter(this, listViewModel) {
            @Override
            public void setupView(View row, Map<Integer, Object> item) {
                TextView addressTextView = row.findViewById(R.id.favorite_location_address);

                Drawable drawable = ContextCompat.getDrawable(SearchMapAddressActivity.this, (int) item.get(3));
                if (drawable != null) {
                    // The icon is drawn 96 by 96 pixels to the left of the text with 16 pixels of
                    // padding.
                    drawable.setBounds(0, 0, 96, 96);
                }
                addressTextView.setCompoundDrawablePadding(16);
                addressTextView.setCompoundDrawables(drawable, null, null, null);

                String address = (String) item.get(R.id.favorite_location_address);
                addressTextView.setText(address);
                // See if we use the default value
                boolean isDefaultValue = false;
                // Text equal to either default label marks a placeholder row and is shown in the
                // hint grey.
                if (!StringUtils.isNullOrEmpty(address) &&
                        (address.equals(defaultHomeAddress) || address.equals(defaultWorkAddress))) {
                    isDefaultValue = true;
                }
                addressTextView.setTextColor(ContextCompat.getColor(SearchMapAddressActivity.this,
                        isDefaultValue ? R.color.carma_grey_hints : R.color.carma_grey_primary));

                boolean editable = (boolean) item.get(R.id.favorite_location_edit_image_view);
                FavoriteLocation.Type type = (FavoriteLocation.Type) item.get(2);

                View indicationImageView = row.findViewById(R.id.favorite_location_chevron_image_view);
                // The chevron shows only on rows that are neither editable nor pods, that is unset
                // home or work rows, which onListViewItemClick opens for editing.
                indicationImageView.setVisibility(editable || type.equals(FavoriteLocation.Type.POD) ? View.GONE : View.VISIBLE);

                View editImageView = row.findViewById(R.id.favorite_location_edit_image_view);
                // The edit icon shows only on saved home or work rows; it opens
                // SearchHomeWorkActivity for the row's type.
                editImageView.setVisibility(editable && !type.equals(FavoriteLocation.Type.POD) ? View.VISIBLE : View.GONE);
                if (type.equals(FavoriteLocation.Type.HOME) || type.equals(FavoriteLocation.Type.WORK)) {
                    editImageView.setOnClickListener(v -> {
                        if (type.equals(FavoriteLocation.Type.HOME)) {
                            editHomeAddress();
                        } else {
                            editWorkAddress();
                        }
                    });
                }
            }
        };
        favoriteLocationsListView.setAdapter(listViewAdapter);
    }

    @Override
    protected void onChangeText(String query) {
        super.onChangeText(query);
        // queryEmpty is true for an empty query. Then the favorites list and current-location row
        // show and the predictions list hides.
        boolean queryEmpty = StringUtils.isNullOrEmpty(query);
        listView.setVisibility(queryEmpty ? View.GONE : View.VISIBLE);
        favoriteLocationsListView.setVisibility(queryEmpty ? View.VISIBLE : View.GONE);
        currentLocationRippleView.setVisibility(!queryEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Positions follow listViewModel order: 0 is home and 1 is work, each opening the editor when
     * unset or returning the literal name "HOME" or "WORK" with the saved coordinates; a higher
     * position returns that pod's row text and its key 0 and 1 coordinates. Example: with two
     * pods, position 3 returns the second pod.
     */
    @OnItemClick
    public void onListViewItemClick(int position) {
        if (position == 0) {
            FavoriteLocation favoriteLocation = getLocation(FavoriteLocation.Type.HOME);
            if (favoriteLocation == null) {
                editHomeAddress();
            } else {
                setResultAndFinish("HOME", favoriteLocation);
            }
        } else if (position == 1) {
            FavoriteLocation favoriteLocation = getLocation(FavoriteLocation.Type.WORK);
            if (favoriteLocation == null) {
                editWorkAddress();
            } else {
                setResultAndFinish("WORK", favoriteLocation);
            }
        } else {
            HashMap<Integer, Object> item = listViewModel.get(position);
            setResultAndFinish((String) item.get(R.id.favorite_location_address),
                    (double) item.get(0),
                    (double) item.get(1));
        }
    }

    private void setResultAndFinish(String placeName, FavoriteLocation favoriteLocation) {
        setResultAndFinish(placeName, favoriteLocation.getLat(), favoriteLocation.getLon());
    }

    /**
     * Builds the same extras as the base prediction path, "address" plus "coordinate" as a LatLng,
     * so the caller handles every source alike.
     */
    private void setResultAndFinish(String placeName, double lat, double lon) {
        Intent intent = new Intent();
        intent.putExtra("address", placeName);
        intent.putExtra("coordinate", new LatLng(lat, lon));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.SEARCH_MAP;
    }

    /**
     * Returns the localized current-location label with the coordinates read from
     * lastKnownLocation in onCreate.
     */
    @OnClick
    public void onCurrentLocationClick(View view) {
        Analytics.trackEvent(Analytics.Selection.SEARCH_MAP_NEARBY_CLICKED);
        setResultAndFinish(getString(R.string.map_search_current_location),
                lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
    }

    /**
     * Passes the saved home address, or null when unset, which makes SearchHomeWorkActivity hide
     * its clear button; the answer arrives in onActivityResult under REQUEST_HOME.
     */
    public void editHomeAddress() {
        Analytics.trackEvent(Analytics.Selection.SEARCH_MAP_HOME_ADDRESS_CLICKED);
        FavoriteLocation location = getLocation(FavoriteLocation.Type.HOME);
        String currentAddress = location != null ? location.getAddressDisplay().getAddress() : null;
        startActivityForResult(SearchHomeWorkActivity.createIntent(this,
                SearchHomeWorkActivity.AddressType.HOME, currentAddress), REQUEST_HOME);
    }

    /**
     * Work counterpart of editHomeAddress, answered under REQUEST_WORK.
     */
    public void editWorkAddress() {
        Analytics.trackEvent(Analytics.Selection.SEARCH_MAP_WORK_ADDRESS_CLICKED);
        FavoriteLocation location = getLocation(FavoriteLocation.Type.WORK);
        String currentAddress = location != null ? location.getAddressDisplay().getAddress() : null;
        startActivityForResult(SearchHomeWorkActivity.createIntent(this,
                SearchHomeWorkActivity.AddressType.WORK, currentAddress), REQUEST_WORK);
    }

    /**
     * Only RESULT_OK is acted on. No data Intent means the clear button in SearchHomeWorkActivity
     * was pressed, so the favorite of the type matching requestCode is deleted; data with a
     * coordinate saves the picked place for that type. Other request codes pass straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data == null) {
                // check for the request code to delete the home/work location
                if (requestCode == REQUEST_HOME) {
                    deleteFavoriteLocation(FavoriteLocation.Type.HOME);
                } else if (requestCode == REQUEST_WORK) {
                    deleteFavoriteLocation(FavoriteLocation.Type.WORK);
                }
            } else {
                // there was selection
                String placeName = data.getStringExtra("address");
                LatLng coordinate = data.getParcelableExtra("coordinate");
                // A result without a coordinate is dropped, whether or not it has a name.
                if (coordinate == null) {
                    return;
                }
                if (requestCode == REQUEST_HOME) {
                    saveFavoriteLocation(placeName, coordinate, FavoriteLocation.Type.HOME);
                } else if (requestCode == REQUEST_WORK) {
                    saveFavoriteLocation(placeName, coordinate, FavoriteLocation.Type.WORK);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the type has no saved favorite. On success the row at index 0 or 1 is
     * swapped for the placeholder row, relying on the fixed home and work positions; a failure
     * goes to handleError.
     */
    private void deleteFavoriteLocation(FavoriteLocation.Type type) {
        FavoriteLocation location = getLocation(type);
        if (location == null) {
            return;
        }
        userService.deleteFavoriteLocation(location)
                .compose(bindToLifecycleWithSpinner())
                .subscribe(() -> {
                    if (type.equals(FavoriteLocation.Type.HOME)) {
                        listViewModel.remove(0);
                        listViewModel.add(0, createFavoriteLocationRow(R.drawable.home_address_icon, defaultHomeAddress, 0, 0, false, FavoriteLocation.Type.HOME));
                    } else if (type.equals(FavoriteLocation.Type.WORK)) {
                        listViewModel.remove(1);
                        listViewModel.add(1, createFavoriteLocationRow(R.drawable.work_address_icon, defaultWorkAddress, 0, 0, false, FavoriteLocation.Type.WORK));
                    }
                    listViewAdapter.notifyDataSetChanged();
                }, throwable -> handleError(throwable, R.string.ccs_favorite_pod_error_default));
    }

    private void saveFavoriteLocation(String placeName, LatLng position, FavoriteLocation.Type type) {
        // Any type other than HOME is labelled "WORK"; the callers here pass only HOME or WORK.
        String typeString = type == FavoriteLocation.Type.HOME ? "HOME" : "WORK";
        FavoriteLocation newFavoriteLocation = new FavoriteLocation(position.latitude, position.longitude,
                type, typeString, placeName);

        // Copies the id of an existing favorite of this type onto the new one so the upsert
        // carries that record's id; with none, the id is left unset.
        FavoriteLocation location = getLocation(type);
        if (location != null) {
            newFavoriteLocation.setId(location.getId());
        }

        userService.upsertFavoriteLocation(newFavoriteLocation)
                .compose(bindToLifecycleWithSpinner())
                .subscribe(() -> {
                    // On success the home row, or for any other type the work row at index 1, is
                    // replaced with an editable row holding the new name and coordinates.
                    if (type.equals(FavoriteLocation.Type.HOME)) {
                        listViewModel.remove(0);
                        listViewModel.add(0, createFavoriteLocationRow(R.drawable.home_address_icon, placeName, position.latitude, position.longitude, true, FavoriteLocation.Type.HOME));
                    } else {
                        listViewModel.remove(1);
                        listViewModel.add(1, createFavoriteLocationRow(R.drawable.work_address_icon, placeName, position.latitude, position.longitude, true, FavoriteLocation.Type.WORK));
                    }
                    listViewAdapter.notifyDataSetChanged();
                }, throwable -> handleError(throwable, R.string.ccs_favorite_pod_error_default));
    }
}
