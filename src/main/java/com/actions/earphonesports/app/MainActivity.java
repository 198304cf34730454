/*
 * Hosts one fragment container and drives it from the state of a Bluetooth earphone connection. On
 * connect it builds a BluzManager whose listeners store EQ and DAE settings, update the battery
 * icon and volume bar, switch between the sport and card-music fragments on mode changes, and fold
 * sports status packets into a shared SportsData, sending the earphone a broadcast packet when
 * distance crosses an interval boundary. On disconnect it resets that data, releases the manager,
 * returns to the connect fragment and restarts discovery. Fragment switches requested while not in
 * the foreground are kept in mTargetFragment and applied in onResumeFragments. A timer polls
 * sports status every 500 ms between startUpdateSportsStatus and stopUpdateSportsStatus, and the
 * network state decides whether history data is synced at start.
 */
package com.actions.earphonesports.app;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actions.earphonesports.R;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.data.SportsData;
import com.actions.earphonesports.data.User;
import com.actions.earphonesports.data.history.SportsDataDao;
import com.actions.earphonesports.fragment.CardMusicFragment;
import com.actions.earphonesports.fragment.ConnectFragment;
import com.actions.earphonesports.fragment.FragmentFactory;
import com.actions.earphonesports.fragment.HistoryFragment;
import com.actions.earphonesports.fragment.PersonalFragment;
import com.actions.earphonesports.fragment.SportsFragment;
import com.actions.earphonesports.log.LogcatManager;
import com.actions.earphonesports.utils.Utils;
import com.actions.earphonesports.widget.history.HistorySportsDataServer;
import com.actions.earphonesports.widget.history.UpdateHistorySportsDataTask;
import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IBluzManager;
import com.actions.ibluz.manager.IGlobalManager;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the device connection, the per-connection BluzManager and the SportsData; fragments reach
 * them through the public getters below.
 */
public class MainActivity extends SlideFragmentActivity{
	private static final String TAG = MainActivity.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Starting range of the volume bar; onVolumeChanged replaces it with the device's own maximum
     * when they differ.
     */
    private static final int MAX_VOLUME = 15;
    /**
     * Period in milliseconds between sports status polls made by UpdateStatusTask.
     */
    private static final int UPDATE_SPORT_STATUS_INTERVAL = 500;
    /**
     * Drawable state set on the battery image while charging; STATE_NONE clears it again.
     */
    private static final int[] STATE_CHARGE = { R.attr.state_charge };
	private static final int[] STATE_NONE = { };
	/**
	 * Action of the broadcast sent by notifyDeviceDisconnect.
	 */
	public static final String ACTION_DEVICE_DISCONNECT = "com.actions.intent.DEVICE_DISCONNECT";

    /**
     * True between onResumeFragments and onPause; while false, replaceFragment stores the tag
     * instead of committing.
     */
    private boolean mIsForeground = false;
    /**
     * Pending fragment tag applied once on resume; a later deferral overwrites an earlier one.
     */
    private String mTargetFragment;
    /**
     * Last mode reported by the device, -1 until the first onModeChanged.
     */
    private int mMode = -1;
    private Context mContext;
    private boolean mFragmentStacked = false;
    
    private Toolbar mToolBar;
    private UpdateStatusTask mUpdateStatusTask;
    private Timer mUpdateSportsStatusTimer;
    private User mUserInfo;
    private BluzManager mBluzManager;
    private IBluzDevice mBluzDevice;
    private BluzManagerData.OnSportsStatusArrivedListener mOnSportsStatusArrivedListener;

    private TextView titleView;
    private SportsData mSportsData;
    private LogcatManager mLogcatManager;
	/**
	 * Mode asked for through setMode; onModeChanged opens card music only when the reported mode
	 * equals it, so a mode 1 change started on the earphone does not push the fragment.
	 */
	private int mTargetMode = -1;
	private ImageView mBatteryImage;
	private AlertDialog mLowBatteryDialog;
	
