/*
 * Read access to a road-alert table named roadinfo in rd.db, through one shared instance. open
 * creates the databases directory if needed, opens or creates rd.db and ensures the table exists.
 * queryRoadInfo then selects rows inside a box around a position whose stored direction lies near
 * the travel bearing, and builds one LocationInfo per row with its distance from that position.
 * The per-category counts are fixed numbers in fields, not read from the table. open must run
 * before queryRoadInfo, hasData or close, because database stays null until then.
 */
package com.fennotix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennotix.common.Logger;
import com.fennotix.model.LocationInfo;
import com.fennotix.util.GeoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoadInfoDatabase {
	public static final String tag=RoadInfoDatabase.class.getSimpleName()+"-";
	
	private SQLiteDatabase database;
	private static volatile RoadInfoDatabase instance=null;
	private Context appContext;
	private int totalCount=662796;
	private int trafficCount=345035;
	private int fixCount=129034;
	private int flowCount=13321;
	private int areaCount=5970;
	private int monitorCount=44369;
	private int otherCount=125067;
	
	private RoadInfoDatabase(Context context){
		this.appContext=context;
	}

	//受控于RoadInfoDatabase.class，故用同步方法
	public static RoadInfoDatabase getInstance(Context context){
		// Check and create both run under the class lock, so concurrent first calls make a single
		// instance. The context from the first call is kept and later contexts are ignored.
		synchronized (RoadInfoDatabase.class) {
			if(instance==null){
				instance=new RoadInfoDatabase(context);
			}	
		}
		return instance;
	}
	
	public double getLat(Cursor data){
		return data.getDouble(data.getColumnIndex("LAT"));
	}
	
	public RoadInfoDatabase open(){
		//创建rd.db的操作对象
    	String dbDir=appContext.getApplicationInfo().dataDir+"/databases";
    	File dbdirFile=new File(dbDir);
    	if(!dbdirFile.exists()){
    		dbdirFile.mkdir();
    	}
		// This is the same rd.db that DatabaseExtractor writes into the default databases
		// directory. If no file is there, an empty database is created and createTable gives it an
		// empty roadinfo table.
		database=SQLiteDatabase.openOrCreateDatabase(appContext.getDatabasePath("rd.db"), null);
		createTable(database);
		return this;
		
	}
	
	
	/**
     * 根据当前坐标、角度查询道路附件的安全预警信息
     * 
     * @param sourceLocation
     *            当前坐标
     */
    public List<LocationInfo> queryRoadInfo(LocationInfo sourceLocation) {
        Cursor data=null;
        List<LocationInfo> locations=null;
        try {
        	locations = new ArrayList<LocationInfo>();
        	int searchDistance=1000;
        	int maxAngle=35;		//默认算法参数
        	String op=" and ";
        	//计算搜索范围边界坐标
        	double[] locationBoundary = GeoUtils.boundingBox(
                    Double.valueOf(sourceLocation.getLatitude()),
                    Double.valueOf(sourceLocation.getLongitude()),
                    searchDistance);
        	int[] angleBoundary= GeoUtils.headingRange((int)sourceLocation.getBearing(), maxAngle);
        	
            StringBuilder query = new StringBuilder();
            query.append("select ");
            query.append("ID").append(",");
            query.append("LAT").append(",");
            query.append("LNG").append(",");
            query.append("DIR").append(",");
            query.append("SPEED").append(",");
            query.append("TYPE").append(" from roadinfo");
            query.append(" where ");
            //查询bear跨360度分界线时处理
            if(angleBoundary[0]>angleBoundary[1]){ 
            	op=" or ";
            }
            // Elements 0 and 2 bound LAT and elements 1 and 3 bound LNG, so the box is a plain
            // rectangle in degrees. The direction clause is parenthesised so its "or" stays inside
            // the "and" chain.
            query.append("LAT").append(">=").append(locationBoundary[0]).append(" and ")
            .append("LAT").append("<=").append(locationBoundary[2]).append(" and ")
            .append("LNG").append(">=").append(locationBoundary[1]).append(" and ")
            .append("LNG").append("<=").append(locationBoundary[3]).append(" and ")
            .append("(")
            .append("DIR").append(">=").append(angleBoundary[0]).append(op)
            .append("DIR").append("<=").append(angleBoundary[1])
            .append(")");
            //根据方位角缩小搜索范围，减少比对次数
            Logger.error(tag+" minAngle is "+angleBoundary[0]+" maxAngle is "+angleBoundary[1]);
            if(database.isOpen()){
            	database.beginTransaction();
            	data = database.rawQuery(query.toString(), null);
	            if (data != null) {
	                data.moveToFirst();
	                // moveToFirst runs before the count check. With zero rows it just returns
	                // false, and the empty branch is taken.
	                if (data.getCount() == 0 || data.isClosed()) {
	                    Logger.error(tag + " no match fix data found");
	                } else {
	                    do {
	                    	// Distance is measured from the source to each stored point, but rows
	                    	// are neither sorted nor filtered by it; the list keeps the cursor's
	                    	// order.
	                    	double distance=GeoUtils.distanceMeters(
	                                Double.valueOf(sourceLocation.getLatitude()),
	                                Double.valueOf(sourceLocation.getLongitude()),
	                                getLat(data),
	                                getLng(data));
	
	                        LocationInfo li = new LocationInfo();
	                        li.setLatitude(String.valueOf(getLat(data)));
	                        li.setLongitude(String.valueOf(getLng(data)));
	                        li.setBearing(getDir(data));
	                        li.setSpeedLimit(String.valueOf(getSpeed(data)));
	                        li.setWarnType(String.valueOf(getType(data)));
	                        // The distance in meters, truncated to int.
	                        li.setDistance((int)distance);
	                        locations.add(li);
	
	                    } while (data.moveToNext());
	                }
	            }
            
            
            database.endTransaction();
            if(data!=null){
            	data.close();
            }
            
            
          }
        } catch (Exception e) {
            // Any exception, for example database still being null before open, is printed and the
            // list built so far is returned, which is never null.
            e.printStackTrace();
        } 
        return locations;
    }
    
	public void createTable(SQLiteDatabase database){
		try {
			long begin=System.currentTimeMillis();
			database.execSQL("PRAGMA synchronous = OFF");
			database.beginTransaction();
			//创建roadinfo表
			StringBuilder createTable=new StringBuilder();
			// "if not exists" leaves an extracted table and its rows intact; only a fresh file
			// gets an empty table.
			createTable.append("create table if not exists ");
			createTable.append("roadinfo (");
			createTable.append("ID").append(" integer primary key autoincrement, ");
			createTable.append("LAT").append(" double, ");
			createTable.append("LNG").append(" double, ");
			createTable.append("DIR").append(" integer(32), ");
			createTable.append("TYPE").append(" integer(32), ");
			createTable.append("SPEED").append(" integer(32)");
			createTable.append(")");
			database.execSQL(createTable.toString());
			// Marking success before endTransaction commits the create; without it the create
			// would be rolled back.
			database.setTransactionSuccessful();
			database.endTransaction();
			long end=System.currentTimeMillis();
			Logger.error(tag+"create table duration is "+(end-begin)+"ms");
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public double getLng(Cursor data){
		return data.getDouble(data.getColumnIndex("LNG"));
	}
	
	/**
	 * Throws NullPointerException if open has not run, since database is still null.
	 */
	public void close(){
		database.close();
	}
	
	public int getDir(Cursor data){
		return data.getInt(data.getColumnIndex("DIR"));
	}
	
	public void  deleteDatabase(){
		appContext.getDatabasePath("rd.db").delete();
	}
	
	public int getType(Cursor data){
		return data.getInt(data.getColumnIndex("TYPE"));
	}
	
	public void logCounts(){
		Logger.verbose(tag+" traffic "+trafficCount+" fix "+fixCount+" flow "+flowCount+" area "+
		areaCount+" mmonitor "+monitorCount+" other "+otherCount+" total "+totalCount);
	}
	public int getSpeed(Cursor data){
		return data.getInt(data.getColumnIndex("SPEED"));
	}
	
	/**
	 * totalCount is a positive constant in this class, so the result reflects whether open has
	 * assigned database, not whether the table has rows.
	 */
	public boolean hasData(){
		boolean result=false;
		if(database!=null&&totalCount>0){
			result=true;
		}
		return result;
	}

	public int getTotal() {
		return totalCount;
	}

	public int getTrafficCount() {
		return trafficCount;
	}

	public int getFixCount() {
		return fixCount;
	}

	public int getFlowCount() {
		return flowCount;
	}

	public int getAreaCount() {
		return areaCount;
	}

	public int getMonitorCount() {
		return monitorCount;
	}

	public int getOtherCount() {
		return otherCount;
	}

}
