/*
 * Runs the live workout screen on the activity's shared SportsData. The start toggle begins or
 * ends a session, and while a session runs a Timer posts a redraw message to mHandler every 500
 * ms. A sports-status listener lets a session already running on the device be resumed. On stop,
 * the session is copied into a HistorySportsData, and an AsyncTask uploads it when the network is
 * up and stores it through SportsDataDao. isRunning, mTimeCountTask and hasInitSportsState link
 * the callbacks. onDestroy cancels the Timer, so each instance needs the fresh Timer made in
 * onCreate.
 */
package com.actions.earphonesports.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.app.SlideFragmentActivity;
import com.actions.earphonesports.data.SportsData;
import com.actions.earphonesports.data.history.HistorySportsData;
import com.actions.earphonesports.data.history.SaveDataRequest;
import com.actions.earphonesports.data.history.SaveDataReturnFromServer;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.actions.earphonesports.utils.SportsShare;
import com.actions.earphonesports.utils.Utils;
import com.actions.earphonesports.widget.history.HistorySportsDataServer;
import com.actions.ibluz.manager.BluzManagerData;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SportsFragment extends BaseFragment {
	private MainActivity mMainActivity;
	private static final String TAG = SportsFragment.class.getSimpleName();
	private SportsData mSportsData;
	private boolean isRunning;
	private Timer mTimer;
	private TimerTask mTimeCountTask;
	private boolean hasInitSportsState = false;

	private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_start_record:

				// When isRunning is true a press stops and saves; when false it starts. The
				// toggle's checked state is then set from isRunning, so the view follows the field
				// rather than its own click.
				if (isRunning) {
					isRunning = false;
					stopRecordStep();
					saveSportsData(mSportsData);
				} else {
					isRunning = true;
					startRecordStep();
				}
				updateButtonStatus(isRunning);
				break;
			case R.id.cardMusicButton:
				// When the mode is not 1, a press only asks the activity to switch mode. The card
				// music fragment opens only on a press made once the mode is already 1.
				if (mMainActivity.getCurrentMode() != 1) {
					mMainActivity.setMode(1);
				} else {
					mMainActivity.replaceFragment(FragmentFactory.FRAGMENT_CARDMUSIC, true);
				}
				break;
			default:
				break;
			}

		}
	};
	private ToggleButton mButtonStartRecord;
	private ImageButton mCardMusicButton;
	private TextView mTextViewStep;
	private TextView mTextViewHeatComsume;
	private TextView mTextViewTotalTime;
	private TextView mTextViewDistance;
	private TextView mTextViewSpeed;
	private TextView mTextViewHeartRate;

	private SportsDataDao mSportsDataDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) getActivity();
		// The data object comes from the activity, so a session outlives this fragment being
		// recreated. startRecordStep resets it and saveSportsData copies it.
		mSportsData = mMainActivity.getSportsData();
		mSportsDataDao = new SportsDataDao(mMainActivity);
		mHistorySportsDataServer = HistorySportsDataServer.getInstance();
		mTimer = new Timer();
		// Reset for each instance so that a new fragment asks the device again for its state.
		hasInitSportsState = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + savedInstanceState);
		mMainActivity.setSlideDirection(SlideFragmentActivity.SLIDE_DIRECTION_RIGHT);
		mMainActivity.setSlideToFragmentTag(FragmentFactory.FRAGMENT_HISTORY);
		mMainActivity.showVolumeBar(true);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_sports_layout, container, false);

		initView(rootView);
		// A nonzero beginTime means the shared data already holds a session, so its figures are
		// drawn at once instead of waiting for the first timer tick.
		if (mSportsData.beginTime != 0)
			updateDataShow();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		mMainActivity.setTitle(R.string.fragment_sport_title);
		mMainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mMainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
		mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainActivity.onBackPressed();
			}
		});

		// The reply arrives later through mOnSportsStatusArrivedListener, which may resume a
		// running session.
		requestInitSportsState();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}

	private void initView(View rootView) {
		mButtonStartRecord = (ToggleButton) rootView.findViewById(R.id.button_start_record);
		mButtonStartRecord.setOnClickListener(mButtonOnClickListener);
		mTextViewStep = (TextView) rootView.findViewById(R.id.textview_current_total_step);
		mTextViewHeatComsume = (TextView) rootView.findViewById(R.id.textview_heat_comsume);
		mTextViewTotalTime = (TextView) rootView.findViewById(R.id.textview_total_time);
		mTextViewDistance = (TextView) rootView.findViewById(R.id.textview_distance);
		mTextViewSpeed = (TextView) rootView.findViewById(R.id.textview_speed);
		mTextViewHeartRate = (TextView) rootView.findViewById(R.id.textview_heart_rate);

		mCardMusicButton = (ImageButton) rootView.findViewById(R.id.cardMusicButton);
		mCardMusicButton.setOnClickListener(mButtonOnClickListener);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Dropping pending redraws stops updateDataShow from running after destruction. The Timer
		// is cancelled afterwards and cannot schedule tasks again.
		mHandler.removeMessages(MESSAGE_UPDATE_DATA_SHOW);
		if (mTimeCountTask != null) {
			mTimeCountTask.cancel();
			mTimeCountTask = null;
			mTimer.purge();
		}
		mTimer.cancel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_sport_setting, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		case R.id.action_share:
			File file = SportsShare.getShareImage(mMainActivity);
			mMainActivity.showShare(file.getAbsolutePath());
			break;
		case R.id.action_setting:
			mMainActivity.replaceFragment(FragmentFactory.FRAGMENT_PERSONAL, true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private HistorySportsDataServer mHistorySportsDataServer;
	private SaveSportsDataTask mSaveSportsDataTask;

	private void startRecordStep() {
		// Data is reset first, then the begin, end and distance-start times all get the same
		// instant, so the session starts with zero elapsed time.
		mSportsData.reset();

		long time = System.currentTimeMillis();
		// Example: 12,345 ms truncates to 12,000, which is whole seconds in milliseconds.
		final long tmp = (time / 1000) * 1000;// 精确至秒
		Log.d(TAG, "time:" + time + "  tmp:" + tmp);
		mSportsData.setBeginTime(time);
		mSportsData.setEndTime(time);
		mSportsData.setCurrentBroadcastDistanceStartTime(time);
		// The device receives whole seconds cast to int, for example 12,345 ms becomes 12. Steps
		// are zeroed before sports is switched on.
		mMainActivity.getGlobalManager().setSportsSetps(0, (int) (time / 1000));
		mMainActivity.setOnSportsStatusArrivedListener(mOnSportsStatusArrivedListener);
		mMainActivity.getGlobalManager().setSportsOnOff(true, (int) (time / 1000));
		mTimeCountTask = new TimeCountTask();
		// The first tick runs immediately (delay 0), then one runs every 500 ms.
		mTimer.scheduleAtFixedRate(mTimeCountTask, 0, UPDATE_SPORT_DATA_INTERVAL);
		mMainActivity.startUpdateSportsStatus();
	}

	/**
	 * Starts the same ticking and status updates as startRecordStep, but without resetting data or
	 * telling the device, because the device already reports a running session.
	 */
	private void continueRecordStep() {
		mTimeCountTask = new TimeCountTask();
		mTimer.scheduleAtFixedRate(mTimeCountTask, 0, UPDATE_SPORT_DATA_INTERVAL);
		mMainActivity.startUpdateSportsStatus();
	}

	private void stopRecordStep() {
		// The device is told to switch off only when a counting task existed, but status updates
		// are stopped in every case.
		if (mTimeCountTask != null) {
			mTimeCountTask.cancel();
			mTimeCountTask = null;
			mTimer.purge();
			mMainActivity.getGlobalManager().setSportsOnOff(false, 0);
		}
		mMainActivity.stopUpdateSportsStatus();
	}

	private static final int UPDATE_SPORT_DATA_INTERVAL = 500;

	private class TimeCountTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, so it only posts a message; all view changes happen
			// in mHandler.
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_DATA_SHOW);
		}
	}

	/**
	 * Stops recording without saving the session.
	 */
	public void release() {
		Log.d(TAG, "release");
		stopRecordStep();
	}

	private BluzManagerData.OnSportsStatusArrivedListener mOnSportsStatusArrivedListener = new BluzManagerData.OnSportsStatusArrivedListener() {

		@Override
		public void onSportsStatusArrived(boolean isSportsOn, int steps, int heartRate, int time) {
			// Only the first status arrival is acted on. The flag is set even when the device
			// reports sports off, so later arrivals do nothing here.
			if (!hasInitSportsState) {
				if (isSportsOn) {
					initSportsState(steps, heartRate, time);
				}
				hasInitSportsState = true;
			}

		}

	};

	private void initSportsState(int steps, int heartRate, int time) {
		mSportsData.setStep(steps);
		mSportsData.setHeartRate(heartRate);
		// The device time is in seconds. The long cast before multiplying avoids int overflow,
		// since for example 3,000,000 s times 1000 exceeds the int range.
		mSportsData.setBeginTime(((long) time) * 1000);
		mSportsData.setLastBroadcastDistance(mSportsData.getDistance());
		mSportsData.setEndTime(System.currentTimeMillis());
		// Places the start of the current broadcast-distance segment at beginTime plus elapsed
		// time scaled by lastBroadcastDistance over distance. A zero distance takes the else
		// branch, which avoids dividing by zero.
		if (mSportsData.getDistance() != 0) {
			mSportsData.setCurrentBroadcastDistanceStartTime(mSportsData.beginTime + mSportsData.getSportsTimeMillis()
					* mSportsData.getLastBroadcastDistance() / mSportsData.getDistance());
		} else {
			mSportsData.setCurrentBroadcastDistanceStartTime(((long) time) * 1000);
		}
		Log.d(TAG, "begin:" + mSportsData.beginTime + "  CurrentKmStartTime:" + mSportsData.currentBroadcastDistanceStartTime);
		isRunning = true;
		updateButtonStatus(isRunning);
		// Resumes ticking without a reset, so the restored values stay in place.
		continueRecordStep();
	}

	private void updateDataShow() {
		// Redraws every figure from the shared data, with speed and heat at two decimals followed
		// by resource units.
		mTextViewHeartRate.setText(String.format("%d", mSportsData.getHeartRate()));
		mTextViewSpeed.setText(String.format("%.2f", mSportsData.getSpeed()) + getString(R.string.speed_unit));
		mTextViewDistance.setText(Utils.transformDistanceToString(mMainActivity, mSportsData.getDistance()));
		mTextViewTotalTime.setText(Utils.transformTimeToString(mSportsData.getSportsTimeSeconds()));
		mTextViewHeatComsume.setText(String.format("%.2f", mSportsData.getHeat()) + getString(R.string.calorie_unit));
		mTextViewStep.setText(String.format("%d", mSportsData.getStep()));
	}

	private static final int MESSAGE_UPDATE_DATA_SHOW = 0;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * messages from the Timer thread are handled on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_DATA_SHOW:
				updateDataShow();
				break;
			default:
				break;
			}
		}
	};

	private void updateButtonStatus(boolean selected) {
		mButtonStartRecord.setChecked(selected);
	}

	private void saveSportsData(SportsData sportsData) {
		// A pending earlier save is cancelled first. doInBackground checks isCancelled only once
		// at its start, so a save already past that check still finishes.
		if (mSaveSportsDataTask != null)
			mSaveSportsDataTask.cancel(true);
		mSaveSportsDataTask = new SaveSportsDataTask();
		// The record is copied here, before a quick new start resets the shared data.
		mSaveSportsDataTask.execute(new HistorySportsData[] { new HistorySportsData(sportsData) });
	}

	private class SaveSportsDataTask extends AsyncTask<HistorySportsData, Void, Void> {

		@Override
		protected Void doInBackground(HistorySportsData... params) {
			HistorySportsData historySportsData = params[0];
			if (isCancelled()) {
				Log.d(TAG, "SaveSportsDataTask cancelled");
				return null;
			}
			if (mMainActivity.isNetworkConnected()) {
				SaveDataReturnFromServer result = mHistorySportsDataServer.saveData(new SaveDataRequest(historySportsData));
				// The server's returned record replaces the local copy only when the result is
				// non-null with an empty errorMessage. The record is stored locally in every case,
				// including when offline.
				if (result != null && result.errorMessage.isEmpty()) {
					Log.d(TAG, "update to server:" + result.sportsdata);
					historySportsData = result.sportsdata;
				}
			}
			mSportsDataDao.add(historySportsData);
			return null;
		}

	}

	private void requestInitSportsState() {
		// Skipped when the state is already initialized or the activity has no global manager yet.
		if (!hasInitSportsState && mMainActivity.getGlobalManager() != null) {
			mMainActivity.setOnSportsStatusArrivedListener(mOnSportsStatusArrivedListener);
			mMainActivity.getGlobalManager().getSportsStatus();
		}
	}
}
