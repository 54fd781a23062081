/*
 * Turns radar-detector signals and GPS fixes into spoken and on-screen driving alerts. Radar band
 * statuses arrive through a callback registered on the bound remote services. They trigger a band
 * sound, or a ding when the same band repeats, plus a UI band display that clears itself after 3
 * s. GPS fixes go from the location provider into processLocation, which matches them against
 * nearby road points re-queried every 800 ms from a local database and holds the chosen point in a
 * few reused LocationInfo records until it is passed. Spoken text goes to a looper thread as
 * Messages, and the shared speaking flag plus the lastNearestDistance sentinel keep announcements
 * from overlapping.
 */
package com.fennotix.alert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.tts.BNTTSPlayer;
import com.baidu.navisdk.comapi.tts.ttsplayer.HciCloudTTSPlayer;
import com.fennotix.request.RequestHandler;
import com.fennotix.request.ResultListener;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;
import com.fennotix.common.RadarConfig;
import com.fennotix.db.DatabaseExtractor;
import com.fennotix.db.RoadInfoDatabase;
import com.fennotix.location.LocationCallback;
import com.fennotix.location.LocationProvider;
import com.fennotix.model.LocationInfo;
import com.fennotix.radarspeed.RadarActivity;
import com.fennotix.service.RadarCallback;
import com.fennotix.service.RadarRemote;
import com.fennotix.service.SerialService;
import com.fennotix.util.AppMetaData;
import com.fennotix.util.GeoUtils;
import com.fennotix.util.ThreadPoolUtils;

