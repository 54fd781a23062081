/*
 * Process-wide radar and app settings, held in public static fields that any class can read or
 * change. loadConfig overrides a subset of them from a text file under /etc. applyMode turns
 * radarSetting into a RadarPower call plus the enabled flag. The field initializers are the
 * defaults that remain when the file is absent, so code reading these values after startup should
 * run loadConfig first. Nothing is synchronized.
 */
package com.fennotix.common;

import com.fennotix.alert.RadarSettingsFragment.AlertMode;
import com.fennotix.alert.RadarSettingsFragment.RadarStatus;
import com.fennotix.util.RadarPower;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class RadarConfig {
	public static boolean appUpgraded=false;
	public static boolean localFixEnabled = true;
	public static boolean announceEnabled = true;
	public static boolean testMode = false;
	public static boolean debugOverlay=false;
	
	public static String comPort="/dev/ttyS4";
	public static String configFileName="radar_config";
	
	public static boolean enabled = true;
	public static int radarStatus=0;
	public static int radarMute=0;
	public static int writeSystemMute=0;	
	public static int alertMode=0;
	public static int autoBootSetting=0;
	public static int floatWindow=0;
	public static int pushEnabled=0;
	public static int noWelcome=0;
	public static int bgStart=1;
	public static boolean isRoot=false;
	public static int noFloatNotice=0;
	public static int showRadar=0;
	public static int radarSetting = 0;
	public static int edogSetting=1;
	public static int edogMute=-2;
	public static int showDevice=1;
	public static int backgroundStyle=0;
	public static int welcomeViewSwitch=0;
	public static int showAutoBoot=1;
	public static int showTitle=1;
	public static int backKeepsRunning=0;
	/**
	 * These are fixed at class load from enum ordinals, so reordering the constants of RadarStatus
	 * or AlertMode changes these numbers.
	 */
	public static final int cityAreaType=RadarStatus.CITY.ordinal();	//城市区类型
	public static final int safeAreaType=AlertMode.SAFE.ordinal();
	
	public static boolean radarDataReceived = false;
	
	public static int startDelayMs=10000;
	public static int speedWarn=0;
	public static int speedMute=120;
	public static int autoBoot=0;	//开机自启动
	public static  int radarSwitch=0;
	public static int edogSwitch=1;	
	
	
	public static List<String> comPorts;
	/**
	 * 加载配置文件参数
	 */
	public static void loadConfig(){
		// The path is "/etc/" plus configFileName. A missing file, or a directory at that path,
		// leaves every default in place.
		File configFile=new File("/etc/"+configFileName);
		if(!configFile.exists()||configFile.isDirectory()){
			return;
		}
		try {
			FileInputStream fis = new FileInputStream(configFile);
			if(fis!=null){
				BufferedReader istr = new BufferedReader(new InputStreamReader(fis));  
				String commandline = "";  
				// Each line is checked against the keys in the order below, and only the first key
				// the line contains is applied. A line holding "COM:" anywhere therefore sets
				// comPort even if it also holds another key. The value is everything after the
				// first colon: "AUTOBOOT:1" sets autoBoot to 1, and "COM:X" sets comPort to "X".
				while ((commandline = istr.readLine()) != null) {  
					if(commandline.contains("COM:")){
						comPort=commandline.substring(commandline.indexOf(':')+1, commandline.length());
					}
					else if(commandline.contains("AUTOBOOT:")){
						//返回值手动转换为integer
						autoBoot=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}
					else if(commandline.contains("FLOATWIN:")){
						//返回值手动转换为integer
						floatWindow=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}
					else if(commandline.contains("PUSHENABLE:")){
						//返回值手动转换为integer
						pushEnabled=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}
					else if(commandline.contains("NOWELCOME:")){
						//返回值手动转换为integer
						noWelcome=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}
					else if(commandline.contains("WELCOMEVIEWSWITCH:")){
						//返回值手动转换为integer
						welcomeViewSwitch=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}
					else if(commandline.contains("SHOWTITLE:")){
						//返回值手动转换为integer
						showTitle=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					} 
					else if(commandline.contains("BGSTART:")){
						//返回值手动转换为integer
						bgStart=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					} 
					else if(commandline.contains("NOFLOATNOTICE:")){
						//返回值手动转换为integer
						noFloatNotice=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}
					else if(commandline.contains("RADARSWITCH:")){
						//返回值手动转换为integer
						radarSwitch=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1, commandline.length()));
					}					
					else if(commandline.contains("EDOGSWITCH:")){
						//返回值手动转换为integer
						edogSwitch=Integer.valueOf(commandline.substring(commandline.indexOf(':')+1));
					}
					
				}  
				// Closing the reader also closes the wrapped file stream.
				istr.close();
			}
		} catch (Exception e) {  
			// A value that is not a plain integer, including one with surrounding spaces, throws
			// NumberFormatException, which ends reading at that line. Settings taken from earlier
			// lines stay applied.
			Logger.logException(e);
		}  
	}
	
	/**
	 * Only radarSetting values 0 and 1 act; any other value leaves radar power and enabled
	 * untouched.
	 */
	public static void applyMode(){
		//1-关闭雷达，0-开启雷达
		if(radarSetting==1){
			RadarPower.setRadarPower(false);
			enabled=false;
		}else if(radarSetting==0){
			RadarPower.setRadarPower(true);
			enabled=true;
		}
		
	}
}
