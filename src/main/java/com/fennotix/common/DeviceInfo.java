/*
 * Static helpers for Android device facts: decoding a raw resource into a bitmap, the external
 * storage path, a device identifier, hex encoding, the current hour, resource lookups and a log of
 * display metrics. getDeviceId tries hardware and SIM identifiers in turn and falls back to
 * getUuid, which reads a random UUID from preferences and stores a new one when none is saved. The
 * class holds no state of its own; the only state it touches is the "uuid" preference.
 */
package com.fennotix.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.fennotix.util.PrefsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;

public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName() + "-";

    /**
     * 从Resources加载图片
     */
    public static Bitmap loadBitmap(Context context, int resid){
        // RGB_565 stores two bytes per pixel and drops the alpha channel, halving memory against
        // ARGB_8888.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inPurgeable = true;
        o.inInputShareable = true;
        InputStream in = context.getResources().openRawResource(resid);
        Bitmap bkImage = BitmapFactory.decodeStream(in, null, o);
        // The stream is closed once decoding is done, and a failure to close is ignored. The
        // returned bitmap is null if BitmapFactory could not decode the resource.
        try {
            in.close();
        } catch (IOException e) {
        }
        return bkImage;
    }

    public static String getSdCardPath() {
        // Returns null unless external storage is in the mounted state, so callers must handle
        // null.
        boolean exist = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        String sdcardDir = null;
        if (exist) {
            sdcardDir = Environment.getExternalStorageDirectory().toString();
        }
        return sdcardDir;
    }
    
    /**
     * 获取硬件设备id
     * 优先顺序为mac、imei、sim卡序列号、uuid
     */
    public static String getDeviceId(Context context){
        // Every result starts with "a", then a tag naming the source, then the value; for example
        // a MAC string M gives "awifi" followed by M.
        StringBuilder deviceId=new StringBuilder();
        deviceId.append("a");
        try{
            WifiManager wifi=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo=wifi.getConnectionInfo();
            String macStr=wifiInfo.getMacAddress();
            if(!isBlank(macStr)){
                deviceId.append("wifi");
                deviceId.append(macStr);
                return deviceId.toString();
            }

            TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei=telephonyManager.getDeviceId();
            if(!isBlank(imei)){
                deviceId.append("imei");
                deviceId.append(imei);
                return deviceId.toString();
            }
            String sn=telephonyManager.getSimSerialNumber();
            if(!isBlank(sn)){
                deviceId.append("sn");
                deviceId.append(sn);
                return deviceId.toString();
            }


            String uuid=getUuid(context);
            // getUuid creates a value when none is stored, so this branch is taken whenever the
            // earlier sources are all blank.
            if(!isBlank(uuid)){
                deviceId.append("id");
                deviceId.append(uuid);
                return deviceId.toString();
            }
        }catch(Exception e){
            e.printStackTrace();
            deviceId.append("id").append(getUuid(context));
        }
        return deviceId.toString();
    }


    public static String getResourceString(Resources res,int id){
        return res.getString(id);
    }

    /**
     * Produces lowercase hex with two digits per byte. Masking with 0xFF maps negative bytes into
     * 0–255, so -1 becomes "ff", and 10 gives "a", which is padded to "0a". Null or empty input
     * returns null, not an empty string.
     */
    public static String toHex(byte[] buf) {
        String result = null;
        if (buf != null && buf.length > 0) {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < buf.length; i++) {
                String d = Integer.toHexString(0xFF & buf[i]);
                if (d.length() < 2)
                    sb.append(0);

                sb.append(d);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Only null and "" count as blank; a string of spaces is treated as a real value.
     */
    private static boolean isBlank(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * 获取24时制的时
     */
    public static int getHourOfDay(){
        // Uses the default time zone; the result ranges from 0 to 23.
        Calendar now=Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY);
    }

    public static int getResourceColor(Resources res,int id){
        return res.getColor(id);
    }

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
    
    /**
     * get unique identifier from local storage, if not exist,generate one
     */
    public static String getUuid(Context context){
    	// Reads the "uuid" preference with "" as its default. When that is blank, a new random
    	// UUID is generated and written back under the same key.
    	String id = (String) PrefsUtils.getPreference(context,
				"uuid", "");
    	if(isBlank(id)){
    		id=UUID.randomUUID().toString();
    		PrefsUtils.putPreference(context,
    				"uuid", id);
    	}
        return id;
    }


    /**
     * 输出系统DisplayMetrics
     */
    public static void logDisplayMetrics(Context context){
        // Output goes through Logger.verbose, so it only appears when Logger's level lets verbose
        // messages through.
        DisplayMetrics metrics =context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        float xdpi=metrics.xdpi;
        float ydpi=metrics.ydpi;
        Logger.verbose(TAG+"  DisplayMetricsxdpi="+xdpi+"; ydpi="+ydpi);
        Logger.verbose(TAG+"  DisplayMetricsdensity="+density+"; densityDPI="+densityDpi);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        Logger.verbose(TAG+"  DisplayMetrics(111)screenWidth="+screenWidth+"; screenHeight="+screenHeight);
    }

}
