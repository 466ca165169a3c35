/*
 * Lets the user pick a new home or work address with the base search screen, or clear the current
 * one. It expects to be started through createIntent: setUpView reads the AddressType extra
 * without a null check and uses the current-address extra both as the search box default and to
 * hide the clear button when there is none. The clear button finishes with RESULT_OK and no Intent
 * data, which the caller reads as a request to delete that address, while a picked prediction
 * returns address and coordinate extras.
 */
package com.talsanex.unified.ui.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.util.StringUtils;

public class SearchHomeWorkActivity extends SearchAddressBaseActivity {

    @BindView(R.id.home_work_address_clear_button)
    Button clearButton;

    public static Intent createIntent(Context context, AddressType addressType, String currentAddress) {
        Intent intent = new Intent(context, SearchHomeWorkActivity.class);
        intent.putExtra("address_type_key", addressType);
        intent.putExtra("current_address_key", currentAddress);
        return intent;
    }

    @Override
    protected void setUpView() {
        setContentView(R.layout.search_home_work_activity);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        AddressType addressType = (AddressType) intent.getSerializableExtra("address_type_key");
        if (addressType.equals(AddressType.HOME)) {
            clearButton.setText(getString(R.string.home_address_clear));
        } else {
            clearButton.setText(getString(R.string.work_address_clear));
        }
        searchTextDefaultValue = intent.getStringExtra("current_address_key");

        // Only a null extra hides the button here; an empty string leaves it shown.
        if (searchTextDefaultValue == null) {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onChangeText(String query) {
        super.onChangeText(query);
        // Empty text hides the predictions and shows the clear button; typing reverses both.
        listView.setVisibility(StringUtils.isNullOrEmpty(query) ? View.GONE : View.VISIBLE);
        clearButton.setVisibility(!StringUtils.isNullOrEmpty(query) ? View.GONE : View.VISIBLE);
    }

    @OnClick
    public void onClearButtonClick() {
        Analytics.trackEvent(Analytics.Selection.SEARCH_WORK_HOME_SCREEN_CLEAR);
        // RESULT_OK with no data Intent is the combination
        // SearchMapAddressActivity.onActivityResult treats as a delete.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.SEARCH_WORK_HOME;
    }

    /**
     * Travels in the Intent as a Serializable extra, which every enum is.
     */
    enum AddressType {
        HOME,
        WORK
    }
}
