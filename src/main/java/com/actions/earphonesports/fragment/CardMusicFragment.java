/*
 * Shows the earphone's current song and drives its playback. Button clicks go to the music manager
 * taken from MainActivity, and the manager's entry and state callbacks update the title, the
 * artist and the play button. The manager is fetched and its listeners set in onActivityCreated,
 * after onCreateView has found the views those callbacks write to. onDestroyView removes the
 * listeners and drops the manager, so clicks after that do nothing. The menu opens the EQ and
 * effect dialogs on the activity's Bluz manager.
 */
package com.actions.earphonesports.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.app.SlideFragmentActivity;
import com.actions.earphonesports.widget.DAESettingDialog;
import com.actions.earphonesports.widget.EQDialog;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IMusicManager;

/**
 * The card music page: the earphone's current song with play / pause, previous and next, the
 * volume bar, and a menu that opens the EQ and effect dialogs.
 */
public class CardMusicFragment extends BaseFragment {
    private static final String TAG = CardMusicFragment.class.getSimpleName();
    /**
     * The state value the manager reports while a song plays; any other value counts as not
     * playing for the button.
     */
    private static final int MUSIC_STATE_PLAYING = 1;

    private MainActivity mMainActivity;
    private IMusicManager mMusicManager;
    /**
     * Stays -1 until the first state report, so a click before that report sends play.
     */
    private int mMusicState = -1;

    private TextView mTextViewTitle;
    private TextView mTextViewArtist;
    private ImageButton mPlayButton;

    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before onActivityCreated or after onDestroyView find no manager and are
            // ignored.
            if (mMusicManager == null) {
                return;
            }
            switch (v.getId()) {
            case R.id.music_play:
                // One button toggles: it sends pause when the last reported state is playing and
                // play otherwise.
                if (mMusicState == MUSIC_STATE_PLAYING) {
                    mMusicManager.pause();
                } else {
                    mMusicManager.play();
                }
                break;
            case R.id.music_previous:
                mMusicManager.previous();
                break;
            case R.id.music_next:
                mMusicManager.next();
                break;
            default:
                break;
            }
        }
    };

    private BluzManagerData.OnMusicEntryChangedListener mOnMusicEntryChangedListener = new BluzManagerData.OnMusicEntryChangedListener() {
        @Override
        public void onChanged(BluzManagerData.MusicEntry entry) {
            Log.d(TAG, "onChanged:" + entry.title);
            // Files without tags have no title; their file name is shown instead.
            mTextViewTitle.setText(TextUtils.isEmpty(entry.title) ? entry.name : entry.title);
            // The artist is set as reported, even when it is empty.
            mTextViewArtist.setText(entry.artist);
        }
    };

    private BluzManagerData.OnMusicUIChangedListener mOnMusicUIChangedListener = new BluzManagerData.OnMusicUIChangedListener() {
        @Override
        public void onStateChanged(int state) {
            Log.d(TAG, "onStateChanged:" + state);
            mMusicState = state;
            // The icon shows the action a click will take: pause while playing, play otherwise.
            mPlayButton.setImageResource(state == MUSIC_STATE_PLAYING
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }

        @Override
        public void onLoopChanged(int loopMode) {
            Log.d(TAG, "onLoopChanged:" + loopMode);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The page only works inside MainActivity; any other host fails this cast.
        mMainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Swiping is turned off and the volume bar is shown while this page is open.
        mMainActivity.setSlideDirection(SlideFragmentActivity.SLIDE_DIRECTION_NONE);
        mMainActivity.showVolumeBar(true);
        // Without this call, the activity never calls onCreateOptionsMenu here, and the EQ and
        // effect items do not appear.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_card_music, container, false);
        mTextViewTitle = (TextView) rootView.findViewById(R.id.music_title);
        mTextViewArtist = (TextView) rootView.findViewById(R.id.music_artist);
        mPlayButton = (ImageButton) rootView.findViewById(R.id.music_play);
        mPlayButton.setOnClickListener(mButtonOnClickListener);
        rootView.findViewById(R.id.music_previous).setOnClickListener(mButtonOnClickListener);
        rootView.findViewById(R.id.music_next).setOnClickListener(mButtonOnClickListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mMainActivity.setTitle(R.string.fragment_card_music_title);
        mMainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mMainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
        // The toolbar's back arrow acts like the system back key.
        mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.onBackPressed();
            }
        });

        // The listeners are set at once: the first song arrives before the ready callback.
        mMusicManager = mMainActivity.getIBluzManager().getMusicManager(new BluzManagerData.OnManagerReadyListener() {
            @Override
            public void onReady() {
                Log.d(TAG, "music manager ready");
            }
        });
        mMusicManager.setOnMusicEntryChangedListener(mOnMusicEntryChangedListener);
        mMusicManager.setOnMusicUIChangedListener(mOnMusicUIChangedListener);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // The views are gone; later music reports are not shown.
        if (mMusicManager != null) {
            mMusicManager.setOnMusicEntryChangedListener(null);
            mMusicManager.setOnMusicUIChangedListener(null);
            // Dropping the manager makes the click listener return early until the view is made
            // again.
            mMusicManager = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_card_music, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
        case R.id.action_eq:
            // Both dialogs are given getBluzManager, not the getIBluzManager used for music above.
            new EQDialog(getActivity(), mMainActivity.getBluzManager()).show();
            break;
        case R.id.action_effect:
            new DAESettingDialog(getActivity(), mMainActivity.getBluzManager()).show();
            break;
        default:
            // Items not handled here go on to the default handling, which returns false for them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
