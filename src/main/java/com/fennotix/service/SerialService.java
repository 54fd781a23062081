/*
 * Reads byte chunks from a serial port on a background thread, turns each into a status code from
 * 0 to 3, swaps the image of a floating overlay icon to match, and sends the code to listeners
 * registered through the binder. onCreate opens the port and starts ReadThread, which sends each
 * chunk to handleRadarData in RadarConfig.testMode and to handleSerialData otherwise. Both parsers
 * store key_h and key_l from key frames, XOR later payloads with them, and match the decoded text
 * against fixed strings. Icon changes go through a Handler that exists only after a client calls
 * registerCallback, so no icon updates happen before then. The icon is dragged by touch and its
 * position kept in SharedPreferences; onStartCommand keeps the service in the foreground and
 * onDestroy interrupts the threads and closes the port.
 */
package com.fennotix.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import android_serialport_api.SerialPort;

import com.baidu.navisdk.R;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;
import com.fennotix.common.RadarConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class SerialService extends Service {

    private static final String logTag = SerialService.class.getSimpleName() + "-";
    /**
     * Input stream of the open port, set in onCreate; ReadThread exits as soon as it finds this
     * null, which is the case when opening the port failed.
     */
    private InputStream serialInput;

    private WindowManager windowManager;
    /**
     * Overlay icons currently added to the WindowManager; addIcon keeps at most one, and
     * scheduleIconRefresh keeps rescheduling itself only while this list is non-empty.
     */
    private List<ImageView> iconViews = new ArrayList<ImageView>();
    private PackageManager packageManager;
    private SharedPreferences preferences;
    private String path = Environment.getExternalStorageDirectory() + "/";
    
    /**
     * Created in registerCallback on the calling thread's Looper; setIconDrawable and
     * scheduleIconRefresh do nothing while it is null, and each registration replaces it.
     */
    private Handler handler = null;


    /**
     * Cached by openPort and cleared by closePort, so at most one port object is held at a time.
     */
    private SerialPort serialPort = null;
    private android_serialport_api.a portControl = null;
    private ReadThread readThread;
    private IdleThread idleThread;

    private boolean started = false;
    
    /**
     * XOR key bytes taken from the latest key frame; even payload positions are XORed with key_h
     * and odd ones with key_l. Both start at 0xFF until a key frame arrives.
     */
    public byte key_h = (byte) 0xFF;
    public byte key_l = (byte) 0xFF;

    /**
     * Returns the cached port when one exists, without looking at path, baudRate or flags; a new
     * SerialPort is built only when the field is null. An IOException from the constructor
     * propagates to onCreate.
     */
    private SerialPort openPort(String path, int baudRate, int flags)
        throws IOException
    {
        if ( serialPort == null ){
            serialPort = new SerialPort(new File(path), baudRate, flags);
        }

        return serialPort;
    }

    /**
     * An ID of 0 goes straight to getPrimaryIconRes, any other ID is looked up in the named
     * package, and a null lookup result falls back to getPrimaryIconRes as well, so a drawable is
     * returned either way.
     */
    private Drawable loadIcon(String packageName, int packageIconID) {
        Drawable imageDraw;
        if( packageIconID == 0 ) {
            // The resource ID was not found, let's load the icon of the application
            // instead.
            Logger.error(logTag + "Resource ID not found, attempting to load package icon");
            imageDraw = getResources().getDrawable(getPrimaryIconRes());
        }
        else {
            // Retrieve the package from the resource
            Logger.error(logTag + "Loading image using Resource ID");
            imageDraw = loadPackageIcon(packageName, packageIconID);
        }
        if(imageDraw == null) {
            // If no image could be loaded, then assign a default image.
            Logger.error(logTag + "Using default image for icon");
            imageDraw = getResources().getDrawable(getPrimaryIconRes());
        }

        return imageDraw;
    }

    /**
     * Uses wrap-content size, a phone-type window that does not take focus, translucent pixels and
     * top-left gravity, so x and y are offsets from the top-left corner. Only the pair -1, -1
     * counts as no saved position; then y is 100 dp times the icon count. addIcon adds the view to
     * iconViews before calling this, so with one icon at density 2.0 y is 200 px and x keeps its
     * default of 0.
     */
    private void configureLayout(WindowManager.LayoutParams params, int x, int y) {
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width  = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type   = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags  = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if( x == -1 && y == -1 ) {
            // No saved location: stack the icons vertically
        	params.y = dpToPx(100) * iconViews.size();
        } else {
            params.x = x;
            params.y = y;
        }
    }

    /**
     * Starts the package's launch activity; a package without a launch intent is ignored.
     */
    private void launchApp(String packageName) {
        Intent i = packageManager.getLaunchIntentForPackage(packageName);
        if (i != null){
            startActivity(i);
        }
    }

    /**
     * Places the icon for the given package on the screen, unless an icon is already shown.
     */
    private void addIcon(final String packageName, int packageIconID, int x, int y) {
        // The size check keeps a single icon: further calls while one is shown do nothing, and
        // clearIcons must run before another can be added.
        if(iconViews.size() < 1) {
            Logger.warn(logTag + "addIconToScreen");
            final ImageView icon = new ImageView(this);
            // Added to the list before configureLayout so the stacking offset already counts this
            // icon.
            iconViews.add(icon);

            final Drawable tmpDraw =  loadIcon(packageName, packageIconID);
            icon.setImageDrawable(tmpDraw);
            icon.setTag(new IconTag(icon, tmpDraw, packageName));
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            // Restore the location from the Shared Preferences. If the x & y does not
            // exist, then just use whatever location was provided by default
            int savedX = preferences.getInt("icon_x", -1);
            int savedY = preferences.getInt("icon_y", -1);
            Logger.info(logTag + " restore x " + savedX + " y " + savedY );
            // -1 is the getInt default when no drag has been saved yet, which is exactly the pair
            // configureLayout treats as no position.
            configureLayout(layoutParams, savedX, savedY);

            // Adding the view shows it as its own overlay window; scheduleIconRefresh then starts
            // the 8-second image reset loop for it.
            windowManager.addView(icon, layoutParams);
            scheduleIconRefresh();

            ViewConfiguration.get(icon.getContext());
            // System long-press and tap timeouts, used on ACTION_UP to classify a short movement
            // by the gesture's duration.
            final int longPress = ViewConfiguration.getLongPressTimeout();
            final int tapOut = ViewConfiguration.getTapTimeout();

            // Set the icon to allow the user to move the icon or launch the package.
            icon.setOnTouchListener(new View.OnTouchListener() {
                private int lastX;
                private int lastY;
                private float downX;
                private float downY;

                // The same LayoutParams object passed to addView, so changes made while dragging
                // are what updateViewLayout applies and what is later saved.
                private WindowManager.LayoutParams params = layoutParams;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        	Logger.warn(logTag + "Action Down");
                            // Records the window position and the raw screen coordinates at
                            // touch-down; ACTION_MOVE adds the pointer's offset from downX, downY
                            // to lastX, lastY.
                            this.lastX = this.params.x;
                            this.lastY = this.params.y;
                            this.downX = event.getRawX();
                            this.downY = event.getRawY();
                            return false;

                        case MotionEvent.ACTION_MOVE:
                        	Logger.warn(logTag + "Action Move");
                            // Example: down at raw (300, 400) with the window at (0, 200), then a
                            // move to (350, 420) places the window at (50, 220). Raw coordinates
                            // are used because the view itself moves under the finger.
                            this.params.x = this.lastX + (int)(event.getRawX() - this.downX);
                            this.params.y = this.lastY + (int)(event.getRawY() - this.downY);
                            windowManager.updateViewLayout(icon, params); // move to the new position.
                            return false;

                        case MotionEvent.ACTION_UP:
                        	Logger.warn(logTag + "Action Up");
                        	Logger.warn(logTag + "DistanceX: " + Math.abs(this.downX - event.getRawX()));
                        	Logger.warn(logTag + "DistanceY: " + Math.abs(this.downY - event.getRawY()));
                        	Logger.warn(logTag + "elapsed gesture time: " + (event.getEventTime() - event.getDownTime()));

                            // Movement of 20 px or less on both axes is treated as a press rather
                            // than a drag. A press shorter than the tap timeout launches the
                            // package; one lasting at least the long-press timeout only logs, and
                            // durations in between do nothing.
                            if( (Math.abs(this.downX - event.getRawX()) <= 20) && (Math.abs(this.downY - event.getRawY()) <= 20) ) {
                                if( (event.getEventTime() - event.getDownTime()) < tapOut ) {
                                	Logger.warn(logTag + "Click Detected");
                                    launchApp(packageName);
                                } else if( (event.getEventTime() - event.getDownTime()) >= longPress ) {
                                	Logger.warn(logTag + "Long Click Detected");
                                }
                            } else {
                                // Save the location to a file.
                                SharedPreferences.Editor editor = preferences.edit();
                                // A movement of more than 20 px on either axis stores the final
                                // window position; commit writes it synchronously, and addIcon
                                // reads these keys the next time the icon is created.
                                editor.putInt("icon_x", this.params.x);
                                editor.putInt("icon_y", this.params.y);
                                Logger.info(logTag + " save x " + this.params.x + " y " + this.params.y );
                                editor.commit();
                            }
                            break;

                            default:
                            	break;
                    }

                    // Reached after ACTION_UP and unhandled actions; every path of this listener
                    // returns false.
                    Logger.warn(logTag + "Action Default");
                    return false;
                }
            });
        }
    }

    /**
     *  Convert dp to px units
     */
    private int dpToPx(int dp) {
        // Multiplies by the display density and adds 0.5 before truncating, which rounds to the
        // nearest pixel: 100 dp at density 1.5 gives 150.5, cast to 150.
        float scale = getResources().getDisplayMetrics().density;
        return (int) ((dp * scale) + 0.5f);
    }

    /**
     *  Extract the drawable from the package manager and return a reference
     */
    private Drawable loadPackageIcon(String packageName, int packageIconID) {
        // getDrawable returns null when the resource cannot be found in that package, which
        // loadIcon handles with its fallback.
        return packageManager.getDrawable(packageName, packageIconID, null);
    }

    /**
     * Posts a task that after 8000 ms sets every icon back to one fixed drawable and posts itself
     * again, so it repeats every 8 seconds while any icon is shown and stops once clearIcons
     * empties the list. An image chosen by setIconDrawable therefore lasts until the next run.
     */
    private void scheduleIconRefresh() {
        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (iconViews.size() > 0) {
                        for (ImageView iconView : iconViews) {
                            iconView.setImageDrawable(resolveDrawable(R.drawable.nsdk_drawable_rg_bg_enlargeroadmap_road_name));
                        }

                        scheduleIconRefresh();
                    }
                }
            }, 8000);
    }

    /**
     * Removes all icons from the screen.
     */
    public void clearIcons() {
        // Removes each overlay window before emptying the list; the empty list also ends the
        // scheduleIconRefresh loop at its next run.
        for(ImageView i : iconViews) {
            windowManager.removeView(i);
        }
        iconViews.clear();
    }

    public void setIconDrawable(final int drawableId) {
    	// The parsers call this from the reader thread, so the view change is posted to handler
    	// and runs on its Looper thread; without a handler the update is dropped.
    	if (handler != null)
    		handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ImageView iconView : iconViews) {
                        iconView.setImageDrawable(resolveDrawable(drawableId));
                    }
                }
            });
    }

    private Drawable resolveDrawable(int drawableId) {
        return getResources().getDrawable(drawableId);
    }

    /**
     * Returns one drawable when RadarConfig.floatWindow is 1 and another for any other value; the
     * latter is also the drawable scheduleIconRefresh restores every 8 seconds.
     */
    public int getPrimaryIconRes() {

        if (RadarConfig.floatWindow != 1) return R.drawable.nsdk_drawable_rg_bg_enlargeroadmap_road_name;
        return R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj;
    }

    /**
     * When RadarConfig.noFloatNotice is 0 this gives its own image; otherwise it returns the same
     * resource getPrimaryIconRes gives when floatWindow is not 1.
     */
    public int getSecondaryIconRes() {
        if (RadarConfig.noFloatNotice == 0) return R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_normal;
        return R.drawable.nsdk_drawable_rg_bg_enlargeroadmap_road_name;
    }

    /**
     * Same rule as getSecondaryIconRes with a different image for noFloatNotice 0, so with any
     * other value all three images can be the same resource.
     */
    public int getPressedIconRes() {
        if (RadarConfig.noFloatNotice == 0) return R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_pressed;
        return R.drawable.nsdk_drawable_rg_bg_enlargeroadmap_road_name;
    }

    /**
     * A class to store the icon view and drawable files used by the class.
     */
    class IconTag {
        public ImageView icon;
        public int state;
        public Drawable defaultImage;
        public Drawable image;
        public String source;
        /**
         * image and defaultImage start as the same drawable and state starts at 0; source gets its
         * own String copy of the package name.
         */
        IconTag(ImageView icon, Drawable image, String source) {
            this.icon          = icon;
            this.image         = image;
            this.defaultImage = image;
            this.state         = 0;
            this.source        = new String(source);
        }
    }

    /**
     * Remote listeners for status codes; each notification pairs beginBroadcast with
     * finishBroadcast, and RemoteCallbackList drops listeners whose process has died.
     */
    private RemoteCallbackList<RadarCallback> callbacks = new RemoteCallbackList<RadarCallback>();

    /**
     * Binder returned to every client in onBind; its methods run on whichever thread delivers the
     * call.
     */
    private RadarRemote.RadarRemoteStub radarBinder = new RadarRemote.RadarRemoteStub() {

        @Override
        public void registerCallback(RadarCallback callback) {
            if (callback != null){
                SerialService.this.callbacks.register(callback);
            }
            // A new Handler is created on every call, even with a null callback, and it uses the
            // Looper of the calling thread; icon updates posted from the reader thread then run
            // there.
            SerialService.this.handler = new Handler();
        }

        @Override
        public void unregisterCallback(RadarCallback callback) {
            if (callback != null){
                SerialService.this.callbacks.unregister(callback);
            }
        }

        @Override
        public void addIcon(String packageName, int packageIconID) {
            // Passing -1, -1 leaves placement to the saved preferences or the default stacking in
            // configureLayout.
            SerialService.this.addIcon(packageName, packageIconID, -1, -1);
        }

        @Override
        public void clearIcons() {
            SerialService.this.clearIcons();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.warn(logTag + "onBind");
        return radarBinder;
    }

	private void logResourceString(int resId) {
        // Resolves the message text through DeviceInfo and logs it at error level; onCreate uses
        // it for port-opening failures.
        Logger.error(logTag + DeviceInfo.getResourceString(getResources(), resId));
    }

 	private class IdleThread extends Thread {
        @Override
        public void run() {
            while(!isInterrupted()){

            }
        }
    }

    /**
     * Polls the serial input until interrupted: each pass allocates a fresh buffer, reads once,
     * hands the chunk to a parser and sleeps 200 ms. An interrupt during the sleep throws
     * InterruptedException and ends the loop, which is how onDestroy stops it; an IOException ends
     * it as well.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while(!isInterrupted()){
                try {
                    byte[] tmp_byte;
                    // The read size depends on the parser: 12 bytes suit the framed payloads, and
                    // test mode reads up to 1024 bytes and searches for markers. Without
                    // localFixEnabled 2 bytes are read, which handleSerialData does not parse.
                    if( RadarConfig.localFixEnabled ) {
                        if( RadarConfig.testMode ) {
                            tmp_byte = new byte[1024];
                        } else {
                            tmp_byte = new byte[12];
                        }
                    } else {
                        tmp_byte = new byte[2];
                    }
                    if(serialInput != null) {
                        int data_len = serialInput.read(tmp_byte);
                        // Only positive reads in test mode go to handleRadarData; everything else,
                        // including a read result of 0 or -1, goes to handleSerialData, which
                        // skips parsing below 4 bytes and only notifies.
                        if ((data_len > 0) && RadarConfig.testMode) {
                            handleRadarData(tmp_byte, data_len);
                        } else {
                            handleSerialData(tmp_byte, data_len);
                        }
                        Thread.sleep(200);
                    } else {
                    	// A null stream means the port never opened, so the thread exits at once.
                    	break;
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Parses one chunk by its leading bytes, in this order: 0x55 at index 0 or 1, 0x68, 0x02,
     * 0x0A, 0x08, then a hex-text search for 6802 and 6808, then generic 0x55 pairs. Key frames
     * store key_h and key_l and return without notifying. Payload frames are XORed with the keys,
     * read as chars and matched against fixed strings to set radarStatus 1, 2 or 3 and the icon.
     * Any exception, such as an index past the chunk, is caught at the end and skips the
     * notification.
     */
    private void handleSerialData(byte[] mBuffer, int length) {

        Logger.error(logTag + " onSerialData " + DeviceInfo.toHex(mBuffer) + " size is " + length);

    	byte[] ok_data = null;
    	byte decoded_data[] = null;
        byte source = 0;
        int radarStatus = 0;

        // Resolved once per chunk so every branch uses the same resources for this call.
        int primaryIconRes = getPrimaryIconRes();
        int secondaryIconRes = getSecondaryIconRes();
        int pressedIconRes = getPressedIconRes();

    	try {
                // Chunks shorter than 4 bytes, and every chunk without localFixEnabled, are never
                // parsed, but listeners are still told the mode (0) below.
                if( RadarConfig.localFixEnabled && length >=  4) {

	        	// Example: 55 CA matches nothing at index 0 and 0xCA at index 1, giving status 2
	        	// and the secondary icon. Only indexes 0 and 1 are scanned, and the break stops at
	        	// the first listed byte.
	        	if( mBuffer[1] == (byte)0x55 || mBuffer[0] == (byte)0x55 ) {
	        		for( int i=0; i<=1; i++) {
		        		if( mBuffer[i] == (byte)0xAA ) {
		        			// The first 0xAA only turns alerts on and returns without notifying
		        			// listeners; a later 0xAA with alerts already on falls through with
		        			// radarStatus still 0.
		        			if( !RadarConfig.radarDataReceived ) {
		        				RadarConfig.radarDataReceived = true;
		        				return;
		        			}
		        		} else if( mBuffer[i] == (byte)0xCA || mBuffer[i] == (byte)0x4A || mBuffer[i] == (byte)0x0A ) {
                            Logger.error(logTag + " K band");
                            setIconDrawable(secondaryIconRes);
                            radarStatus = 2;
		        			break;
		        		} else if( mBuffer[i] == (byte)0xDA || mBuffer[i] == (byte)0x5A || mBuffer[i] == (byte)0x1A ) {
                            Logger.error(logTag + " Ka band");
                            setIconDrawable(pressedIconRes);
                            radarStatus = 3;
		        			break;
		        		}
	        		}
	        	} else if( mBuffer[0] == (byte)0x68 ) {
                    // A 0x68 0x02 frame carries the keys at indexes 2 and 3; they stay in effect
                    // for every later payload until the next key frame, and the method returns
                    // without notifying.
                    if (mBuffer[1] == 0x02) {
                        if (!RadarConfig.radarDataReceived) {
                            RadarConfig.radarDataReceived = true;
                        }
                        //判断0x68后面是否有0x02,有则打开报警通道.并获取加解密的key;
                        key_h = mBuffer[2];
                        key_l = mBuffer[3];
	        			Logger.error(logTag + " key_h " + Integer.toHexString(key_h) + " key_l " + Integer.toHexString(key_l));
						return;
                    } else if( mBuffer[1] == 0x08 || mBuffer[1] == 0x09 || mBuffer[1] == 0x0A) {
                    	// 0x68 0x0A needs a full 12-byte chunk and decodes indexes 2 to 11; for
                    	// 0x08 and 0x09 the second byte is the payload length, so 0x08 decodes
                    	// indexes 2 to 9 and needs at least 10 bytes. A short chunk leaves ok_data
                    	// null and returns before notifying.
                    	if( mBuffer[1] == 0x0A ) {
                    		// 从下标2开始，长度为10的正确数据
                    		if( length >= 12 ) {
			        			ok_data = new byte[10];
			        			for(int i=2; i<12; i++) {
                                    Logger.error(logTag + "buffer " + i + " " + Integer.toHexString(mBuffer[i]) + " " + key_h + " " + key_l);
                                    if( i%2 == 0 ) {
				        				// Buffer index 2 is payload index 0, so even payload
				        				// positions use key_h and odd ones key_l. Example: key_h
				        				// 0x11 and a byte 0x41 at index 2 give 0x50.
				        				ok_data[i-2] = (byte)(mBuffer[i] ^ key_h);				        				
				        			} else {
				        				ok_data[i-2] = (byte)(mBuffer[i] ^ key_l);				        				
				        			}
			        			}
                    		}                    		
                    	}else {
                    		// 根据mBuffer[1]的值来确定ok_data的长度
                    		if( length >= mBuffer[1] + 2 ) {
			        			ok_data = new byte[mBuffer[1]];
			        			for(int i=2; i<mBuffer[1] + 2; i++) {
                                    Logger.error(logTag + "buffer " + i + " " + Integer.toHexString(mBuffer[i]) + " " + key_h + " " + key_l);
                                    if( i%2 == 0 ) {
                                        ok_data[i-2] = (byte)(mBuffer[i] ^ key_h);
				        			} else {
                                        ok_data[i-2] = (byte)(mBuffer[i] ^ key_l);
				        			}
			        			}
                    		}
                    	}
                    	if( ok_data == null ) {
                    		return;
			        	}
			        	//解码
                        Logger.error(logTag + " deocded_data is " + DeviceInfo.toHex(ok_data));
			        	StringBuffer sb = new StringBuffer();
			        	char[] ch = new char[ok_data.length];
			        	for( int i = 0; i < ok_data.length; i++ ) {
                            Logger.error(logTag + " decoded_data[" + i + "] " + Integer.toHexString(ok_data[i]) +" "+ ok_data[i]);
			        		// One char per payload byte, so the text is 8, 9 or 10 chars long for
			        		// the 0x08, 0x09 and 0x0A forms.
			        		ch[i] = (char) ok_data[i];
			        	}
			        	sb.append(ch);

                        // This branch accepts the K and KA forms with and without the trailing C,
                        // while the 0x0A, 0x08 and 6808 branches below accept fewer variants.
                        String content = sb.toString();
                        Logger.error(logTag + " RadarCode is " + content);

                        // Only exact matches change the icon. Any other decoded text leaves
                        // radarStatus at 0.
                        if( content.equals("PDRD CON") || content.equals("PDRD CON C") ) {
                            setIconDrawable(primaryIconRes);
                            radarStatus = 1;
                        } else if (content.equals("PDRD K 0") || content.equals("PDRD K 1") || content.equals("PDRD K 2") || content.equals("PDRD K 0 C")
                                || content.equals("PDRD K 1 C") || content.equals("PDRD K 2 C")) {
                            Logger.error(logTag + " K band");
                            setIconDrawable(secondaryIconRes);
                            radarStatus = 2;
                        } else if (content.equals("PDRD KA 0") || content.equals("PDRD KA 1") || content.equals("PDRD KA 2") || content.equals("PDRD KA 0C")
                                || content.equals("PDRD KA 1C") || content.equals("PDRD KA 2C")) {
                            Logger.error(logTag + " Ka band");
                            setIconDrawable(pressedIconRes);
                            radarStatus = 3;
                        }
                    }
	        	} else if( mBuffer[0] == (byte)0x02 ) {
                    if (!RadarConfig.radarDataReceived) {
                        RadarConfig.radarDataReceived
                                = true;
                    }
                    // A chunk starting with 0x02 is a key frame with the keys at indexes 1 and 2,
                    // one byte earlier than the 0x68 0x02 form; it also returns without notifying.
                    key_h = mBuffer[1];
                    key_l = mBuffer[2];
                    Logger.error(logTag + " key_h " + Integer.toHexString(key_h) + " key_l " + Integer.toHexString(key_l));
                    return;
                } else if( mBuffer[0] == (byte)0x0A ) {
                    // 从下标1开始，长度为10的正确数据
                    if( length >= 12 ) {
                        // Needs a 12-byte chunk but decodes only indexes 1 to 10. With the payload
                        // starting at index 1, odd buffer indexes get key_h, so payload byte 0
                        // still uses key_h as in the 0x68 form.
                        ok_data = new byte[10];
                        for(int i=1; i<11; i++) {
                            Logger.error(logTag + "buffer " + i + " " + Integer.toHexString(mBuffer[i]) + " " + key_h + " " + key_l);
                            if( i%2 == 0 ) {
                                ok_data[i-1] = (byte)(mBuffer[i] ^ key_l);
                            } else {
                                ok_data[i-1] = (byte)(mBuffer[i] ^ key_h);
                            }
                        }
                    }

                    if( ok_data == null ) {
                        return;
                    }
                    //解码
                    Logger.error(logTag + " deocded_data is " + DeviceInfo.toHex(ok_data));
                    StringBuffer sb = new StringBuffer();
                    char[] ch = new char[ok_data.length];
                    for( int i = 0; i < ok_data.length; i++ ) {
                        Logger.error(logTag + " decoded_data[" + i + "] " + Integer.toHexString(ok_data[i]) +" "+ ok_data[i]);
                        ch[i] = (char) ok_data[i];
                    }
                    sb.append(ch);

                    String content = sb.toString();
                    Logger.error(logTag + " RadarCode is " + content);

                    // Matches CON, CON C, K 0 to 2, K 2 C and KA 0 to 2; any other decoded text
                    // leaves radarStatus 0.
                    if( content.equals("PDRD CON") || content.equals("PDRD CON C") ) {
                        setIconDrawable(primaryIconRes);
                        radarStatus = 1;
                    } else if (content.equals("PDRD K 0") || content.equals("PDRD K 1") || content.equals("PDRD K 2") || content.equals("PDRD K 2 C")) {
                        Logger.error(logTag + " K band");
                        setIconDrawable(secondaryIconRes);
                        radarStatus = 2;
                    } else if (content.equals("PDRD KA 0") || content.equals("PDRD KA 1") || content.equals("PDRD KA 2")) {
                        Logger.error(logTag + " Ka band");
                        setIconDrawable(pressedIconRes);
                        radarStatus = 3;
                    }
                } else if( mBuffer[0] == (byte)0x08 ) {
                    // The first byte doubles as the payload length, which is 8 in this branch, so
                    // indexes 1 to 8 are decoded and the chunk must hold at least 9 bytes.
                    byte origLen = mBuffer[0];
                    if( length >= origLen + 1 ) {
                        ok_data = new byte[origLen];
                        for(int i=1; i<origLen + 1; i++) {
                            Logger.error(logTag + "buffer " + i + " " + Integer.toHexString(mBuffer[i]) + " " + key_h + " " + key_l);
                            if( i%2 == 0 ) {
                                ok_data[i-1] = (byte)(mBuffer[i] ^ key_l);
                            } else {
                                ok_data[i-1] = (byte)(mBuffer[i] ^ key_h);
                            }
                        }
                    }

                    if( ok_data == null ) {
                        return;
                    }
                    //解码
                    Logger.error(logTag + " deocded_data is " + DeviceInfo.toHex(ok_data));
                    StringBuffer sb = new StringBuffer();
                    char[] ch = new char[ok_data.length];
                    for( int i = 0; i < ok_data.length; i++ ) {
                        Logger.error(logTag + " decoded_data[" + i + "] " + Integer.toHexString(ok_data[i]) +" "+ ok_data[i]);
                        ch[i] = (char) ok_data[i];
                    }
                    sb.append(ch);

                    String content = sb.toString();
                    Logger.error(logTag + " RadarCode is " + content);

                    if( content.equals("PDRD CON") || content.equals("PDRD CON C") ) {
                        setIconDrawable(primaryIconRes);
                        radarStatus = 1;
                    } else if (content.equals("PDRD K 0") || content.equals("PDRD K 1") || content.equals("PDRD K 2") || content.equals("PDRD K 2 C")) {
                        Logger.error(logTag + " K band");
                        setIconDrawable(secondaryIconRes);
                        radarStatus = 2;
                    } else if (content.equals("PDRD KA 0") || content.equals("PDRD KA 1") || content.equals("PDRD KA 2")) {
                        Logger.error(logTag + " Ka band");
                        setIconDrawable(pressedIconRes);
                        radarStatus = 3;
                    }
                } else if(DeviceInfo.toHex(mBuffer).contains("6802")) {
                	// 查找是否有关键字,如果有,打开报警通道
	        		for(int i=0; i<length; i++) {
	        			// Stops at the first 0x68 0x02 pair. The keys are read from the two bytes
	        			// after it only when both lie inside the chunk: with length 12 a pair at
	        			// index 8 still gives keys from indexes 10 and 11. Either way it returns
	        			// without notifying.
	        			if( mBuffer[i] == (byte)0x68 && mBuffer[i+1] == (byte)0x02 ) {
	        		        if( !RadarConfig.radarDataReceived ) {
	        		        	RadarConfig.radarDataReceived = true;
	        		        }
	        		        if( i < length-3 ) {
		        				key_h = mBuffer[i+2];
		        				key_l = mBuffer[i+3];
		        				Logger.error(logTag + "新方法___ key_h " + Integer.toHexString(key_h) + " key_l " + Integer.toHexString(key_l));
	        		        }

							return;
	        			}
	        		}
	        	} else if(DeviceInfo.toHex(mBuffer).contains("6808") && (length==12)) {
	        		// 查找是否有关键字,如果有,截取从关键字处起始,长度为10的数据,并进行解码
	        		for(int i=0; i<length; i++) {
	        			// Only start indexes with at least 10 bytes remaining are tried, which for
	        			// the required 12-byte chunk means 0, 1 and 2; the loop does not break, so
	        			// the last match wins. The 10 copied bytes include the 0x68 0x08 marker
	        			// itself.
	        			if( length - i >= 10 ) {
		        			if( mBuffer[i] == (byte)0x68 && mBuffer[i+1] == (byte)0x08 ) {
		        				ok_data = new byte[10];
		        				for( int j=0; j<ok_data.length; j++ ) {
		        					ok_data[j] = mBuffer[j+i];
		        				}
			        			Logger.error(logTag + "新方法___ok_data " + DeviceInfo.toHex(ok_data) + " size is " + ok_data.length);
		        			}
	        			}
	        		}
	        		if( ok_data == null ) {
                		return;
                	}
	        		// ok_data[1] is the 0x08 marker byte, so origLen is 8 and indexes 2 to 9 of
	        		// the copied frame are decoded, even ones with key_h.
	        		byte origLen = ok_data[1];
                    if( length >= origLen + 2 ) {
	        			decoded_data = new byte[origLen];
	        			for(int i=2; i<origLen + 2; i++) {
                            Logger.error(logTag + "buffer " + i + " " + Integer.toHexString(mBuffer[i]) + " " + key_h + " " + key_l);
                            if( i%2 == 0 ) {
	        					decoded_data[i-2] = (byte)(ok_data[i] ^ key_h);
		        			} else {
	        					decoded_data[i-2] = (byte)(ok_data[i] ^ key_l);
		        			}
		        		}
                    }
	        		if( decoded_data == null ) {
                		return;
                	}
                	//解码
                    Logger.error(logTag + " deocded_data is " + DeviceInfo.toHex(decoded_data));
                    StringBuffer sb = new StringBuffer();
		        	char[] ch = new char[decoded_data.length];
		        	for( int i = 0; i < decoded_data.length; i++ ) {
                        Logger.error(logTag + " decoded_data[" + i + "] " + Integer.toHexString(decoded_data[i]) +" "+ decoded_data[i]);
		        		ch[i] = (char) decoded_data[i];
		        	}
		        	sb.append(ch);

                    String content = sb.toString();
                    Logger.error(logTag + " RadarCode is " + content);

                    if( content.equals("PDRD CON") || content.equals("PDRD CON C") ) {
                    	setIconDrawable(primaryIconRes);
                        radarStatus = 1;
                    } else if (content.equals("PDRD K 0") || content.equals("PDRD K 1") || content.equals("PDRD K 2") || content.equals("PDRD K 2 C")) {
                		Logger.error(logTag + " K band");
                    	setIconDrawable(secondaryIconRes);
                        radarStatus = 2;
                    } else if (content.equals("PDRD KA 0") || content.equals("PDRD KA 1") || content.equals("PDRD KA 2")) {
                		Logger.error(logTag + " Ka band");
                    	setIconDrawable(pressedIconRes);
                        radarStatus = 3;
                    }
	        	} else {
	        		// Generic status pairs: scans even offsets for 0x55 and reads the following
	        		// byte. A later match overwrites radarStatus, so the last pair in the chunk
	        		// decides the mode.
	        		for( int i = 0; i < length; i+=2 ) {
	        			if(mBuffer[i] == (byte)0x55){
		        			source = mBuffer[i+1];
		        			// source is masked with 0xFF because Java bytes are signed; unmasked,
		        			// 0xAA reads as -86 and never equals the int 0xAA.
		        			if( (source & 0xFF) == 0xAA ) {
                                Logger.error(logTag + " connect msg ");
                                setIconDrawable(primaryIconRes);
                                radarStatus = 1;
                            } else if ((source & 0xFF) == 0x0A || (source & 0xFF) == 0x4A || (source & 0xFF) == 0xCA) {
                                Logger.error(logTag + " K band");
                                setIconDrawable(secondaryIconRes);
                                radarStatus = 2;
                            } else if ((source & 0xFF) == 0x1A || (source & 0xFF) == 0x5A || (source & 0xFF) == 0xDA) {
                                Logger.error(logTag + " Ka band");
                                setIconDrawable(pressedIconRes);
                                radarStatus = 3;
		        			}
	        			}
	        		}
	        	}
        	}

            // Listeners are notified only when RadarConfig.announceEnabled is set. radarStatus is
            // reset after the first callback, so only the first registered listener sees the real
            // mode and the rest get 0.
            if (RadarConfig.announceEnabled) {
                // beginBroadcast returns the listener count and must be matched by
                // finishBroadcast; a RemoteException from one listener is logged and the loop goes
                // on to the next.
                int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        RadarCallback callback = callbacks.getBroadcastItem(i);
                        callback.onStatusChanged(radarStatus);
                        radarStatus = 0;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Test-mode parser for reads of up to 1024 bytes. It looks for keys or a 10-byte payload,
     * decodes it and notifies listeners. Unlike handleSerialData it starts radarStatus at 1 and
     * notifies them whether or not RadarConfig.announceEnabled is set.
     */
    private void handleRadarData(byte mBuffer[], int length) {
    	byte[] ok_data = null;
    	byte decoded_data[] = null;
        int radarStatus = 1;

        int primaryIconRes = getPrimaryIconRes();
        int secondaryIconRes = getSecondaryIconRes();
        int pressedIconRes = getPressedIconRes();

        // Copies the length bytes actually read; the scans below work on this copy rather than the
        // full 1024-byte buffer.
        byte tempData[] = new byte[length];
        for (int i = 0; i < length; i++){
            tempData[i] = mBuffer[i];
        }
        Logger.error(logTag + " " + "onNewDataReceived-->>tempData " + DeviceInfo.toHex(tempData) + " size is " + tempData.length);
    	
    	try {
            if( RadarConfig.testMode ) {
                if( length >= 12 ) {
                    ok_data = new byte[10];
                    // 查找关键字: 0x68 0x02 获取加解密的key; 0x68 0x0A 截取其后长度为10的数据
                    int i = 0;
                    // A 0x68 0x02 pair sets the keys from the next two bytes and returns. A 0x68
                    // 0x0A pair is used only when at least 12 bytes remain from it, and the 10
                    // bytes after the marker become ok_data. Example: in a 20-byte read a pair at
                    // index 8 qualifies, one at index 9 does not.
                    while( i < length ) {
                        if( tempData[i] == (byte)0x68 && tempData[i+1] == (byte)0x02 ) {
                            key_h = tempData[i+2];
                            key_l = tempData[i+3];
                            Logger.error(logTag + " key_h " + Integer.toHexString(key_h) + " key_l " + Integer.toHexString(key_l));
                            return;
                        }
                        if( tempData[i] != (byte)0x68 || tempData[i+1] != (byte)0x0A || length - i <= 11 ) {
                            i++;
                            continue;
                        }
                        for( int j = i + 2; j < i + 12; j++ ) {
                            ok_data[j - (i + 2)] = tempData[j];
                        }
                        Logger.error(logTag + " ok_data " + DeviceInfo.toHex(ok_data) + " size is " + ok_data.length);
                        break;
                    }
                } else if( length == 11 ) {
                    // An 11-byte read is either a key frame starting 0x02 with keys at indexes 1
                    // and 2, or a 0x0A frame whose 10 bytes from index 1 are the payload; any
                    // other first byte leaves ok_data null and returns.
                    if( tempData[0] == (byte)0x2 ) {
                        key_h = tempData[1];
                        key_l = tempData[2];
                        Logger.error(logTag + " key_h " + Integer.toHexString(key_h) + " key_l " + Integer.toHexString(key_l));
                        return;
                    } else if( tempData[0] == (byte)0x0a ) { 
                        // 从下标1开始，长度为10的正确数据
                        ok_data = new byte[10];
                        for(int i=1; i<length; i++) {
                            ok_data[i-1] = tempData[i];
                        }
                        Logger.error(logTag + " ok_data " + DeviceInfo.toHex(ok_data) + " size is " + ok_data.length);
                    }
                } else {
                    // 收到单条状态数据时打开警报开关
                    if( (tempData[0] == (byte)0x57) || (tempData[0] == (byte)0x4d) || (tempData[0] == (byte) 0x68) ) {
                        if( !RadarConfig.radarDataReceived ) {
                            RadarConfig.radarDataReceived = true;
                        }
                    }
                    // Reads shorter than 11 bytes never notify listeners; they only set
                    // RadarConfig.radarDataReceived when the first byte is 0x57, 0x4d or 0x68.
                    return;
                }

                //需要解码的正确数据,不为空时执行
                if( ok_data == null ) {
                    return;
                }
                //解码开始
                decoded_data = new byte[10];
                for( int i = 0; i < 10; i++ ) {
                    Logger.error(logTag + "buffer " + i + " " + Integer.toHexString(mBuffer[i] & 0xFF) + " " + (key_h & 0xFF) + " " + (key_l & 0xFF));
                    if( i%2 == 0 ) {
                        // Masking both bytes with 0xFF leaves the low 8 bits of the XOR unchanged,
                        // so the result equals the unmasked XOR used in handleSerialData.
                        decoded_data[i] = (byte)((ok_data[i] & 0xFF) ^ (key_h & 0xFF));
                    } else {
                        decoded_data[i] = (byte)((ok_data[i] & 0xFF) ^ (key_l & 0xFF));
                    }
                }
                //解码结束

                Logger.error(logTag + " deocded_data is " + DeviceInfo.toHex(decoded_data));
                StringBuffer sb = new StringBuffer();
                char[] ch = new char[decoded_data.length];
                for( int i = 0; i < decoded_data.length; i++ ) {
                    Logger.error(logTag + " end_data[" + i + "] " + Integer.toHexString(decoded_data[i]) +" "+ decoded_data[i]);
                    ch[i] = (char) decoded_data[i];
                }
                sb.append(ch);

                String content = sb.toString();
                Logger.error(logTag + " RadarCode is " + content);
                // Test mode expects the forms ending in "C". "PDRD CON C" keeps the initial
                // radarStatus of 1; anything unrecognised reports 0.
                if( content.equals("PDRD CON C") ) {
                    setIconDrawable(primaryIconRes);
                } else if (content.equals("PDRD K 0 C") || content.equals("PDRD K 1 C") || content.equals("PDRD K 2 C")) {
                    Logger.error(logTag + " K band");
                    setIconDrawable(secondaryIconRes);
                    radarStatus = 2;
                } else if (content.equals("PDRD KA 0C") || content.equals("PDRD KA 1C") || content.equals("PDRD KA 2C")) {
                    Logger.error(logTag + " Ka band");
                    setIconDrawable(pressedIconRes);
                    radarStatus = 3;
                } else {
                    radarStatus = 0;
                }
            } else {
                // testMode is read again here, so a flag cleared after ReadThread chose this
                // parser reports 0.
                radarStatus = 0;
            }
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    RadarCallback callback = callbacks.getBroadcastItem(i);
                    callback.onStatusChanged(radarStatus);
                    radarStatus = 0;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();

        } catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Closes and forgets the port so a later openPort builds a new one; does nothing when no port
     * is held.
     */
    private void closePort(){
        if ( this.serialPort != null ){
            this.serialPort.close();
            serialPort = null;
        }
    }

    @Override
    public void onCreate() {
    	Logger.warn(logTag + "onCreate");
        super.onCreate();
        try {
            Logger.error(logTag + " Use device is " + RadarConfig.comPort);
            // Passes 9600 baud and flags 0 to SerialPort; the reader thread starts only when both
            // opening and getInputStream succeed.
            serialPort = openPort(RadarConfig.comPort, 9600, 0);
            serialInput = serialPort.getInputStream();
            readThread = new ReadThread();
            readThread.start();
        } catch (SecurityException e) {
            // Each failure is logged by message resource and the service keeps running without a
            // reader thread.
            logResourceString(com.fennotix.radarspeed.R.string.error_security);
        } catch (IOException e) {
            logResourceString(com.fennotix.radarspeed.R.string.error_unknown);
        } catch (InvalidParameterException e) {
            logResourceString(com.fennotix.radarspeed.R.string.error_configuration);
        }

        // These lookups run even when the port failed to open, so clients can still add icons
        // without serial input.
        windowManager  = (WindowManager) getSystemService(WINDOW_SERVICE);
        packageManager = getPackageManager();
        // Private preferences file holding the icon position keys icon_x and icon_y.
        preferences = getSharedPreferences("radar_win_pref", MODE_PRIVATE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Logger.warn(logTag + "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.warn(logTag + "onDestroy");
        // Stop the worker threads and release the serial port.
        if(readThread != null) {
            // Interrupting ends ReadThread at its next sleep or loop check; closePort then
            // releases the port it reads from.
            readThread.interrupt();
        }

        if(idleThread != null) {
            idleThread.interrupt();
        }

        closePort();

        // Passing true also removes the notification posted in onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.warn(logTag + "onStartCommand");
        // Post a notification to the notification bar to run the service in the foreground.
        Notification note = new Notification();

        note.flags |= Notification.FLAG_ONGOING_EVENT;
        note.flags |= Notification.FLAG_NO_CLEAR;
        note.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        // The notification is posted with ID 1 and the three flags set above, which keep it
        // ongoing and not clearable by the user.
        startForeground(1, note);
        
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;

    }

}
