/*
 * Animates a small scene above a store image while the page scrolls. The two clouds drift apart,
 * and the sun slides left, sinks toward the ground line and spins. On every call, all positions
 * are rebuilt from the store's current layout and the scroll offset.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.util.ui.UI;

public class PersonalTripsPage extends IntroPage {

    @BindView(R.id.big_cloud)
    ImageView bigCloud;
    @BindView(R.id.little_cloud)
    ImageView littleCloud;
    @BindView(R.id.sun)
    ImageView sun;
    @BindView(R.id.store)
    ImageView store;
    @BindView(R.id.store_container)
    RelativeLayout storeContainer;

    public PersonalTripsPage(Context context) {
        super(context);
    }

    public PersonalTripsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup() {
        ButterKnife.bind(this);
    }

    @Override
    public void onPageScrolled(float positionOffset) {
        // ground is the storeContainer's Y plus the store's Y within it.
        float ground = storeContainer.getY() + store.getY();
        float signedOffset = positionOffset;
        // Only the sun's rotation keeps the sign of the offset, so it spins either way. Every
        // position change uses the offset's magnitude.
        positionOffset = Math.abs(positionOffset);
        float x;

        float offset = UI.DPToPixel(getContext(), 25);

        x = store.getX() + offset;
        // At offset 0 the big cloud starts 25 dp right of the store's left edge. At 0.5 it is
        // halfway to x = 0, and at 1 it reaches x = 0.
        bigCloud.setX(x - x * positionOffset);
        bigCloud.setY(ground - bigCloud.getHeight() * 1.5f);

        x = store.getX() + store.getWidth() - littleCloud.getWidth() - offset;
        // The little cloud starts 25 dp in from the store's right edge and slides right until, at
        // offset 1, it touches the container's right edge.
        littleCloud.setX(x + (storeContainer.getWidth() - x - littleCloud.getWidth()) * positionOffset);
        littleCloud.setY(ground - littleCloud.getHeight());

        // This reads the clouds' new positions, so it must follow their setX calls. The sun starts
        // centered in the gap between the two clouds; as the offset reaches 1 it shifts left by
        // its own width and down by its own height, ending with its top on the ground line.
        x = (bigCloud.getX() + bigCloud.getWidth() + littleCloud.getX()) / 2.0f - sun.getWidth() / 2.0f;
        sun.setX(x - sun.getWidth() * positionOffset);
        sun.setY(ground - sun.getHeight() + sun.getHeight() * positionOffset);
        sun.setRotation(signedOffset * 360);
    }

}
