/*
 * Level-gated logging entry points: each method compares currentLevel with its own level constant
 * and returns when currentLevel is higher. With currentLevel at 6, above levelError's 5, every
 * method returns at its check.
 */
package com.fennotix.common;

public class Logger {
	public static int currentLevel=6;
	public static int levelVerbose=1;
	public static int levelDebug=2;
	public static int levelInfo=3;
	public static int levelWarn=4;
	public static int levelError=5;
	
	
	public static void logException(Exception debug){
		if(currentLevel>levelError){
			return;
		}
	}
	
	public static void verbose(String msg){
		if(currentLevel>levelVerbose){
			return;
		}
	}
	
	public static void debug(String msg){
		if(currentLevel>levelDebug){
			return;
		}
	}
	
	public static void info(String msg){
		if(currentLevel>levelInfo){
			return;
		}
	}
	
	public static void warn(String msg){
		if(currentLevel>levelWarn){
			return;
		}

	}
	
	public static void error(String msg){
		if(currentLevel>levelError){
			return;
		}

	}

}