	private boolean isNetworkConnected = false;
	private SportsDataDao mSportsDataDao;
	private UpdateHistorySportsDataTask mUpdateHistorySportsDataTask;
	
	private LinearLayout mVolumeLayout;
	private SeekBar mVolumeBar;
	/**
	 * Last seek bar progress, sent to the device only when the drag ends.
	 */
	private int mVolumeValues = 0;
	
	/**
	 * 实现设备连接监听接口
	 */
	private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener(){
        @Override
        public void onConnected(BluetoothDevice device) {
            if(DEBUG)Log.d(TAG,"onConnected:" + device);
            // A new manager is made for each connection, and its listeners are attached only once
            // it reports ready.
            mBluzManager = new BluzManager(mContext,mBluzDevice, new BluzManagerData.OnManagerReadyListener() {
                @Override
                public void onReady() {
                	if(DEBUG)Log.d(TAG, "BluzManager onReady");
                	// releaseBluzManager clears this field on disconnect, so the ready callback
                	// checks for null before attaching listeners.
                	if(mBluzManager != null) {
                		mBluzManager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {
							@Override
							public void onEQChanged(int eq_type) {
								if(DEBUG)Log.d(TAG, "onEQChanged:" + eq_type);
								// -1 is skipped so an unknown value does not overwrite the stored
								// equalizer preference.
								if(eq_type != -1) {
									Preferences.setPreferences(mContext,"linein_equalizer_type",eq_type);
								}
							}

							@Override
							public void onBatteryChanged(int power,boolean charge) {
								if(DEBUG)Log.d(TAG, "battery:" + power + "  charge:" + charge);
								// power ==0
								if(power == 0 && charge == false) {
									showLowElectricityRemindDialog();
								}else {
									// 更新电量
									mBatteryImage.setImageState(charge ? STATE_CHARGE : STATE_NONE, true);
				                	mBatteryImage.setImageLevel(power);
				                	mBatteryImage.setImageResource(R.drawable.battery);
								}
							}

							@Override
							public void onVolumeChanged(int volume,boolean isMute) {
								if(DEBUG)Log.d(TAG, "onVolumeChanged:" + volume);
								// update volume bar layout
								if(mVolumeBar.getMax() != mBluzManager.getMaxVolume()) {
									if(DEBUG)Log.d(TAG, "max volume:" + mBluzManager.getMaxVolume());
									mVolumeBar.setMax(mBluzManager.getMaxVolume());
								}
								mVolumeBar.setProgress(volume);
							}

							@Override
							public void onModeChanged(int mode) {
								if(DEBUG)Log.d(TAG, "onModeChanged:" + mode);
								mMode = mode;
								//刷新fragment
								switch (mode) {
								case 0:
									if(FragmentFactory.FRAGMENT_CARDMUSIC.equals(getCurrentFragmentTag())) {
										getSupportFragmentManager().popBackStack();
									}
									break;
								case 1:
									if(mTargetMode == mMode) {
										replaceFragment(FragmentFactory.FRAGMENT_CARDMUSIC,true);
									}
									break;
								default:
									break;
								}
								
								// Cleared after every report, so a later change made on the device
								// is not taken as requested.
								mTargetMode = -1;
							}

						});
                		mBluzManager.setOnDAEChangedListener(new BluzManagerData.OnDAEChangedListener() {
							@Override
							public void onDAEModeChanged(int mode) {
								if(DEBUG)Log.d(TAG, "onDAEModeChanged:" + mode);
								if(mode != -1) {
									Preferences.setPreferences(mContext,"key_dae_mode",mode);
								}
							}

							@Override
							public void onDAEOptionChanged(byte option) {
								// The byte option is widened to int for storage; -1 is skipped
								// like the other values.
								if(option != -1) {
									Preferences.setPreferences(mContext,"key_dae_type",(int)option);
								}
							}
	                	});
                		
						mBluzManager.setOnSportsStatusArrivedListener(new BluzManagerData.OnSportsStatusArrivedListener() {
							@Override
							public void onSportsStatusArrived(boolean onoff, int step,
									int heartrate, int time) {
								if(DEBUG) Log.d(TAG, "onSportsStatusArrived:  onoff:" +onoff + "   step:" + step + "   heartrate:" + heartrate + "  time:" + time);
								
								// The raw status goes to the fragment listener first, whether
								// sport is on or off.
								if(mOnSportsStatusArrivedListener != null) {
									mOnSportsStatusArrivedListener.onSportsStatusArrived(onoff, step, heartrate, time);
								}
								
                        		// SportsData is updated only while sport is on; end time is the
                        		// arrival time of this packet.
                        		if(onoff) {
                            		long currentTime = System.currentTimeMillis();
                            		
                            		mSportsData.setStep(step);
                            		mSportsData.setHeartRate(heartrate);
                            		mSportsData.setEndTime(currentTime);
                            		
                            		// Fires when distance moves into a new interval band by
                            		// comparing integer quotients: with an interval of 1000, going
                            		// from 1990 to 2005 changes 1 to 2 and sends a packet, while
                            		// 2005 to 2900 stays at 2 and sends nothing; zero distance
                            		// never fires.
                            		if(mSportsData.getDistance() != 0 && ((mSportsData.getDistance()/SportsData.BROADCAST_DISTANCE_INTERVAL) != (mSportsData.getLastBroadcastDistance()/SportsData.BROADCAST_DISTANCE_INTERVAL))) {
                            			// save previous distance
                            			mSportsData.setLastBroadcastDistance(mSportsData.getDistance(), currentTime);
                                    	// reset start time
                                    	mSportsData.setCurrentBroadcastDistanceStartTime(currentTime);
                                        BluzManagerData.EarphoneBroadcastData data = new BluzManagerData.EarphoneBroadcastData();
                                        data.lastKiloTime = mSportsData.getLastBroadcastDistanceTotalTimeSeconds();
                                        // Integer division by 100, so a distance of 2005 is sent
                                        // as 20.
                                        data.totalDistance = mSportsData.getDistance()/100;
                                        data.totalTime = mSportsData.getSportsTimeSeconds();
                                        // The manager is checked again because it can be released
                                        // between the listener being set and this packet.
                                        if(mBluzManager != null){
                                        	if(DEBUG)Log.d(TAG, "sendEarphoneBroadcastData");
                                        	mBluzManager.sendEarphoneBroadcastData(data);
                                        }
                            		}
                        		}
							}
						});
                		
						// 从启动页面到Conntect页面 -> 自动进入运动页面
						boolean isInitUserInfo = (Boolean)Preferences.getPreferences(mContext, "key_init_personal_info", false);
						if(isInitUserInfo) {
							replaceFragment(FragmentFactory.FRAGMENT_SPORT,true);
						}
                	}
                }
            });
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            if(DEBUG)Log.d(TAG, "onDisconnected");
            
            // The sports fragment is released before the shared SportsData it uses is reset.
            SportsFragment sportsFragment = (SportsFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.FRAGMENT_SPORT);
            if (sportsFragment != null) {
				sportsFragment.release();
			}
            getSportsData().reset();
            releaseBluzManager();

            // replaceFragment would defer on its own in the background; the explicit branch gives
            // the same result.
            if(mIsForeground) {
            	replaceFragment(FragmentFactory.FRAGMENT_CONNECT,false);
            }else {
                mTargetFragment = FragmentFactory.FRAGMENT_CONNECT;
            }
            
            notifyDeviceDisconnect();
            
            // Discovery restarts only when enable() returns true.
            if(mBluzDevice != null) {
            	if(mBluzDevice.enable()) {
                	mBluzDevice.startDiscovery();
                }
            }
        }
    };
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) Log.d(TAG, "onReceive actions:" + action);
            
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	isNetworkConnected = Utils.isNetworkConnected(mContext);		
            }
        }
    };
    
    /**
     * Writes the user id returned by the history sync into the shared User instance.
     */
    private OnUserIdUpdateListener mOnUserIdUpdateListener = new OnUserIdUpdateListener() {
    	@Override
		public void onUserIdUpdate(int userId) {
			if(mUserInfo != null) {
				mUserInfo.userId = userId;
			}
		}
    };
    
    private SeekBar.OnSeekBarChangeListener mVolumeBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(DEBUG)Log.d(TAG, "onProgressChanged:" + progress + "  fromUser:" + fromUser );
			// Only remembers the value; the device is updated in onStopTrackingTouch, so one drag
			// sends one setVolume.
			mVolumeValues = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(DEBUG)Log.d(TAG, "onStopTrackingTouch");
			if(mBluzManager != null) {
				mBluzManager.setVolume(mVolumeValues);
			}
		}
	};
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if(DEBUG)Log.d(TAG, "onCallStateChanged:" + state);
			
			// On ringing or off-hook, card music is left: popped at once in the foreground, or
			// replaced by sport on resume, where replaceFragment pops card music before showing
			// sport.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(FragmentFactory.FRAGMENT_CARDMUSIC.equals(getCurrentFragmentTag())) {
					if(mIsForeground) {
						getSupportFragmentManager().popBackStack();
					}else{
						mTargetFragment = FragmentFactory.FRAGMENT_SPORT;
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Logcat capture starts before the rest of setup so its logs are kept.
		mLogcatManager = LogcatManager.getInstance(this);
		mLogcatManager.setEnable(DEBUG);
		mLogcatManager.init();
		mLogcatManager.startLogcat();
        mToolBar = (Toolbar) findViewById(R.id.toolbar);

		// mContext must be set before initBluzDevice, since the connection listener and its
		// callbacks use it.
		mContext = this;
		mUpdateSportsStatusTimer = new Timer();
		if(mSportsData == null) {
			mSportsData = new SportsData(User.getInstance(this));
		}
		initBluzDevice();

		mSportsDataDao = new SportsDataDao(mContext);
		// The server URL is set before synchronizeHistoryData may start the upload task.
		HistorySportsDataServer.getInstance().setServerUrl(getString(R.string.history_server_url));
		

		mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        if(mToolBar != null) {
            titleView = (TextView) mToolBar.findViewById(R.id.toolbar_title);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        initVolumeLayout();
        initUserInfo();
        // mIsForeground is still false here, so replaceFragment only stores the tag and the first
        // fragment is committed in onResumeFragments.
        initFragmentShow();
        // Read directly because the connectivity receiver is registered only afterwards.
        isNetworkConnected = Utils.isNetworkConnected(mContext); 
        synchronizeHistoryData();
        initBroadcastReceiver();
        initPhoneStateListener();
       
        ShareSDK.initSDK(this);
	}

    /*
     * volume setting
     */
    private void initVolumeLayout() {
		mVolumeLayout = (LinearLayout) findViewById(R.id.volumeLayout);
		mVolumeBar = (SeekBar) findViewById(R.id.volumeSeekbar);
		mVolumeBar.setMax(MAX_VOLUME);
		mVolumeBar.setOnSeekBarChangeListener(mVolumeBarChangeListener);
		mBatteryImage = (ImageView) findViewById(R.id.batteryImage);
	}
	
	public void showVolumeBar(boolean show) {
		if(show) {
			mVolumeLayout.setVisibility(View.VISIBLE);
		}else {
			mVolumeLayout.setVisibility(View.GONE);
		}
	}
	
	/*
	 * toolbar
	 */
	public Toolbar getToolBar() {
		return mToolBar;
	}
	
	/**
	 * Without saved personal info the user is sent to the personal page first; otherwise to the
	 * connect page.
	 */
	private void initFragmentShow() {
		boolean isInitUserInfo = (Boolean)Preferences.getPreferences(this, "key_init_personal_info", false);
		if(isInitUserInfo) {
			replaceFragment(FragmentFactory.FRAGMENT_CONNECT,false);
		}else {
			replaceFragment(FragmentFactory.FRAGMENT_PERSONAL,false);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Copies the activity title into the custom toolbar text, which needs titleView to have
		// been found in onCreate.
		onTitleChanged(getTitle(),getTitleColor()); 
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title,color);
		titleView.setText(title);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume:" + mBluzManager);
		super.onResume();
		mLogcatManager.onResume();
	}
	
	@Override
	protected void onResumeFragments() {
		Log.d(TAG, "onResumeFragments");
		super.onResumeFragments();
		// The flag is set before applying the pending tag, since replaceFragment would otherwise
		// defer it again.
		setForeground(true);
		if(mTargetFragment != null) {
			replaceFragment(mTargetFragment,false);
			mTargetFragment = null;
		}
	}
	

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
        setForeground(false);
        mLogcatManager.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		// The repeating task is cancelled before the timer itself is cancelled.
		stopUpdateSportsStatus();
		mUpdateSportsStatusTimer.cancel();
		ShareSDK.stopSDK(this);
		mLogcatManager.release();
		// The dialog is dismissed so it does not outlive the activity window.
		dismissDialog();
		releaseBroadcastReceiver();
		releasePhoneStateListener();
		cancelUpdateTask();
		releaseBluzManager();
		releaseBluzDevice();
	}
	
	private void cancelUpdateTask() {
		if(mUpdateHistorySportsDataTask != null) {
			mUpdateHistorySportsDataTask.cancel(true);
			mUpdateHistorySportsDataTask = null;
		}
	}
	
	/**
	 * Passes the flag to the current manager; a manager created later is not told until the next
	 * change.
	 */
	private void setForeground(boolean isForeground) {
		if(mBluzManager != null) {
            mBluzManager.setForeground(isForeground);
        }
        mIsForeground = isForeground;
	}
	
	/**
	 * 切换到指定tag的fragment；不在前台时先记下，恢复后再切换
	 */
	public void replaceFragment(String tag, boolean isAdd) {
		if(DEBUG) Log.d(TAG, "current:" + getCurrentFragmentTag() + "   replace fragment:" + tag + "  addToBackStack:" + isAdd + "  foreground:" + mIsForeground);

		// Asking for the fragment already showing does nothing.
		if(tag.equals(getCurrentFragmentTag())) {
			return;
		}
		
		if(!mIsForeground) {
			mTargetFragment = tag;
			return;
		}
		
		// Sport is requested over card music, so card music is popped first and does not stay on
		// the back stack.
		if(tag.equals(FragmentFactory.FRAGMENT_SPORT) ){
			if(FragmentFactory.FRAGMENT_CARDMUSIC.equals((getCurrentFragmentTag()))) {
				getSupportFragmentManager().popBackStack();
			}
		}
		// Connect clears the whole back stack, so back from connect does not reach fragments of
		// the old connection.
		if(tag.equals(FragmentFactory.FRAGMENT_CONNECT)) {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		boolean isCardMusic = tag.equals(FragmentFactory.FRAGMENT_CARDMUSIC);
		boolean isSports = tag.equals(FragmentFactory.FRAGMENT_SPORT);
		// This method only hides the volume bar, for fragments other than card music and sport;
		// showing it is left to showVolumeBar.
		boolean isVolumeShow = (isCardMusic | isSports);
		if(!isVolumeShow) {
			showVolumeBar(false);
		}
		// An existing fragment with this tag is reused before a new one is created.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(fragment == null) {
			fragment = FragmentFactory.createFragment(tag);
		}
		
		// Connect slides in from the opposite side to all other fragments.
		if(tag.equals(FragmentFactory.FRAGMENT_CONNECT)) {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,R.anim.slide_in_right, R.anim.slide_out_right);
		}else {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,R.anim.slide_in_left, R.anim.slide_out_left);	
		}
		
		ft.replace(R.id.main_fragment,fragment, tag);
		// When isAdd is true, back returns to the previous fragment.
		if(isAdd) {
			ft.addToBackStack(null);
		}

		// Commit is reached only in the foreground, after state has been restored in
		// onResumeFragments.
		ft.commit();
		if(DEBUG) Log.d(TAG, "replace end");
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
	}
	
	@Override
    public void finish() {
		super.finish();
		// Exit animation applied after finishing.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
    /**
     * 根据模式切换fragment
     */
	public void setMode(int mode) {
		// Recorded so onModeChanged can tell this request apart from changes made on the device.
		mTargetMode = mode;
		
		// The same mode pops a stacked fragment; a different mode is sent to the device, and the
		// fragment changes when onModeChanged reports it.
		if(mode == mMode) {
			if(mFragmentStacked) {
				getSupportFragmentManager().popBackStack();
				mFragmentStacked = false;
			}
		}else {
			mBluzManager.setMode(mode);
		}
	}
	
	public int getCurrentMode() {
		return mMode;
	}
	
	public BluzManager getBluzManager() {
		return mBluzManager;
	}

	public IBluzManager getIBluzManager() {
		Log.d(TAG, "getIBluzManager:" + mBluzManager);
		return mBluzManager;
	}
	
	public IGlobalManager getGlobalManager() {
		return mBluzManager;
	}

	public IBluzDevice getBluzDevice() {
		return mBluzDevice;
	}
	
	/**
	 * Creates the device lazily; unlike initBluzDevice, it attaches no connection listener.
	 */
	public IBluzDevice getBluzConnector() {
		if(mBluzDevice == null) {
			mBluzDevice = BluzDeviceFactory.getDevice(this);
		}
        return mBluzDevice;
    }
	/*
	 * bluetooth device
	 */
	private void initBluzDevice() {
		if(DEBUG)Log.d(TAG, "initBluzDevice");
		mBluzDevice = BluzDeviceFactory.getDevice(this);
        mBluzDevice.setOnConnectionListener(mOnConnectionListener);
	}
	/*
	 * user info
	 */
	private void initUserInfo() {
		Log.d(TAG, "initUserInfo");
		mUserInfo = User.getInstance(this);
	}
	
	/**
	 * The sports listener is cleared after release, and the field is nulled so later calls see no
	 * manager.
	 */
	private void releaseBluzManager() {
		if(mBluzManager != null) {
			if(DEBUG)Log.d(TAG, "releaseBluzManager");
			mBluzManager.release();
			mBluzManager.setOnSportsStatusArrivedListener(null);
			mBluzManager = null;
		}
	}
	/**
	 * Listeners are detached before release so no callbacks reach this activity afterwards.
	 */
	private void releaseBluzDevice() {
		if(mBluzDevice != null) {
			mBluzDevice.setOnConnectionListener(null);
			mBluzDevice.setOnDiscoveryListener(null);
			mBluzDevice.release();
			mBluzDevice = null;
		}
	}
	/**
	 * 同步历史记录数据
	 */
	private void synchronizeHistoryData() {
		// Runs only when connected; any earlier task is cancelled first, so only one is held at a
		// time.
		if(isNetworkConnected) {
			cancelUpdateTask();
			mUpdateHistorySportsDataTask = new UpdateHistorySportsDataTask(mContext, mSportsDataDao, mOnUserIdUpdateListener);
			mUpdateHistorySportsDataTask.execute();
		}
	}
	public boolean isNetworkConnected() {
		return isNetworkConnected;
	}
	/**
	 * 监听网络状态变化
	 */
	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	private void initPhoneStateListener() {
		// Subscribes to call-state changes for mPhoneStateListener.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private void releaseBroadcastReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}
	
	private void releasePhoneStateListener() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		// LISTEN_NONE stops the call-state callbacks registered in initPhoneStateListener.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * 分享一些内容到各类社交平台
	 * 
	 * @param imagePath 分享图片路径
	 */
	public void showShare(String imagePath) {
		// The share SDK is initialized again before each share.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		// title标题
		oks.setTitle(getString(R.string.text_default_share_title));
		// text是分享文本
		oks.setText(getString(R.string.text_default_share_text));
		// imagePath是图片的本地路径
		oks.setImagePath(imagePath);

    	// 启动分享GUI
		oks.show(this);
	}
	
	/**
	 * Returns the first visible fragment in the manager's list, or null when none is visible.
	 */
	private Fragment getCurrentFragment() {
		Fragment currentFragment = null;
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments != null) {
			for(Fragment fragment : fragments) {
				if(fragment != null && fragment.isVisible()) {
					currentFragment = fragment;
					break;
				}
			}
		}
		
		return currentFragment;
	}
	/**
	 * Maps the visible fragment's class to a tag rather than reading its own tag; any other class
	 * or no fragment gives null.
	 */
	private String getCurrentFragmentTag() {
		Fragment fragment = getCurrentFragment();
		
		if(fragment != null) {
			if(fragment instanceof PersonalFragment) {
				return FragmentFactory.FRAGMENT_PERSONAL;
			}
			if(fragment instanceof ConnectFragment) {
				return FragmentFactory.FRAGMENT_CONNECT;
			}
			if(fragment instanceof SportsFragment) {
				return FragmentFactory.FRAGMENT_SPORT;
			}
			if(fragment instanceof CardMusicFragment) {
				return FragmentFactory.FRAGMENT_CARDMUSIC;
			}
			if(fragment instanceof HistoryFragment) {
				return FragmentFactory.FRAGMENT_HISTORY;
			}
		}
		
		return null;
	}
	
	private void notifyDeviceDisconnect() {
		// 广播发出设备断开监听
		Intent intent = new Intent(ACTION_DEVICE_DISCONNECT);
		sendBroadcast(intent);
	}
	
	/**
	 * The dialog is built once and reused, and it is shown only when not already showing, so
	 * repeated zero readings do not stack dialogs.
	 */
	private void showLowElectricityRemindDialog(){
		if(mLowBatteryDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	        builder.setTitle(R.string.charge_warm);
	        builder.setMessage(R.string.charge_tip);
	        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        mLowBatteryDialog = builder.create();
		}
        
		if(!mLowBatteryDialog.isShowing()) {
			mLowBatteryDialog.show();
		}
		
	}
	
    /**
     * The field is nulled only when the dialog was showing; otherwise the built dialog is kept.
     */
    private void dismissDialog() {
        if (mLowBatteryDialog != null && mLowBatteryDialog.isShowing()) {
        	mLowBatteryDialog.dismiss();
        	mLowBatteryDialog = null;
        }
    }
    
	/*
	 * sports data
	 */
	public SportsData getSportsData() {
		// Created lazily for the current User, so callers never get null.
		if(mSportsData == null) {
			mSportsData = new SportsData(User.getInstance(this));
		}
		return mSportsData;
	}
	
	/**
	 * Holds one listener; a new one replaces the old, and null stops forwarding.
	 */
	public void setOnSportsStatusArrivedListener(BluzManagerData.OnSportsStatusArrivedListener listener) {
		mOnSportsStatusArrivedListener = listener;
	}
	
	public void startUpdateSportsStatus() {
		// Schedules only when no task is active, starting at once and repeating every 500 ms.
		if(mUpdateStatusTask == null) {
			mUpdateStatusTask = new UpdateStatusTask();
			mUpdateSportsStatusTimer.schedule(mUpdateStatusTask, 0, UPDATE_SPORT_STATUS_INTERVAL);
		}
	}
	
	public void stopUpdateSportsStatus() {
		if(mUpdateStatusTask != null) {
			// A cancelled TimerTask cannot be scheduled again, so start creates a new one; purge
			// drops the cancelled task from the timer queue.
			mUpdateStatusTask.cancel();
			mUpdateStatusTask = null;
			mUpdateSportsStatusTimer.purge();
		}
	}
	
	public class UpdateStatusTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, so the field is copied once and the check and the call use
			// the same object.
			BluzManager bluzManager = mBluzManager;
			if(bluzManager != null) {
				bluzManager.getSportsStatus();
			}
			// End time moves forward on every tick, even when no manager is connected.
			mSportsData.setEndTime(System.currentTimeMillis());
		}
	}
	
	/**
	 * Callback used by the history sync task to report the user id it obtained.
	 */
	public interface OnUserIdUpdateListener {
		void onUserIdUpdate(int userId);
	}
}