import java.io.IOException;
import android.database.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlertFragment extends BaseFragment implements SensorEventListener, LBSAuthManagerListener,
		BNaviEngineManager.NaviEngineInitListener, LocationCallback {
	private static final String LOG_TAG = AlertFragment.class.getSimpleName() + "-";

	/**
	 * currentBand holds the band last announced; NONE means the next K or Ka status counts as a
	 * new band and gets the full band sound instead of a ding.
	 */
	private enum BandType {
		K_BAND, KA_BAND, NONE
	};

	/**
	 * Created once in onAttach, which gives it the attaching activity as its result listener.
	 */
	public RequestHandler requestHandler = null;
	/**
	 * Set only when loadFixedData actually extracts the database in this process; releaseDatabase
	 * then asks it to delete its extraction output.
	 */
	private DatabaseExtractor dbHelper = null;
	/**
	 * Assigned on a pool thread by initDatabase; the refresh loop that calls queryNearbyPoints is
	 * posted only after that assignment.
	 */
	private RoadInfoDatabase database = null;

	/**
	 * Both remote interfaces are set in their connection callbacks and used only while the
	 * matching bound flag is true.
	 */
	private RadarRemote bluetoothService;
	private RadarRemote serialService;

	/**
	 * serialBound gates the floating-icon calls and tells stopServices whether it must unbind and
	 * stop the serial service.
	 */
	boolean serialBound = false;
	boolean bluetoothBound = false;

	private LocationProvider locationTracker = null;

	private boolean navEngineReady = false;
	private SensorManager sensorManager = null;
	private Sensor accelSensor = null;
	private Sensor magneticSensor = null;
	private IntentFilter actionFilter;
	public AlertReceiver receiver;
	private SharedPreferences prefs;
	/**
	 * Hold the most recent sensor arrays, replaced by reference on each event from the matching
	 * sensor type.
	 */
	private float[] accelValues = new float[3];
	private float[] magneticValues = new float[3];

	/**
	 * Emptied periodically by ClearRunnable's two-step cycle.
	 */
	private List<LocationInfo> recentPoints = new ArrayList<LocationInfo>();

	private boolean clearScheduled = false;
	private ClearRunnable clearRunnable = new ClearRunnable();
	/**
	 * 180 000 ms; ClearRunnable waits this long twice per cycle.
	 */
	private int clearDelayMs = 180 * 1000;
	/**
	 * After a new band sound, resetBandRunnable fires this many milliseconds later and sets
	 * currentBand back to NONE, so a band signal after 30 s plays the full sound again instead of
	 * a ding.
	 */
	private int soundRepeatDelayMs = 30 * 1000;
	private ResetBandRunnable resetBandRunnable = new ResetBandRunnable();
	private Context appContext;
	/**
	 * A Handler built without a Looper argument binds to the Looper of the thread that creates the
	 * fragment; every postDelayed in this class runs its Runnable on that thread.
	 */
	private Handler handler = new Handler();
	private ClearBandTypeRunnable clearBandTypeRunnable = null;
	public boolean enabled = true;
	/**
	 * Copy of the last moving GPS fix; the refresh loop queries around it and the radar mute check
	 * reads its speed.
	 */
	private LocationInfo lastGpsPoint = new LocationInfo();
	/**
	 * Copy of the point most recently handed to announceAlarm; both the spoken text and the
	 * listener update read it.
	 */
	private LocationInfo alertPoint = new LocationInfo();
	/**
	 * The locked point ahead, one record for points with a nonzero speed limit and one for
	 * speed-limit-0 points; a null longitude means nothing is locked.
	 */
	private LocationInfo lastViolationPoint = new LocationInfo();
	private LocationInfo lastSafetyPoint = new LocationInfo();
	/**
	 * The last point cleared after being passed; a candidate equal to it is not announced again
	 * until resetAlertPoints empties this record.
	 */
	private LocationInfo cancelledPoint = new LocationInfo();
	/**
	 * The sentinel -9999 means no point is being tracked. Otherwise it holds the distance in
	 * metres to the locked point. Volatile because the TTS thread polls it while waiting for the
	 * point to be passed.
	 */
	private volatile int lastNearestDistance = -9999;
	private int distanceDelta = 0;
	public boolean initialized = false;
	/**
	 * Null until the first database query succeeds; processLocation returns early while it is
	 * null.
	 */
	private List<LocationInfo> nearbyPoints = null;
	private RefreshRunnable refreshRunnable = new RefreshRunnable();

	private AudioManager audioManager = null;
	private BandType currentBand = BandType.NONE;
	/**
	 * True while an alert is being spoken or its sounds are playing; canAnnounce, announceAlarm
	 * and the overspeed warning all skip work while it is set.
	 */
	private boolean speaking = false;
	private TtsThread ttsThread = null;
	/**
	 * Saved by the TTS thread so onDestroy can quit its loop.
	 */
	private Looper ttsLooper = null;
	/**
	 * fixedPlayer plays the point-alert sounds and bandPlayer the radar band sounds; each is
	 * created on first use and reused afterwards.
	 */
	private MediaPlayer fixedPlayer;
	private MediaPlayer bandPlayer;
	private boolean pushStarted = false;
	private DataCheckRunnable dataCheckRunnable = new DataCheckRunnable();

	/**
	 * Receives radar statuses from whichever remote service registered it; the two
	 * ServiceConnections below register and unregister it.
	 */
	private RadarCallback.Listener serviceCallback = new RadarCallback.Listener() {
		@Override
		public void onStart(int code) {
		}

		@Override
		public void onStatusChanged(int status) {
			String alertText = "";
			BandType bandType = null;
			boolean shouldPlay = true;

			// While RadarConfig.enabled is false, every status is ignored, including status 1, so
			// the UI band display is not cleared through this path.
			if (!RadarConfig.enabled) {
				return;
			}

			// Only statuses 1, 2 and 3 set bandType; any other value leaves it null and nothing
			// below runs. Status 2 and 3 also restart the 3 s UI timeout.
			switch (status) {
			case 1:
				clearBandType();
				bandType = BandType.NONE;
				break;
			case 2:
				alertText = "侦测到 K 频段信号";
				bandType = BandType.K_BAND;
				startAlertTimeout(status);
				break;
			case 3:
				alertText = "侦测到 Ka 频段信号";
				bandType = BandType.KA_BAND;
				startAlertTimeout(status);
				break;
			}

			// Sound rules: radarMute -2 always plays. Otherwise a stored GPS fix is needed; -1
			// mutes, and any other value mutes at or below that speed. Example: radarMute 30 mutes
			// at 25 km/h and plays at 40 km/h. With no fix stored, only -2 plays.
			if (bandType != null) {
				// get alert sound setting
				if (RadarConfig.radarMute == -2) {
					shouldPlay = true;
				} else if (lastGpsPoint.getLongitude() != null) {
					if (RadarConfig.radarMute == -1) {
						shouldPlay = false;
					} else if (lastGpsPoint.getSpeed() <= RadarConfig.radarMute) {
						shouldPlay = false;
					}
				} else {
					shouldPlay = false;
				}

				// 当雷达当前没有在播报时， 播放雷达信号的提示音
				if (bandPlayer != null && bandPlayer.isPlaying()) {
					shouldPlay = false;
				}

				// if alert band is different from current alert band
				if (currentBand == BandType.NONE || currentBand != bandType) {
					// A status 1 also lands here when a band is active, because currentBand
					// differs from NONE; this resets currentBand without any sound because
					// alertText is empty.
					currentBand = bandType;
					if (!alertText.isEmpty()) {
						
						// When radarStatus is CLOSE, currentBand is still updated but nothing
						// plays and no reset is scheduled, so later statuses of the same band fall
						// through to the ding branch.
						if (RadarConfig.radarStatus != RadarSettingsFragment.RadarStatus.CLOSE.ordinal()) {
							if (RadarConfig.radarStatus == RadarSettingsFragment.RadarStatus.CITY.ordinal()) {
								Logger.error(LOG_TAG + " city mode play sound");

								if (shouldPlay) {
									// Playback runs on a pool thread and reads currentBand when it
									// starts, not when it is queued. The one-second sleep that
									// follows holds the thread delivering this callback.
									ThreadPoolUtils.execute(new Runnable() {
										@Override
										public void run() {
											playBandSound(currentBand);
										}
									});
									try {
										Thread.sleep(1*1000);
									} catch (InterruptedException e) {
										Logger.logException(e);
									}
								}

								// Each new band posts another reset; earlier posts of the same
								// Runnable are not removed, so the earliest pending one resets
								// currentBand first.
								handler.postDelayed(resetBandRunnable, soundRepeatDelayMs);
							} else {
								Logger.error(LOG_TAG + " violoation mode play sound");
								if (shouldPlay) {
									ThreadPoolUtils.execute(new Runnable() {
										@Override
										public void run() {
											playBandSound(currentBand);
										}
									});
									
									try {
										Thread.sleep(1*1000);
									} catch (InterruptedException e) {
										Logger.logException(e);
									}
								}

								handler.postDelayed(resetBandRunnable, soundRepeatDelayMs);
							}
						}
					}
				} else {
					// Same band again before its reset: a short ding plays instead of the band
					// sound. Example: K at t=0 plays k.mp3, K at t=10 s dings, and K at t=31 s
					// plays k.mp3 again.
					if (currentBand == bandType && currentBand != BandType.NONE) {
						if(shouldPlay)
							playDingSound();
					}
				}
			}
		}
	};

	/**
	 * Set when an overspeed warning is queued; cooldownRunnable clears it 8 s later.
	 */
	private boolean alarmCooldown = false;
	private CooldownRunnable cooldownRunnable = new CooldownRunnable();

	private ServiceConnection bluetoothConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.warn(LOG_TAG + "Connected to bluetooth service");
			// asInterface turns the binder into the RadarRemote proxy; registering the callback is
			// what routes radar statuses into serviceCallback.
			bluetoothService = RadarRemote.RadarRemoteStub.asInterface(service);

			try {
				bluetoothService.registerCallback(serviceCallback);
			} catch (RemoteException e) {
				Logger.logException(e);
			}

			// Set even when registration throws, so the bound flag tracks the binding and not the
			// callback.
			bluetoothBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.warn(LOG_TAG + "Disconnected from service");
			try {
				bluetoothService.unregisterCallback(serviceCallback);
			} catch (RemoteException e) {
				Logger.logException(e);
			}

			bluetoothBound = false;
		}
	};

	private ServiceConnection serialConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.warn(LOG_TAG + "Connected to serial service");
			// Same registration as the Bluetooth connection, for the serial service.
			serialService = RadarRemote.RadarRemoteStub.asInterface(service);

			try {
				serialService.registerCallback(serviceCallback);
			} catch (RemoteException e) {
				Logger.logException(e);
			}

			serialBound = true;

			// clearFloatingIcons is a no-op until serialBound is true, so it is called only after
			// the flag is set.
			clearFloatingIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.warn(LOG_TAG + "Disconnected from service");
			try {
				serialService.unregisterCallback(serviceCallback);
			} catch (RemoteException e) {
				Logger.logException(e);
			}

			serialBound = false;
		}
	};

	/**
	 * Plays k.mp3 or ka.mp3 from the app assets on bandPlayer. A call while bandPlayer is already
	 * playing does nothing, so a band sound is never cut off by another band sound.
	 */
	public void playBandSound(BandType bandType) {
		AssetManager assetManager = appContext.getAssets();

		if (bandPlayer == null) {
			bandPlayer = new MediaPlayer();
		}
		// audioManager is checked for null before each use, so the volume is changed only when it
		// has been set.
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		}
		// A band sound stops any point-alert sound on fixedPlayer. speaking is cleared here
		// because that player's completion listener, which would otherwise clear it, does not run
		// after stop.
		if (fixedPlayer != null && fixedPlayer.isPlaying()) {
			fixedPlayer.stop();
			speaking = false;
		}
		Logger.error(LOG_TAG + " play radar start");

		try {
			if (!bandPlayer.isPlaying()) {
				Logger.error(LOG_TAG + " play radar start");

				AssetFileDescriptor afd = null;

				if (bandType == BandType.KA_BAND) {
					afd = assetManager.openFd("ka.mp3");
				} else if (bandType == BandType.K_BAND) {
					afd = assetManager.openFd("k.mp3");
				}

				// afd stays null for BandType.NONE, so nothing is played for it.
				if (afd != null) {
					// reset returns the reused player to its idle state so a new data source can
					// be set; the descriptor can be closed once setDataSource has taken it.
					bandPlayer.reset();
					bandPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					bandPlayer.prepare();
					bandPlayer.start();

					// The listener is attached after start; it only logs and changes the music
					// stream volume when playback ends.
					bandPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							Logger.error(LOG_TAG + " play radar stopped");

							if (audioManager != null) {
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, -1, 0);
							}
						}
					});
				}
			}
		} catch (IOException e) {
			Logger.logException(e);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (requestHandler == null) {
			requestHandler = new RequestHandler();
		}

		try {
			// The attaching activity must implement ResultListener; a failed cast is rethrown as a
			// new ClassCastException that names the activity.
			requestHandler.setListener((ResultListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onAuthResult(int status, String message) {
		Logger.error(LOG_TAG + " onAuthResult errorCode = " + status + " message = " + message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context outlives the activity; services, preferences, assets and the
		// location provider all use it.
		appContext = getActivity().getApplicationContext();
		
		registerAlertReceiver();
		// initNavi starts the TTS thread here, so sendTtsMessage can work before the delayed
		// service start.
		initNavi();

		if (handler != null) {
			// Location tracking, push and serial binding start after RadarConfig.startDelayMs
			// milliseconds. initialized becomes true only after that.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startServices();
					initialized = true;
				}
			}, RadarConfig.startDelayMs);
		}

		// The database is opened only after a 5 s wait on a pool thread, so queries do not start
		// at creation time.
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// initDatabase must run before refreshRunnable is posted, because
				// queryNearbyPoints calls database.hasData without a null check.
				initDatabase();
				
				// loadFixedData queues its own work on another pool thread, so the refresh loop
				// may start before any extraction finishes.
				loadFixedData();

				if (handler != null) {
					handler.post(refreshRunnable);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Any exception from the cleanup steps is caught and printed, so super.onDestroy is always
		// reached.
		try {
			handler.removeCallbacks(refreshRunnable);
			// Icons are cleared before stopServices because clearFloatingIcons works only while
			// serialBound is still true.
			clearFloatingIcons();
			stopServices();
			releaseDatabase();
			if (ttsLooper != null) {
				ttsLooper.quit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Sensor listeners are attached only while the fragment is resumed, and only once
		// sensorManager has been set.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (sensorManager != null) {
			sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Events from other sensor types are ignored. The arrays are kept by reference, not copied.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelValues = event.values;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The floating icon is shown only while the fragment is stopped and removed when it starts
		// again.
		clearFloatingIcons();
	}

	@Override
	public void onStop() {
		super.onStop();
		showFloatingIcon(appContext.getPackageName());
	}

	/**
	 * GPS status from the location provider is passed straight to the listener, when one is set.
	 */
	@Override
	public void onStatusChanged(int status) {
		if (listener != null) {
			listener.onGpsStatusChanged(status);
		}
	}

	/**
	 * 通知当前雷达频段，并在 3 秒后复位雷达显示
	 */
	private void startAlertTimeout(int info) {

		// The UI shows the band at once; the clear step below then counts 3 s from the latest
		// signal.
		if (listener != null) {
			listener.showBandType(info);
		}
		
		// A pending clear is cancelled so a new signal restarts the timer. Example: K at t=0 and
		// again at t=2 s clears the display at t=5 s, not t=3 s.
		if (clearBandTypeRunnable != null) {
			handler.removeCallbacks(clearBandTypeRunnable);
			clearBandTypeRunnable = null;
		}

		if (clearBandTypeRunnable == null) {
			clearBandTypeRunnable = new ClearBandTypeRunnable();
			handler.postDelayed(clearBandTypeRunnable, 3000);
		}
	}

	/**
	 * Posted soundRepeatDelayMs after a new band sound; it lets the next signal count as a new
	 * band.
	 */
	private class ResetBandRunnable implements Runnable {

		@Override
		public void run() {
			currentBand = BandType.NONE;
		}

	}

	private class CooldownRunnable implements Runnable {

		@Override
		public void run() {
			alarmCooldown = false;
		}

	}

	/**
	 * 通知界面复位雷达显示
	 */
	private void clearBandType() {
		if (listener != null) {
			listener.clearBandType();
		}
	}

	/**
	 * Posted by startAlertTimeout; asks the UI to reset its band display.
	 */
	private class ClearBandTypeRunnable implements Runnable {

		@Override
		public void run() {
			clearBandType();
		}

	}

	/**
	 * Nulling longitude and latitude marks the record empty; the rest of the class tests
	 * getLongitude() == null for that.
	 */
	private void resetPoint(LocationInfo loc) {
		loc.setLongitude(null);
		loc.setLatitude(null);
		loc.setBearing(0);
		loc.setSpeed(0);
	}

	/**
	 * Compares location, bearing, warn type and speed limit. The first point must have longitude
	 * and latitude. An empty second point always counts as changed, because equals(null) is false.
	 */
	private boolean isPointChanged(LocationInfo newPoint, LocationInfo oldPoint) {
		return !newPoint.getLongitude().equals(oldPoint.getLongitude())
				|| !newPoint.getLatitude().equals(oldPoint.getLatitude())
				|| (newPoint.getBearing() != oldPoint.getBearing()) || !TextUtils.equals(newPoint.getWarnType(), oldPoint.getWarnType())
				|| !TextUtils.equals(newPoint.getSpeedLimit(), oldPoint.getSpeedLimit());
	}

	/**
	 * Started once from onCreate's pool task and repeated from then on; it is removed in
	 * onDestroy.
	 */
	private class RefreshRunnable implements Runnable {

		@Override
		public void run() {
			queryNearbyPoints(lastGpsPoint);
			// Reschedules itself, so queries repeat every 800 ms using the last GPS point stored
			// in lastGpsPoint.
			handler.postDelayed(refreshRunnable, 800);
		}

	}

	private void queryNearbyPoints(LocationInfo location) {
		// The query is skipped until a GPS point has been copied into lastGpsPoint.
		if (database.hasData() && location.getLongitude() != null && location.getLatitude() != null) {
			long startTime = System.currentTimeMillis();
			// The list is replaced on the handler thread, and processLocation reads whichever list
			// is current when a fix arrives.
			nearbyPoints = database.queryRoadInfo(location);
			Logger.debug(LOG_TAG + "查询附近列表时间 " + (System.currentTimeMillis() - startTime) + "ms 列表条数 "
					+ nearbyPoints.size());
		}
	}

	/**
	 * Called from the TTS thread once a spoken point has been passed or left behind.
	 */
	private void playClearSound(int wtype) {
		Logger.verbose(LOG_TAG + "播报离开声音");

		// The falling sound plays only for warn types below 20; its completion listener is what
		// clears speaking for those types.
		if (wtype < 20) {
			playFallSound();
		}

		// The UI refresh is posted to the fragment's handler because this method runs on the TTS
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.refreshUiState();
				}
			}
		});
	}

	/**
	 * A Looper thread that speaks alert text in arrival order; each Message is handled only after
	 * the previous one, including any waiting it does, has finished.
	 */
	private class TtsThread extends Thread {
		public Handler handler;
		public Bundle messageBundle;

		@Override
		@SuppressLint("HandlerLeak")
		public void run() {
			Looper.prepare();

			// Saved before loop() so onDestroy can quit this thread.
			ttsLooper = Looper.myLooper();

			// The welcome line is spoken once, before any queued message can be handled.
			if (RadarConfig.noWelcome == 0) {
				BNTTSPlayer.playTTSText(
						DeviceInfo.getResourceString(getResources(), com.fennotix.radarspeed.R.string.welcome_word)
								+ DeviceInfo.getResourceString(getResources(), cn.pedant.SweetAlert.R.string.app_name),
						-1);
			}

			// The bundle exists before the handler is assigned, so a caller that sees a non-null
			// handler can also fill the bundle.
			messageBundle = new Bundle();

			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String text = null;
					int night_mode = 0;
					int wtype = 0;
					int limit = 0;
					boolean playAlarm = false;

					// what 1 is an alert from sendTtsMessage; what 2 is plain text, such as the
					// overspeed warning.
					switch (msg.what) {
					case 1:
						text = msg.getData().getString("txt");
						night_mode = msg.getData().getInt("flush");
						wtype = msg.getData().getInt("wtype");
						limit = msg.getData().getInt("speed");
						playAlarm = msg.getData().getBoolean("alarm");
						if (text != null) {
							// speaking is set before the sounds so announceAlarm and canAnnounce
							// skip new alerts while this one is in progress.
							speaking = true;

							// playAlarm is true for every alert that announceAlarm sends, so the
							// raise sound plays before the spoken text.
							if (playAlarm) {
								playRaiseSound(limit);
							}

							BNTTSPlayer.playTTSText(text, 0);

							BNTTSPlayer.stopTTS();

							// 移除当前电子眼
							if (text.contains("前方")) {
								// Only text containing "前方" gets this handling. For warn types
								// below 20 the thread polls every 200 ms until processLocation
								// clears the point and sets lastNearestDistance to -9999. It
								// handles no other message meanwhile, and speaking stays true.
								if (wtype < 20) {
									while (lastNearestDistance != -9999) {
										try {
											Logger.verbose(LOG_TAG + "waiting in loop stop tts");
											sleep(200);
										} catch (InterruptedException e) {
											Logger.logException(e);
										}
									}
								} else {
									speaking = false;
								}
								Logger.error(LOG_TAG + text + "播报结束");

								// After the wait, playClearSound plays the falling sound for types
								// below 20 and asks the UI to refresh.
								playClearSound(wtype);

							} else {
								speaking = false;
							}
						}
						break;
					// Overspeed text is spoken with speaking set and is cleared right after; there
					// is no wait for a point.
					case 2:
						text = msg.getData().getString("txt");
						if (!TextUtils.isEmpty(text)) {
							speaking = true;
							BNTTSPlayer.playTTSText(text, 0);
							BNTTSPlayer.stopTTS();
							speaking = false;
						}
					default:
						break;
					}
				}
			};

			// Blocks here until onDestroy quits the looper.
			Looper.loop();
		}
	}

	public void sendTtsMessage(String text, int night_mode, int wtype, int speed, boolean isEye) {
		// Messages are dropped until the TTS thread has created its handler.
		if (ttsThread != null && ttsThread.handler != null) {
			Message msg = ttsThread.handler.obtainMessage();
			msg.what = 1;
			// The same Bundle object is filled for every message, so its keys carry over between
			// messages; each message takes its own copy, so a queued one keeps its text.
			ttsThread.messageBundle.putString("txt", text);
			ttsThread.messageBundle.putInt("flush", night_mode);
			ttsThread.messageBundle.putInt("wtype", wtype);
			ttsThread.messageBundle.putBoolean("alarm", isEye);
			ttsThread.messageBundle.putInt("speed", speed);
			msg.setData(new Bundle(ttsThread.messageBundle));
			ttsThread.handler.sendMessage(msg);
		}
	}

	private void showFloatingIcon(String packageName) {
		try {
			if (serialBound) {
				serialService.addIcon(packageName, 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a distance in metres to a cone width: over 700 gives 7, over 500 gives 9, over 400
	 * gives 11, over 300 gives 13, over 200 gives 16, and up to 200 gives 25. Bounds are
	 * exclusive, so 700 gives 9 and 200 gives 25.
	 */
	private int getAlarmAngle(int speed) {
		int angle = 25;
		if (speed > 700) {
			angle = 7;
		} else if (speed > 500) {
			angle = 9;
		} else if (speed > 400) {
			angle = 11;
		} else if (speed > 300) {
			angle = 13;
		} else if (speed > 200) {
			angle = 16;
		}

		return angle;
	}

	private int getAlarmDistance(int speed, LocationInfo alertPoint) {
		int alarmDistance = -1;
		// The speed limit and warn type are parsed from strings; a null or non-numeric value
		// throws NumberFormatException, which onLocationChanged catches around processLocation.
		int speedLimit = Integer.valueOf(alertPoint.getSpeedLimit());
		
		// Speed limit 0, or warn type 1, always alerts at 300 m. Otherwise the distance grows with
		// speed, e.g. 60 → 300, 80 → 500, 100 → 800. The result is never negative, so the else
		// branch in isInAlarmRange is not reached.
		if(speedLimit == 0 || Integer.valueOf(alertPoint.getWarnType()) == 1 ){
			alarmDistance = 300;
		}else{
			if(speed < 70) {
				alarmDistance = 300;
			}else if(speed >= 70 && speed <= 90){
				alarmDistance = 500;
			}else if(speed > 90){
				alarmDistance = 800;
			}
		}

		return alarmDistance;
	}

	/**
	 * Posted 600 s after the serial service is bound; reports a radar failure only when no radar
	 * data has arrived and local fixes are enabled.
	 */
	private class DataCheckRunnable implements Runnable {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!RadarConfig.radarDataReceived && RadarConfig.localFixEnabled) {
						if (listener != null) {
							listener.onRadarFailed();
						}
					}
				}
			});
		}
	}

	public void startServices() {

		// Preferences are loaded only once the delayed start runs.
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		// 初始化推送服务
		initPushService();

		// The serial service is not bound when the app has been upgraded.
		if (!RadarConfig.appUpgraded) {
			bindSerialService();
		}

		// Location tracking is skipped when RadarActivity reports the ignition (ACC) off.
		if (!RadarActivity.isAccOff) {
			startLocationTracking();
		}
	}

	public void stopLocationTracking() {
		if (locationTracker != null) {
			locationTracker.stop();
		}
	}

	public void startLocationTracking() {
		// One provider is created and reused; the callback is set before start so the first fix
		// reaches onLocationChanged.
		if (locationTracker == null) {
			locationTracker = new LocationProvider(appContext);
		}
		locationTracker.setCallback(this);
		locationTracker.start();
	}

	public void initNavi() {

		// The fragment is both the engine-init listener and the auth listener, so engineInitStart
		// and onAuthResult below receive the results.
		BaiduNaviManager.getInstance().initEngine(getActivity(), DeviceInfo.getSdCardPath(), this, this);

		Logger.error(LOG_TAG + "initTTS");
		// 初始化tts
		BNTTSPlayer.initPlayer();

		// The TTS player is initialised first because the thread speaks the welcome line as soon
		// as it runs; the thread is created at most once.
		if (ttsThread == null) {
			ttsThread = new TtsThread();
			ttsThread.start();
		}

		BNTTSPlayer.setOnTTSStateChangedListener(new HciCloudTTSPlayer.OnTTSStateChangedListener() {
			@Override
			public void onPlayEnd() {
			}
		});

		Logger.error(LOG_TAG + "tts state is " + BNTTSPlayer.getTTSState());
	}

	@Override
	public void engineInitFail() {
	}

	@Override
	public void engineInitStart() {
		Logger.error(LOG_TAG + "navi engine start");
		// Set when engine initialisation starts, not when it succeeds.
		navEngineReady = true;
	}

	@Override
	public void engineInitSuccess() {
	}

	@Override
	public void onLocationChanged(LocationInfo location) {

		// Fixes without coordinates are ignored completely, including the UI update and speed
		// check.
		if (location != null && location.getLongitude() != null && location.getLatitude() != null) {
			try {
				// A failure in processLocation is logged, so the UI update and overspeed check
				// below still run for this fix.
				processLocation(location);
			} catch (Exception e) {
				Logger.logException(e);
			}

			if (listener != null) {
				listener.updateFixData(location);
			}

			// Example: speedMute 100 and a fix at 105 km/h queue "您已超速当前车速105公里" as a what-2
			// message and block further warnings until 8 s later.
			int speed = (int) location.getSpeed();
			// speedMute is the speed threshold, and -1 turns the check off.
			// After a warning, cooldownRunnable blocks further warnings for 8 s.
			if (RadarConfig.speedWarn != 0 && RadarConfig.speedMute != -1) {
				if (speed > RadarConfig.speedMute) {
					if (!alarmCooldown) {
						if (!speaking) {
							String voiceText = "您已超速当前车速" + speed + "公里";

							// Cooldown starts even if the TTS handler is not ready and nothing is
							// sent.
							handler.postDelayed(cooldownRunnable, 8000);
							alarmCooldown = true;

							if (ttsThread.handler != null) {
								Message msg = ttsThread.handler.obtainMessage();
								msg.what = 2;
								// Only "txt" is read for what 2; keys left in the shared bundle
								// from earlier alerts are ignored.
								ttsThread.messageBundle.putString("txt", voiceText);
								msg.setData(new Bundle(ttsThread.messageBundle));
								ttsThread.handler.sendMessage(msg);
							}

						}

					}
				}
			}

		}
	}

	public LocationProvider getLocationTracker() {
		return locationTracker;
	}

	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	/**
	 * Each run waits clearDelayMs, clears recentPoints, then reposts itself for another
	 * clearDelayMs. Started at t, it clears at t+180 s, then again every 360 s.
	 */
	private class ClearRunnable implements Runnable {

		@Override
		public void run() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recentPoints.clear();
					handler.postDelayed(clearRunnable, clearDelayMs);
				}
			}, clearDelayMs);
		}
	}

	public void loadFixedData() {
		try {
			Logger.error(LOG_TAG + " LoadFixedData");

			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// Raised priority for the extraction work on this pool thread.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

					SharedPreferences dbPreferences = appContext.getSharedPreferences("db_pref", Context.MODE_PRIVATE);
					// The flag defaults to true, so the first run extracts; it is set false after
					// a successful extraction and set true again by releaseDatabase after an
					// upgrade.
					boolean needUpdate = dbPreferences.getBoolean("fixdb_update", true);

					if (needUpdate) {
						// Kept in the field so releaseDatabase can remove the extraction output
						// later.
						dbHelper = new DatabaseExtractor(appContext, null);

						long startTime = System.currentTimeMillis();
						boolean result = dbHelper.extract();
						Logger.error(LOG_TAG + "预警数据还原 result is " + result);
						Logger.error(LOG_TAG + "预警原始数据创建时间 is " + (System.currentTimeMillis() - startTime) + "ms");

						// On failure the flag stays true, so extraction is tried again on the next
						// start.
						if (result) {

							ThreadPoolUtils.execute(new Runnable() {
								@Override
								public void run() {
									try {
										database.logCounts();
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
							});

							// commit writes the flag synchronously, which is fine on this
							// background thread.
							SharedPreferences.Editor editor = dbPreferences.edit();
							editor.putBoolean("fixdb_update", false);
							editor.commit();
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the shared database instance and opens it; any failure is logged and the field stays
	 * assigned, so later queries depend on hasData.
	 */
	public void initDatabase() {
		
		database = RoadInfoDatabase.getInstance(appContext);

		try {
			database.open();
			database.logCounts();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void releaseDatabase() {
		// Runs only if this process extracted the database.
		if (dbHelper != null) {
			dbHelper.deleteEncryptResult();
		}

		if (database != null) {

			database.close();

			// After an app upgrade the database is deleted and the flag is set, so the next
			// start extracts it again.
			if (RadarConfig.appUpgraded) {
				database.deleteDatabase();
				SharedPreferences dbPreferences = appContext.getSharedPreferences("db_pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = dbPreferences.edit();
				editor.putBoolean("fixdb_update", true);
				editor.commit();
			}

		}
	}

	/**
	 * The push key is read from the manifest meta-data. pushStarted keeps startWork from running
	 * twice, and stopPushService resets it.
	 */
	public void initPushService() {
		Logger.error(LOG_TAG + " initPushService key = "
				+ AppMetaData.getMetaData(appContext, "com.baidu.lbsapi.API_KEY"));

		if (RadarConfig.pushEnabled == 1 && !pushStarted) {
			PushManager.startWork(appContext, 0, AppMetaData.getMetaData(appContext, "com.baidu.lbsapi.API_KEY"));

			pushStarted = true;
		}
	}

	public void stopPushService() {
		if (RadarConfig.pushEnabled == 1 && pushStarted) {
			PushManager.stopWork(appContext);
			pushStarted = false;
		}
	}

	public void stopServices() {
		// The 180 s cycle is cancelled only through clearRunnable.
		if (clearScheduled) {
			handler.removeCallbacks(clearRunnable);
			clearScheduled = false;
		}

		stopLocationTracking();

		// The serial service was started as well as bound, so it is stopped explicitly; unbinding
		// alone would leave a started service running.
		if (serialBound) {
			Logger.warn(LOG_TAG + "Unbinding from serial service");
			appContext.unbindService(serialConnection);
			Intent serialIntent = new Intent(appContext, SerialService.class);
			appContext.stopService(serialIntent);
			serialBound = false;
		}

		// The Bluetooth service is only unbound, not stopped.
		if (bluetoothBound) {
			Logger.warn(LOG_TAG + "Unbinding from bluetooth service");
			appContext.unbindService(bluetoothConnection);
			bluetoothBound = false;
		}
	}

	public void bindSerialService() {
		Intent serialIntent = new Intent(appContext, SerialService.class);
		// startService keeps the serial service alive independently of the binding;
		// BIND_AUTO_CREATE creates it if needed.
		appContext.startService(serialIntent);
		appContext.bindService(serialIntent, serialConnection, Context.BIND_AUTO_CREATE);

		// 600 × 1000 ms, ten minutes after binding.
		handler.postDelayed(dataCheckRunnable, 600 * 1000);
	}


	public void clearFloatingIcons() {
		try {
			// Icon calls reach the service only while bound.
			if (serialBound) {
				serialService.clearIcons();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * preAngle is the bearing from the current fix to the point and farPoint carries the car's
	 * heading. The point alarms only when preAngle lies inside the heading cone and the point is
	 * closer than the alarm distance.
	 */
	public boolean isInAlarmRange(int speed, int preAngle, LocationInfo alertPoint, LocationInfo farPoint) {
		boolean alarm = false;
		boolean inAngle = false;

		// Example: 80 km/h with a nonzero limit and warn type other than 1 gives 500 m; a point
		// 450 m away gets an 11° cone and, if in the cone, alarms because 450 < 500.
		int alarmDistance = getAlarmDistance(speed, alertPoint);
		Logger.error(LOG_TAG + " alarmDistance is " + alarmDistance);

		if (alarmDistance >= 0) {
			// The value passed here is the point's distance in metres (set by setDistance in
			// processLocation), not the car speed. Nearer points therefore get a wider cone, e.g.
			// 150 m → 25° and 750 m → 7°.
			int alarmAngle = getAlarmAngle(alertPoint.getDistance());
			// headingRange returns the lower and upper bounds of the cone around the car's
			// heading.
			int[] angles = GeoUtils.headingRange((int) farPoint.getBearing(), alarmAngle);
			Logger.error(LOG_TAG + " alarmAngle is " + alarmAngle + " angleRange is " + angles[0] + " and "
					+ angles[1]);

			// Bounds with angles[0] > angles[1] wrap past 0°, e.g. 350 and 20, so either side of
			// north matches; otherwise both bounds must hold. Both ends are inclusive.
			if (angles[0] > angles[1]) {
				if (preAngle >= angles[0] || preAngle <= angles[1]) {
					inAngle = true;
				} else {
					Logger.error(LOG_TAG + " out of angle ");
				}
			} else {
				if (preAngle >= angles[0] && preAngle <= angles[1]) {
					inAngle = true;
				} else {
					Logger.error(LOG_TAG + " out of angle ");
				}
			}
			
			if (inAngle) {
				// Strictly less: a point exactly at the alarm distance does not alarm.
				if (alertPoint.getDistance() < alarmDistance) {
					alarm = true;
					Logger.error(LOG_TAG + " in range ");
				} else {
					Logger.error(LOG_TAG + " out of alarmDistance ");
				}
			}
		} else {
			Logger.error(LOG_TAG + " out of alarmDistance ");
		}
		return alarm;
	}

	public boolean canAnnounce(int speed, LocationInfo safePoint, LocationInfo farPoint) {
		boolean canAnnounce = false;

		// No new point is picked below 10 km/h or while an alert is being spoken.
		if (speed >= 10) {
			if (speaking) {
				Logger.error(LOG_TAG + "语音播报中~");
			} else {
				canAnnounce = true;
			}
		}
		return canAnnounce;
	}

	/**
	 * Checks that an already locked point still lies within a fixed 60 cone around the car's
	 * heading; this is wider than the alarm cones, so a locked point stays locked after it would
	 * fail isInAlarmRange.
	 */
	public boolean isWithinLockAngle(LocationInfo lockedPoint, LocationInfo farPoint) {
		boolean safe = false;
		int preAngle = calculateBearing(farPoint, lockedPoint);
		int lockAngle = 60;
		int[] angles = GeoUtils.headingRange((int) farPoint.getBearing(), lockAngle);

		Logger.error(LOG_TAG + " lockRange is " + angles[0] + " and " + angles[1]);
		// The same wrap handling as isInAlarmRange, written as the inverse: outside the bounds
		// means unlocked, and the bounds themselves count as inside.
		if (angles[0] > angles[1]) {
			if (preAngle < angles[0] && preAngle > angles[1]) {
				Logger.error(LOG_TAG + " out of lock angle ");
			} else {
				safe = true;
			}
		} else {
			if (preAngle < angles[0] || preAngle > angles[1]) {
				Logger.error(LOG_TAG + " out of lock angle ");
			} else {
				safe = true;
			}
		}
		return safe;
	}

	public void processLocation(LocationInfo location) {
		int speed = (int) location.getSpeed();
		// Negative speeds count as 0, so they take the same skip path as a stopped car.
		if (speed < 0) {
			speed = 0;
		}

		LocationInfo nearPoint;
		nearPoint = new LocationInfo();

		// Only moving GPS fixes are matched. Any other fix leaves every point record untouched, so
		// a car stopped at a light keeps its locked point.
		if (speed != 0 && location.getSource() == LocationInfo.LocationType.GPS) {

			Logger.error(LOG_TAG + "计算当前位置附近最近点..." + "当前速度 " + speed + " km/h  \n "
					+ location.getLatitude() + " " + location.getLongitude() + " " + location.getBearing());

			// Stored before the early return below, so the refresh loop can run its first query
			// around this fix.
			copyPoint(lastGpsPoint, location);

			// Before the first query there is nothing to match and nothing is reset; an empty
			// list, by contrast, resets all points.
			if (nearbyPoints == null) {
				return;
			} else if (nearbyPoints.size() > 0) {
				int dis = -1;
				// 计算当前位置最近测速点
				for (LocationInfo item : nearbyPoints) {
					// The distance in metres from the current fix. Later steps and buildAlertText
					// read it back.
					item.setDistance((int) GeoUtils.distanceMeters(Double.valueOf(location.getLatitude()),
							Double.valueOf(location.getLongitude()) , Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude())));

					// Bearing from the car to the point, compared against the car's own heading
					// inside isInAlarmRange.
					int preAngle = calculateBearing(location, item);
					
					Logger.info(LOG_TAG + " lat is " + item.getLatitude() + " lng is " + item.getLongitude() + " dir is "
							+ item.getBearing() + " distance is " + item.getDistance() + " degree is " + preAngle
							+ " speed limit is " + item.getSpeedLimit() + " wtype is " + item.getWarnType());

					// Points equal to the recorded speed-limit-0 point are skipped, so it is not
					// announced again while it stays recorded.
					if (isInAlarmRange(speed, preAngle, item, location)) {
						if (lastSafetyPoint.getLongitude() == null
								|| isPointChanged(item, lastSafetyPoint)) {
							
							// In violation alert mode, points with speed limit 0 are never
							// candidates.
							if (RadarConfig.alertMode == RadarSettingsFragment.AlertMode.VIOLATATION.ordinal()
									&& item.getSpeedLimit() != null
									&& Integer.valueOf(item.getSpeedLimit()) == 0) {
								
								Logger.error(LOG_TAG + "过滤安全点");
								continue;
							}

							// A point at distance 0 is excluded; among the rest, the strictly
							// nearest wins and ties keep the first in list order.
							if(item.getDistance() > 0){
								if(dis == -1 || item.getDistance() < dis ){
									dis = item.getDistance();
									copyPoint(nearPoint, item);

								}
							}
						} else {
							Logger.verbose(LOG_TAG + "同一个安全点不重复播报");
						}
					}
				}

				// A locked point still inside the 60 cone replaces the loop's candidate and gets a
				// fresh distance. The speed-limit-0 point is checked first. With neither locked, a
				// candidate is used only when canAnnounce allows it; otherwise the method returns
				// and keeps all records.
				if (lastSafetyPoint.getLongitude() != null) {
					if (isWithinLockAngle(lastSafetyPoint, location)) {
						Logger.error(LOG_TAG + " 锁定安全点");
						copyPoint(nearPoint, lastSafetyPoint);
						nearPoint.setDistance((int) GeoUtils.distanceMeters(
								Double.valueOf(lastSafetyPoint.getLatitude()),
								Double.valueOf(lastSafetyPoint.getLongitude()),
								Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())));
					}
				} else if (lastViolationPoint.getLongitude() != null) {
					if (isWithinLockAngle(lastViolationPoint, location)) {
						Logger.error(LOG_TAG + " 锁定违章点");
						copyPoint(nearPoint, lastViolationPoint);
						nearPoint.setDistance((int) GeoUtils.distanceMeters(
								Double.valueOf(lastViolationPoint.getLatitude()),
								Double.valueOf(lastViolationPoint.getLongitude()),
								Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())));
					}
				} else if (!canAnnounce(speed, nearPoint, location)) {
					return;
				}

				// An empty nearPoint means nothing qualified and nothing was locked, so every
				// record is reset at the end.
				if (nearPoint.getLongitude() != null && nearPoint.getLatitude() != null) {
					Logger.info(LOG_TAG + "符合的最近点 Lat is " + nearPoint.getLatitude() + " Lng is "
							+ nearPoint.getLongitude() + "\n Wtype is " + nearPoint.getWarnType() + " SpeedLimit is "
							+ nearPoint.getSpeedLimit() + "\n Dir is " + nearPoint.getBearing() + " Distance is "
							+ nearPoint.getDistance());

					Logger.error(LOG_TAG + "当前位置点 Lat is " + location.getLatitude() + " Lng is "
							+ location.getLongitude() + "\n Wtype is " + location.getWarnType() + " SpeedLimit is "
							+ location.getSpeedLimit() + "\n Dir is " + location.getBearing() + " Distance is "
							+ location.getDistance());

					Logger.debug(LOG_TAG + "上一安全点 Lat is " + lastSafetyPoint.getLatitude() + " Lng is "
							+ lastSafetyPoint.getLongitude() + "\n Wtype is " + lastSafetyPoint.getWarnType()
							+ " SpeedLimit is " + lastSafetyPoint.getSpeedLimit() + "\n Dir is "
							+ lastSafetyPoint.getBearing() + " Distance is " + lastSafetyPoint.getDistance());

					Logger.debug(LOG_TAG + "上一违章点 Lat is " + lastViolationPoint.getLatitude() + " Lng is "
							+ lastViolationPoint.getLongitude() + "\n Wtype is " + lastViolationPoint.getWarnType()
							+ " SpeedLimit is " + lastViolationPoint.getSpeedLimit() + "\n Dir is "
							+ lastViolationPoint.getBearing() + " Distance is " + lastViolationPoint.getDistance());

					// Speed limit 0 selects the first branch; any other limit is handled as a
					// violation point below.
					if (Integer.valueOf(nearPoint.getSpeedLimit()) == 0) {
						if (lastSafetyPoint.getLongitude() != null
								&& nearPoint.getLongitude() != null) {
							if (isPointChanged(nearPoint, lastSafetyPoint)) {
								// The distance is set first so clearSafetyPoint's -9999 guard
								// passes and the old point is actually moved to cancelledPoint.
								lastNearestDistance = nearPoint.getDistance();

								clearSafetyPoint();

								Logger.info(LOG_TAG + "清除以获取最近安全点 " + nearPoint.getLatitude() + " "
										+ nearPoint.getLongitude() + " " + nearPoint.getDistance()
										+ " LastNearestSaftPoint " + lastSafetyPoint.getLatitude() + " "
										+ lastSafetyPoint.getLongitude() + " mLastNearestDistance " + lastNearestDistance);
							}
						} else {
							Logger.info(LOG_TAG + "初始获取最近安全点 " + nearPoint.getLatitude() + " "
									+ nearPoint.getLongitude() + " " + nearPoint.getDistance());

							// A point just cleared is not announced again; an empty cancelledPoint
							// always counts as changed.
							if (isPointChanged(nearPoint, cancelledPoint)) {
								resetAlertPoints();

								copyPoint(lastSafetyPoint, nearPoint);
								lastNearestDistance = nearPoint.getDistance();

								copyPoint(alertPoint, nearPoint);

								announceAlarm(speed, true);

								// In this call clearViolationPoint sets lastNearestDistance to
								// -9999, so clearSafetyPoint then does nothing: lastSafetyPoint
								// stays recorded, which the duplicate check in the loop relies on,
								// and cancelledPoint is emptied.
								resetAlertPoints();
							}
						}
					} else if(lastViolationPoint.getLongitude() != null && nearPoint.getLongitude() != null){
						// A different point replaces the locked one only after clearing, so it is
						// picked up on a later fix through the initial branch.
						if (isPointChanged(nearPoint, lastViolationPoint)) {

							clearViolationPoint();

							Logger.info(LOG_TAG + "清除以重新获取最近违章点 " + nearPoint.getLatitude() + " "
									+ nearPoint.getLongitude() + " " + nearPoint.getDistance());

						} else {
							Logger.info(LOG_TAG + "更新最近违章点距离 " + nearPoint.getLatitude() + " "
									+ nearPoint.getLongitude() + " " + nearPoint.getDistance());

							// A positive change means the car is moving away from the locked
							// point. Example: 420 m then 380 m gives -40 and updates the point; a
							// next fix at 395 m gives +15 and clears it.
							distanceDelta = nearPoint.getDistance() - this.lastNearestDistance;

							Logger.error(LOG_TAG + " detal " + distanceDelta + " near dist "
									+ (nearPoint.getDistance()) + " LastNearDist "
									+ (lastNearestDistance));

							if (distanceDelta > 0 && lastNearestDistance != -9999) {
								clearViolationPoint();
							} else {
								// Approaching the same point updates the UI only; announceAlarm
								// with false speaks nothing.
								this.lastNearestDistance = nearPoint.getDistance();
								copyPoint(alertPoint, nearPoint);

								announceAlarm(speed, false);
							}
						}
					}else{
						Logger.info(LOG_TAG + "初始获取最近违章点 " + nearPoint.getLatitude() + " "
								+ nearPoint.getLongitude() + " " + nearPoint.getDistance());
						Logger.info(LOG_TAG + "上次取消点 " + cancelledPoint.getLatitude() + " "
								+ cancelledPoint.getLongitude() + " " + cancelledPoint.getDistance());
						// A point just passed and cleared is not picked again.
						if (isPointChanged(nearPoint, cancelledPoint)) {
							this.lastNearestDistance = nearPoint.getDistance();

							// Since lastNearestDistance was just set, this always moves any
							// speed-limit-0 point into cancelledPoint and sets the sentinel, which
							// the next assignment overwrites.
							clearSafetyPoint();

							
							copyPoint(lastViolationPoint, nearPoint);
							this.lastNearestDistance = nearPoint.getDistance();

							copyPoint(alertPoint, nearPoint);

							// The first sighting of a violation point is announced aloud; later
							// fixes only update its distance.
							announceAlarm(speed, true);
						}
					}
				} else {
					Logger.verbose(LOG_TAG + "未找到符合的点");
					// Nothing qualifies, so both locks are cleared and the cancelled record is
					// emptied, letting a passed point be announced again on a later approach.
					resetAlertPoints();
				}
			} else {
				Logger.verbose(LOG_TAG + "附近列表为空");
				resetAlertPoints();
			}
		}
	}
	
	/**
	 * 清除当前最近安全点播报，如果在同一个播报点位置，不会引起重复播报
	 */
	private void clearSafetyPoint(){
		// The sentinel guard makes clearing happen once. Setting -9999 also releases the TTS
		// thread from its wait, which then plays the falling sound.
		if (this.lastNearestDistance != -9999) {
			
			Logger.error(LOG_TAG + "取消当前安全点");
			copyPoint(cancelledPoint, lastSafetyPoint);
			resetPoint(lastSafetyPoint);

			this.lastNearestDistance = -9999;
		}
	}
	
	/**
	 * 清除当前最近违章点播报，如果在同一个播报点位置，不会引起重复播报
	 */
	private void clearViolationPoint(){
		// Same once-only rule as clearSafetyPoint. The passed point moves to cancelledPoint so the
		// next fixes do not announce it again.
		if (this.lastNearestDistance != -9999) {
			
			Logger.error(LOG_TAG + "取消当前违章点");
			copyPoint(cancelledPoint, lastViolationPoint);
			resetPoint(lastViolationPoint);

			this.lastNearestDistance = -9999;
		}
	}
	
	/**
	 * Copies field by field into the first argument, so the fixed point records stay the same
	 * objects.
	 */
	private void copyPoint(LocationInfo newPoint, LocationInfo oldPoint){
		newPoint.setLongitude(oldPoint.getLongitude());
		newPoint.setLatitude(oldPoint.getLatitude());
		newPoint.setBearing(oldPoint.getBearing());
		newPoint.setSpeed(oldPoint.getSpeed());
		newPoint.setWarnType(oldPoint.getWarnType());
		newPoint.setSpeedLimit(oldPoint.getSpeedLimit());
		newPoint.setDistance(oldPoint.getDistance());
		newPoint.setTime(oldPoint.getTime());
	}
	
	/**
	 * Order matters: clearViolationPoint runs first and sets -9999, so clearSafetyPoint does
	 * nothing unless no violation point was being tracked.
	 */
	private void resetAlertPoints(){
		clearViolationPoint();
		clearSafetyPoint();
		resetPoint(cancelledPoint);
	}

	/**
	 * 播报电子眼信息
	 * 
	 * @param speed
	 *            车速
	 * @param isEye
	 *            是否是电子眼
	 */
	private void announceAlarm(int speed, boolean isEye) {
		// isEye false only updates the UI; only isEye true builds text and may speak.
		if (isEye) {
			Logger.verbose(LOG_TAG + "播报进入声音");

			// The text comes from alertPoint, so callers must copy the chosen point into it first.
			String text = buildAlertText(speed, alertPoint);
			boolean alarm = true;

			// edogMute -1 mutes, -2 always announces, and any other value announces only above
			// that speed. This check applies only when edogSetting is 1.
			if (RadarConfig.edogSetting == 1) {
				if (RadarConfig.edogMute == -1) {
					alarm = false;
				} else if (RadarConfig.edogMute == -2) {
					alarm = true;
				} else {
					// Example: edogMute 40 at exactly 40 km/h stays silent; at 41 km/h it speaks.
					if (speed > RadarConfig.edogMute) {
						alarm = true;
					} else {
						alarm = false;
					}
				}
			}

			if (alarm) {
				// An alert that arrives while another is being spoken is dropped, not queued.
				if (!speaking) {
					sendTtsMessage(text, -1, Integer.valueOf(alertPoint.getWarnType()), speed, true);
				}
			}
		}

		// The listener gets every update, spoken or not.
		if (listener != null) {
			listener.onFixDataUpdate(alertPoint);
		}
	}

	/**
	 * Construct message string given point data
	 * 
	 * @param currentSpeed
	 *            current location speed
	 * @param point
	 *            the point of interest containing speed/etc info
	 * @return a formatted string
	 */
	private String buildAlertText(int currentSpeed, LocationInfo point) {
		Logger.warn(LOG_TAG + "speed limit " + point.getSpeedLimit() + " mute setting " + RadarConfig.radarMute);
		// Both values are parsed from strings, so a non-numeric warn type or speed limit throws
		// here.
		int warnType = Integer.valueOf(point.getWarnType());
		int speedLimit = Integer.valueOf(point.getSpeedLimit());
		int aheadDistance = point.getDistance();
		String text = null;

		// round the alert distance to the nearest 100 meters
		aheadDistance = ((aheadDistance + 50) / 100) * 100;

		// A point under 50 m away rounds to 0 and produces no text; the TTS thread skips a null
		// text.
		if (aheadDistance == 0) {
			text = null;
		} else {
			int alertDistance = aheadDistance;
			String distance = "前方" + aheadDistance + "米";

			// 200 m uses a fixed wording instead of the number.
			if (alertDistance == 200) {
				distance = "前方两百米";
			}

			// Warn types above 20 drop the distance from the text, leaving only the "前方" prefix.
			if(warnType > 20){
				distance = "前方";
			}

			// Unlisted warn types produce null, so nothing is spoken for them.
			switch (warnType) {
			case 1:
				text = distance + "闯红灯拍照";
				break;
			case 2:
				text = distance + "固定测速";
				break;
			case 4:
				text = distance + "桥上固定测速";
				break;
			case 5:
				text = distance + "桥下闯红灯拍照";
				break;
			case 8:
				text = distance + "流动测速路段";
				break;
			case 10:
				text = distance + "区间测速起点";
				break;
			case 11:
				text = distance + "区间测速终点";
				break;
			case 50:
				text = distance + "铁路道口";
				break;
			case 51:
				text = distance + "事故多发路段";
				break;
			case 52:
				text = distance + "公交车专用道";
				break;
			case 53:
				text = distance + "有加油站";
				break;
			case 54:
				text = distance + "有收费站";
				break;
			case 55:
				text = distance + "有服务区";
				break;
			case 56:
				text = distance + "隧道入口";
				break;
            case 62:
                text = distance + "有学校";
                break;
            case 66:
                text = distance + "单行道";
                break;
			case 69:
                text = distance + "有监控";
                break;
            case 70:
                text = distance + "禁止停车";
                break;
            case 71:
                text = distance + "有压线拍照";
                break;
			default:
				text = null;
				break;
			}

			if (text != null) {
				// The limit is appended only for warn types below 20 with a nonzero limit.
				// Example: type 2, limit 80, at 460 m gives "前方500米固定测速 限速80"; a limit of 110 or
				// 120 also gets the "公里" unit.
				if(speedLimit != 0 && warnType < 20 ){
					if (speedLimit == 110 || speedLimit == 120) {
						text = text + " 限速" + speedLimit + "公里";
					} else {
						text = text + " 限速" + speedLimit;
					}
				}
			}
		}

		return text;
	}

	/**
	 * Plays the short repeat tone on bandPlayer, using the same stop-and-volume steps as
	 * playBandSound.
	 */
	public void playDingSound() {
		AssetManager assetManager = appContext.getAssets();

		if (bandPlayer == null) {
			bandPlayer = new MediaPlayer();
		}

		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		}

		if (fixedPlayer != null && fixedPlayer.isPlaying()) {
			fixedPlayer.stop();
			speaking = false;
		}
		
		try {
			// Skipped if a band sound is still playing, so repeated pulses do not cut it off.
			if (!bandPlayer.isPlaying()) {
				Logger.error(LOG_TAG + " play ding start");
				AssetFileDescriptor afd = assetManager.openFd("raise1.mp3");
				bandPlayer.reset();
				bandPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				bandPlayer.prepare();
				bandPlayer.start();

				bandPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						Logger.error(LOG_TAG + " play ding stopped");
						if (audioManager != null) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, -1, 0);
						}
					}
				});
			}
		} catch (IOException e) {
			Logger.logException(e);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Plays the passed-point sound on fixedPlayer; its completion ends the speaking window that
	 * the TTS thread opened for warn types below 20.
	 */
	public void playFallSound() {
		long startTime = System.currentTimeMillis();

		AssetManager assetManager = appContext.getAssets();

		if (fixedPlayer == null) {
			fixedPlayer = new MediaPlayer();
		}

		try {
			// When fixedPlayer is busy nothing plays and no completion listener is set, so
			// speaking is not cleared by this call.
			if (!fixedPlayer.isPlaying()) {
				AssetFileDescriptor afd = assetManager.openFd("fall.mp3");
				fixedPlayer.reset();
				fixedPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				fixedPlayer.prepare();

				fixedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						speaking = false;
					}
				});

				fixedPlayer.start();
			}

		} catch (IOException e) {
			Logger.logException(e);
		} catch (Exception e) {
			Logger.logException(e);
		}

		long endTime = System.currentTimeMillis();

		Logger.verbose(LOG_TAG + " stopFixedDataSound fall time is " + (endTime - startTime) + " ms ");
	}

	/**
	 * Plays the lead-in tone before an alert; speed is only logged.
	 */
	public void playRaiseSound(int speed) {
		Logger.warn(LOG_TAG + "play sound speed = " + speed);
		long startTime = System.currentTimeMillis();

		AssetManager assetManager = appContext.getAssets();
		
		if (fixedPlayer == null) {
			fixedPlayer = new MediaPlayer();
		}
		
		try {

			AssetFileDescriptor afd = assetManager.openFd("raise2.mp3");
			// Unlike playFallSound there is no isPlaying check, so this restarts fixedPlayer even
			// mid-sound. Only IOException is caught here.
			fixedPlayer.reset();
			fixedPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			fixedPlayer.prepare();

			fixedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {

				}
			});
			fixedPlayer.start();
			

		} catch (IOException e) {
			Logger.logException(e);
		}

		long endTime = System.currentTimeMillis();
		Logger.verbose(LOG_TAG + " startFixedDataSound raise time is " + (endTime - startTime) + " ms ");
	}

	/**
	 * Returns the compass bearing in whole degrees from the first point to the second, in the
	 * range 0 to 359, with coordinates parsed from strings.
	 */
	public int calculateBearing(LocationInfo from, LocationInfo to) {
		// get from coordinates in double
		double fromLat = Double.valueOf(from.getLatitude());
		double fromLng = Double.valueOf(from.getLongitude());

		// get to coordinates in double
		double toLat = Double.valueOf(to.getLatitude());
		double toLng = Double.valueOf(to.getLongitude());

		// handle extra edge case immediately
		if (fromLat == toLat) {
			// Equal latitudes are answered directly because the formula divides by the latitude
			// difference: identical points give 0, east gives 90, west gives 270.
			if (fromLng == toLng) {
				return 0;
			} else if (fromLng < toLng) {
				return 90;
			} else {
				return 270;
			}
		}

		// otherwise calculate bearing
		double fromLatRad = fromLat * (Math.PI / 180) / 100000;
		double toLatRad = toLat * (Math.PI / 180) / 100000;
		// The arctangent of the longitude difference over the latitude difference, scaled by a
		// cosine factor, lies between -90 and 90. Example: from lat 0, lng 0 to lat 1, lng 1 gives
		// about 45.
		double degrees = Math.atan((fromLng * (Math.PI / 180) / 100000 - (Math.PI / 180) * toLng / 100000)
				/ (fromLatRad - toLatRad) * Math.cos((fromLatRad + toLatRad) / 2.0)) * (180 / Math.PI);

		// Moving south adds 180, e.g. to lat -1, lng 1 gives about -45 + 180 = 135. Moving north
		// with a negative result adds 360, e.g. to lat 1, lng -1 gives 315.
		if (fromLat > toLat) {
			degrees = degrees + 180.0;
		} else {
			if (degrees < 0.0) {
				degrees = degrees + 360.0;
			}
		}

		return (int) degrees;
	}
	
	/**
	 * Reacts to the car's audio and sleep broadcasts by switching RadarConfig.announceEnabled and
	 * silencing playback when announcements are turned off.
	 */
	public class AlertReceiver extends BroadcastReceiver {
		AlertReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.anan.action_AUDIO_PLAY_OPEN_ACTION".equals(action)){
				RadarConfig.announceEnabled = true;
			} else if("com.car.wakeup".equals(action)){
				RadarConfig.announceEnabled = true;
			}else if("com.anan.action_AUDIO_PLAY_CLOSE_ACTION".equals(action)){
				// Stopping both players and the TTS silences everything at once;
				// IllegalStateException is caught because MediaPlayer's isPlaying and stop throw
				// it when the player is in an invalid state.
				try{
						RadarConfig.announceEnabled = false;
						if(fixedPlayer != null && fixedPlayer.isPlaying()){
							fixedPlayer.stop();
						}
						if(bandPlayer != null && bandPlayer.isPlaying()){
							bandPlayer.stop();
						}
						Log.i("是否播报", RadarConfig.announceEnabled + "");
						BNTTSPlayer.stopTTS();
				}catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}else if("com.car.gotosleep".equals(action)){
				try{
					RadarConfig.announceEnabled = false;
					if(fixedPlayer != null && fixedPlayer.isPlaying()){
						fixedPlayer.stop();
					}
					if(bandPlayer != null && bandPlayer.isPlaying()){
						bandPlayer.stop();
					}
					
					Log.i("是否播报", RadarConfig.announceEnabled + "");
					BNTTSPlayer.stopTTS();
				}catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Registered on the activity at creation with the four actions the receiver handles.
	 */
	private void registerAlertReceiver(){
		receiver = new AlertReceiver();
		actionFilter = new IntentFilter();
		actionFilter.addAction("com.anan.action_AUDIO_PLAY_CLOSE_ACTION");
		actionFilter.addAction("com.anan.action_AUDIO_PLAY_OPEN_ACTION");
		actionFilter.addAction("com.car.wakeup");
		actionFilter.addAction("com.car.gotosleep");
		getActivity().registerReceiver(receiver, actionFilter);
	}
}
