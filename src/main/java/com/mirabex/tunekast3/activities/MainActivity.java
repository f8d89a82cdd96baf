/*
 * Main screen of the app. After BaseExtendedActivity sets the layout, it attaches the radio player
 * view to the audio UI controller, listens for the radio view's broadcasts, and pushes car mode as
 * a child screen from the options menu. Back closes the top child first; the activity itself goes
 * back only when no child is left. onDestroy unregisters the receiver and detaches the player view
 * before the base class cleans up.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.TunekastReceiver;

/**
 * Main screen: the radio player, with child screens (car mode) pushed over it. It answers the
 * radio view's menu, share and logo broadcasts.
 */
public class MainActivity extends BaseExtendedActivity {

    private ViewGroup playerView;

    private TunekastReceiver playerReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Menu broadcasts carry the chosen item as a string extra: "Open menu" opens the
            // options menu and "Share" shares the station site; other items are ignored.
            if ("com.mirabex.KKHTFM.menuItemClicked".equals(intent.getAction())) {
                String item = intent.getStringExtra("com.mirabex.KKHTFM.menuItemExtras");
                if ("Open menu".equals(item)) {
                    openOptionsMenu();
                } else if ("Share".equals(item)) {
                    shareWebSite();
                }
            } else if ("web1".equals(intent.getStringExtra("action_type"))) {
                MirabexAppUtils.openBrowser(MainActivity.this, intent.getStringExtra("action_url"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Valid only after super.onCreate, which sets the main layout.
        playerView = (ViewGroup) findViewById(R.id.main_player);
        audioUiController.addRadioPlayerView(playerView, (ViewGroup) findViewById(R.id.main_root));

        IntentFilter filter = new IntentFilter("com.mirabex.KKHTFM.menuItemClicked");
        filter.addAction("com.mirabex.KKHTFM.sliderOrCurrentMasterItemClicked");
        playerReceiver.registerReceiver(this, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioUiController.updateViewAfterResume();
    }

    @Override
    protected void onDestroy() {
        playerReceiver.unregisterReceiver(this);
        // Undoes onCreate's addRadioPlayerView with the same view instance.
        audioUiController.removeRadioPlayerView(playerView);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_car_mode, Menu.NONE, R.string.car_mode_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_car_mode) {
            Intent intent = new Intent(this, CarActivity.class);
            // The child receives the display width in pixels under the ScreenWidth extra.
            intent.putExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
            pushActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (onExiting()) {
            super.onBackPressed();
        }
    }

    private void shareWebSite() {
        // Reads the profile TunekastApplication stored at startup and offers its web site URL as
        // plain text through a chooser.
        StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(
                StationProfile.class, false);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, profile.getWebSiteUrl());
        startActivity(Intent.createChooser(share, getString(R.string.share_title)));
    }

    @Override
    protected int getContentViewId() {
        return R.id.main_content;
    }

    @Override
    protected ViewGroup.LayoutParams getContentViewLayoutParams() {
        // Children fill the whole main_content container.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected int getExtendedActivityLayoutId() {
        return R.layout.main;
    }
}
