/*
 * Runs an address search: each text change from the SearchView in the options menu goes to
 * onChangeText, which asks GooglePlaces for autocomplete predictions and shows them in listView
 * through an ArrayAdapter. Tapping a prediction resolves its place and finishes with RESULT_OK and
 * "address" and "coordinate" extras. Subclasses supply the layout in setUpView and must bind
 * listView there, because onCreate calls setUpView before initializeActivity attaches the adapter.
 * The predictions list is shared by the adapter and the click handler, and latestSearch lets
 * answers for outdated text be dropped.
 */
package com.talsanex.unified.ui.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;

import com.talsanex.unified.R;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.googlemaps.GooglePlaces;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.util.StringUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchAddressBaseActivity extends CarmaActivity {

    final UserService userService = UserService.getInstance();
    @BindView(R.id.listview)
    ListView listView;
    /**
     * Read only in onCreateOptionsMenu; a subclass clears it in its own onCreate to keep the
     * search field from taking focus.
     */
    protected boolean autoFocus = true;
    private GooglePlaces googlePlaces;
    private ArrayAdapter<PredictionWrapper> adapter;
    /**
     * Holds the text most recently passed to onChangeText; results for any other text are
     * discarded when they arrive.
     */
    private SynchronizedString latestSearch = new SynchronizedString();
    /**
     * Backing list of the adapter, cleared and refilled in place; the item click listener indexes
     * this same list by position.
     */
    private List<PredictionWrapper> predictions = new ArrayList<>();

    /**
     * When a subclass sets it during setUpView, onCreateOptionsMenu puts it into the search box
     * after any intent query, so it wins when both exist.
     */
    protected String searchTextDefaultValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayHomeAsUp();
        setUpView();


        // enableAutoManage ties the client's connection to this activity's lifecycle; the
        // connection-failure callback does nothing.
        GoogleApiClient googleApiClient = new GoogleApiClient
                .Builder(this)
                .enableAutoManage(this, 0, result -> {
                })
                .addApi(Places.GEO_DATA_API)
                .build();
        googlePlaces = new GooglePlaces(googleApiClient);
        // Must follow setUpView: it needs listView bound, and handleIntent inside it may already
        // call subclass onChangeText overrides that use their own bound views.
        initializeActivity();

    }

    protected abstract void setUpView();

    private void initializeActivity() {
        adapter = new ArrayAdapter<>(this, R.layout.search_list, predictions);
        listView.setAdapter(adapter);
        // Set the on click listener
        listView.setOnItemClickListener((adapterView, view, position, id) -> returnPlaceForPrediction(predictions.get(position)));
        // Handle intent serach param
        handleIntent(getIntent());

        // request the search UI
        onSearchRequested();
    }

    /**
     * Looks up the full place for the prediction's place id and, on success, returns its address
     * and LatLng and finishes; if the lookup fails the screen stays open.
     */
    private void returnPlaceForPrediction(PredictionWrapper predictionWrapper) {
        AutocompletePrediction prediction = predictionWrapper.prediction;
        googlePlaces.getPlaceById(prediction.getPlaceId())
                .map(place -> {
                    Intent intent = new Intent();
                    intent.putExtra("address", place.getAddress());
                    intent.putExtra("coordinate", place.getLatLng());
                    return intent;
                })
                .compose(bindToLifecycleWithSpinner())
                .subscribe(result -> {
                    setResult(RESULT_OK, result);
                    finish();
                }, throwable -> {
                    // ignore the error
                });
    }

    /**
     * Runs a first search when the launching intent carries a non-empty SearchManager.QUERY extra;
     * otherwise the list is left untouched.
     */
    private void handleIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);

        if (StringUtils.isNullOrEmpty(query)) {
            return;
        }

        onChangeText(query);
    }


    /**
     * Called for every text change; subclass overrides call super first. Null or empty text clears
     * the predictions at once without a request. Otherwise results replace the list only if query
     * still equals latestSearch: typing "ma" then "mai" sets latestSearch to "mai", so a late
     * answer for "ma" is ignored.
     */
    protected void onChangeText(String query) {
        // set the latest search text
        latestSearch.setValue(query);

        if (StringUtils.isNullOrEmpty(query)) {
            predictions.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        googlePlaces.search(query)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(autocompletePredictions -> {
                    // Don't set the data if the query changed
                    if (!query.equals(latestSearch.getValue())) {
                        return;
                    }
                    predictions.clear();
                    for (AutocompletePrediction prediction : autocompletePredictions) {
                        predictions.add(new PredictionWrapper(prediction));
                    }
                    adapter.notifyDataSetChanged();
                }, t -> handleError(t, R.string.commute_error_default));
    }


    /**
     * A thread-safe string used to keep the latest search text.
     */
    private static final class SynchronizedString {
        private String value;

        public synchronized String getValue() {
            return value;
        }

        public synchronized void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Exists only to give a prediction a toString for the ArrayAdapter; the click handler unwraps
     * it to reach the place id.
     */
    private static class PredictionWrapper {
        private final AutocompletePrediction prediction;

        PredictionWrapper(AutocompletePrediction prediction) {
            this.prediction = prediction;
        }

        @Override
        public String toString() {
            // Passing null as the CharacterStyle yields the primary text with no highlighting of
            // matched characters.
            return prediction.getPrimaryText(null).toString();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searchable_address, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (null != searchView) {
            String searchValue = getIntent().getStringExtra(SearchManager.QUERY);

            if (!StringUtils.isNullOrEmpty(searchValue)) {
                // Both setQuery calls come before the text listener is attached below, so they
                // fill the box without calling onChangeText; handleIntent already searched this
                // query.
                searchView.setQuery(searchValue, false);
            }

            // style the search plate
            View searchPlate = searchView.findViewById(R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackgroundResource(R.drawable.searchable_editbox_background);
                // change the text color
                EditText editText = searchPlate.findViewById(R.id.search_src_text);
                if (editText != null) {
                    editText.setTextColor(Color.WHITE);
                    editText.setHintTextColor(Color.WHITE);
                    // Selects the text present now, the intent query set above, so typing replaces
                    // it.
                    editText.setSelection(0, editText.getText().length());
                }
                // Tint the default close button
                ImageView closeButton = searchPlate.findViewById(R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(Color.WHITE);
                }
            }

            // Set search configuration
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint(getString(R.string.search_plate_hint));
            if (!StringUtils.isNullOrEmpty(searchTextDefaultValue)) {
                searchView.setQuery(searchTextDefaultValue, false);
            }
            searchView.setIconifiedByDefault(false);
            // Opens and focuses the field only when autoFocus is still true at the time the menu
            // is built.
            if (autoFocus) {
                searchView.setIconified(false);
                searchView.requestFocus();
                searchView.requestFocusFromTouch();
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false lets the SearchView perform its own submit, which uses the
                    // searchable configuration set above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    onChangeText(newText);
                    return true;
                }
            });

            // Hide the glass search icon
            ImageView searchViewIcon = searchView.findViewById(R.id.search_mag_icon);
            if (null != searchViewIcon) {
                searchViewIcon.setVisibility(View.GONE);
                searchViewIcon.setImageDrawable(null);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

}
