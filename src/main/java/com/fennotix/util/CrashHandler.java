/*
 * Installs itself as the process-wide default uncaught exception handler. On a crash it shows a
 * toast with the message, gathers the app version and all Build fields, and saves them with the
 * stack trace as a properties file on external storage. It then waits and kills the process. init
 * must run before any crash, because the toast and the package lookup both use the stored context.
 * An exception with a null message goes to the previous default handler instead.
 */
package com.fennotix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Context context;

	private Thread.UncaughtExceptionHandler defaultHandler;// 默认的UncaughtExceptionHandler
	private Properties deviceInfo = new Properties();// 用来存储设备信息

	// 单例模式
	private CrashHandler(){}

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Returns true when the crash was handled here and false to hand it to the previous handler; a
	 * null exception counts as handled.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
            Log.w("CrashHandler", "handleException --- ex==null");
            return true;
		}

        final String message = ex.getLocalizedMessage();
		if(message == null){
			return false;
		}
		// Toast message
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast toast = Toast.makeText(context, "程序出错，即将退出:\r\n"+message , Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				Looper.loop();
			}
		}.start();

		 // device info
		collectDeviceInfo(context);

		// write to sd
		saveCrashReport(ex);
		return true;
	}

     private String saveCrashReport(Throwable ex) {
         String path = null;
         StringWriter errWriter = new StringWriter();
         PrintWriter pw = new PrintWriter(errWriter);
         ex.printStackTrace(pw);
         // Each cause in the chain is printed again on its own after the main trace.
         for (Throwable cause = ex.getCause(); cause != null; cause = cause
                 .getCause()) {
             cause.printStackTrace(pw);
         }
         String stacktrace = errWriter.toString();
         pw.close();

         // The message and trace go into the same Properties as the device fields, so a single
         // file holds everything.
         deviceInfo.put("EXEPTION", ex.getLocalizedMessage());
         deviceInfo.put("STACK_TRACE", stacktrace);

       try {
           // The timestamp is taken in the GMT+8 zone, whatever the device's own zone.
           Time now = new Time("GMT+8");
           now.setToNow();
           // Month is 0-based in Time, so 1 is added: 2024 Mar 5 gives 20240305; 14:07:09 gives 140709.
           int datePart = now.year * 10000 + (now.month + 1) * 100 + now.monthDay;
           int timePart = now.hour * 10000 + now.minute * 100 + now.second;

            String state = Environment.getExternalStorageState();
            // A write is tried whenever storage is not reported as unmounted; any failure falls
            // into the catch and leaves path null.
            if (!state.equals(Environment.MEDIA_UNMOUNTED)) {
                String crashDir = Environment.getExternalStorageDirectory()
                        + "/AnAnErrLog/";
                File dir = new File(crashDir);
				if (!dir.exists()) {
                    // mkdir creates only the last directory level.
                    dir.mkdir();
                }
                String crashFileName = crashDir + "anan_crash-" + datePart + "-" + timePart + ".cr";
					File file = new File(crashFileName);
					FileOutputStream trace = new FileOutputStream(file);
                    deviceInfo.store(trace, "");
                    trace.flush();
                    trace.close();
                path = crashFileName;

           }
       } catch (Exception e) {
          e.printStackTrace();

			Log.e("CrashHandler","an error occured while writing report file...", e);
		}
        // The file path, or null when no file was written.
        return path;
	}

	public void init(Context ctx) {
		context = ctx;
		// The previous handler is kept so crashes that aren't handled here can be passed on to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				deviceInfo.put("versionName", pi.versionName == null ? "not set": pi.versionName);
				deviceInfo.put("versionCode", "" + pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler","Error while collect package info", e);
		}

		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				// Static Build fields are read by reflection with a null instance; any field that
				// fails is logged and skipped.
				deviceInfo.put(field.getName(), field.get(null) + "");

			} catch (Exception e) {
				Log.e("CrashHandler","Error while collect crash info", e);
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is passed on only when handleException returns false and a previous handler
		// exists. Otherwise the thread sleeps 5 s so the toast can show, then kills the process.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler","Error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

}
