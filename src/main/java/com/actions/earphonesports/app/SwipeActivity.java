/*
 * Hosts one fragment at a time inside a screen that can be dismissed by swiping from the left
 * edge, with a toolbar whose own title view mirrors the activity title. onCreate sets up the
 * toolbar, enables left-edge swipe-back, shows the history fragment and registers a receiver that
 * closes the activity on MainActivity's device-disconnect broadcast. onDestroy unregisters that
 * receiver, keeping the two calls paired. Fragments are swapped through replaceFragment, which
 * reuses an instance already found by tag. showShare opens the one-key share dialog for an image
 * file.
 */
package com.actions.earphonesports.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actions.earphonesports.R;
import com.actions.earphonesports.fragment.FragmentFactory;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SwipeActivity extends SwipeBackActivity {

    private final static String TAG = SwipeActivity.class.getSimpleName();

    private SwipeBackLayout mSwipeBackLayout;
    private Toolbar mToolbar;
    private TextView titleView;

    /**
     * The filter registered in onCreate holds only the disconnect action, so that is the only
     * broadcast this receiver is given.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive action:" + intent.getAction());
            //处理设备断开广播
            if (intent.getAction().equals(MainActivity.ACTION_DEVICE_DISCONNECT)) {
                // This goes through the overridden finish, so a disconnect also leaves with the
                // left-slide animation.
                SwipeActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_swipeback);

        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Makes this toolbar the action bar, which the getSupportActionBar calls below rely on.
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            titleView = (TextView) mToolbar.findViewById(R.id.toolbar_title);
            // The built-in title is hidden because the text is shown in the toolbar's own
            // TextView, which onTitleChanged fills.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mSwipeBackLayout = getSwipeBackLayout();
        // Swipe-back starts only from the left edge; the listener below leaves every callback
        // empty.
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        mSwipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {

            }

            @Override
            public void onEdgeTouch(int edgeFlag) {

            }

            @Override
            public void onScrollOverThreshold() {

            }
        });


        // The first fragment is added without a back-stack entry, so Back from it closes the
        // activity rather than leaving an empty container.
        initFragmentShow();

        registerDeviceConnectReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterDeviceConnectReceiver();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing transition uses the left-slide animations instead
        // of the default ones.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public Toolbar getToolBar() {
        return mToolbar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forces one onTitleChanged call with the current title and color, so titleView shows the
        // title even if it never changes after creation.
        this.onTitleChanged(getTitle(), getTitleColor());
    }

    @Override
    protected void onTitleChanged(CharSequence text, int color) {
        super.onTitleChanged(text, color);
        titleView.setText(text);
    }

    private void initFragmentShow() {
        replaceFragment(FragmentFactory.FRAGMENT_HISTORY, false);
    }

    /**
     * Looks up the fragment by tag first and creates one through FragmentFactory only when none is
     * found. The tag is stored on the replacement so later lookups find it. With addToBackStack
     * true, Back undoes this replacement.
     */
    public void replaceFragment(String fragmentTag, boolean addToBackStack) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fragment == null) {
            fragment = FragmentFactory.createFragment(fragmentTag);
        }
        transaction.replace(R.id.swipe_fragment, fragment, fragmentTag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit is not immediate; the replacement runs on a later pass of the main thread.
        transaction.commit();
    }

    /**
     * The share SDK is initialised on every call before the dialog is built. The image path is
     * passed on unchanged, while the title and text come from string resources.
     */
    public void showShare(String imagePath) {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(getString(R.string.text_default_share_title));
        // text是分享文本
        oks.setText(getString(R.string.text_default_share_text));

        oks.setImagePath(imagePath);

        // 启动分享GUI
        oks.show(this);
    }

    //register device connect receiver
    private void registerDeviceConnectReceiver() {
        IntentFilter intentFilter = new IntentFilter(MainActivity.ACTION_DEVICE_DISCONNECT);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    //unregister device connect receiver
    private void unregisterDeviceConnectReceiver() {
        unregisterReceiver(mBroadcastReceiver);
    }
}
