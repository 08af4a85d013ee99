package com.ralvovex.android.spritezero.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps the POI database file poi.db. openDatabase must succeed before any query, because every
 * method uses the db field directly. The list queries return null on SQLException, and an empty
 * list when nothing matches, so callers can tell failure from no results.
 */
public class CPoiDbHelper {
	public static final String DB_NAME = "poi.db";
	public static final String DB_POI_TABLE = "POI";
	public static final int DB_VERSION = 1;
	
	/**
	 * Base select sql statement to return CPOI; note your select statement after
	 * adding this base select statement. This select statement assumes the POI
	 * table is aliased as p, and the POI Type table is aliased as t.
	 */
	private static final String SELECT_ALL_POI;
	
	private static final String SELECT_ALL_POI_TYPE;
	
	/**
	 * Sorts case-insensitively first, then by the raw name. Names that differ only in case still
	 * get a fixed order, which keeps LIMIT/OFFSET pages from overlapping or skipping rows.
	 */
	private static final String ORDER_BY = 
			"ORDER BY " +
			"  p.name COLLATE NOCASE, p.name ";

	static {
		// Ends with a space so a WHERE clause can be appended directly. Column positions here are
		// the indices rowToCPoi reads, so adding or reordering a column means changing both.
		SELECT_ALL_POI =
			"SELECT " +
			"  p.poi_id, " +
			"  p.object_id, " +
			"  p.name, " +
			"  p.address, " +
			"  p.contact_name, " +
			"  p.contact_number, " +
			"  p.notes, " +
			"  p.type, " +
			"  p.geoData, " +
			"  p.latt, " +
			"  p.long,  " + 
			"  t.name, " +
			"  t.avatar " +
			"FROM " +
			"  POI p " +
			"LEFT OUTER JOIN " +
			"  POI_TYPE t on p.type = t._id ";
		
		SELECT_ALL_POI_TYPE =
			"SELECT " +
			"  t._id, " +
			"  t.name, " +
			"  t.avatar " +
			"FROM " +
			"  POI_TYPE t";
	}
	
	ILogger logger = null;
	
	// App Context
	private Context context = null;

	// Database objects
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	/**
	 * Inner class that opens the existing POI database
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		// Constructor
		public DBOpenHelper(Context context, String name, int version) {
			// A null factory makes SQLite use its default cursor.
			super(context, name, null, version);
		}

		// Tables are not created here
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		// No schema upgrades are performed
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		// Opens DB 
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}

	// Constructor
	public CPoiDbHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context, DB_NAME, DB_VERSION);
		logger = CLogger.getInstance(context);
		this.context = context;
	}

	/**
	 * Open POI Database
	 */
	public boolean openDatabase() {
		boolean flag = true;
		try {
			// On any failure db is left null, false is returned and an exception broadcast is
			// sent.
			db = dbOpenHelper.getWritableDatabase();
			if (db != null) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			flag = false;
			db = null;
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}
		return flag;
	}

	/**
	 * Check if Database is open
	 * 
	 * @return
	 */
	public boolean isOpen() {
		// Checks the connection itself too, since the db field alone does not show whether the
		// connection was closed elsewhere.
		if (db != null && db.isOpen()) {
			return true;
		}
		return false;
	}
	
	/** 
	 * Provide database connection to caller.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Close POI Database
	 */
	public void closeDatabase() {
		// Clearing db makes isOpen report false, and a later openDatabase opens a fresh
		// connection.
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	/**
	 * Return a subset of POIs (10) that does not contain the favourite POIs.
	 * @param offset to return the next 10 items
	 * @param favouritePOIIDs
	 * @return CPOI arrayList
	 */
	public ArrayList<CPoi> get10POIsExcludeFavourite(int offset, String favouritePOIIDs) {
		
		// inClausePlaceholders fills args while the SQL string is being built. The list must exist
		// first, and its order must match the placeholders in the statement.
		List<String> args = new ArrayList<String>();
		String sql =
			SELECT_ALL_POI +
			"WHERE " +
			"  p.poi_id NOT IN (" + inClausePlaceholders(favouritePOIIDs, args) + ") " +
			ORDER_BY +
			"LIMIT 10 OFFSET " + offset;
		
		ArrayList<CPoi> poiList = null;
		try {
			Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				poiList = new ArrayList<CPoi>();

				for (int i = 0; i < numRows; ++i) {
					poiList.add(rowToCPoi(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (SQLException e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			// null signals the query failed, unlike an empty list, which means no row matched.
			poiList = null;
		}
		return poiList;
	}
	
	/**
	 * Return a subset of POIs (10) that does not contain the favourite POIs.
	 * @param offset to return the next 10 items
	 * @param poiType the POI type
	 * @param favouritePOIIDs
	 * @return CPOI arrayList
	 */
	public ArrayList<CPoi> get10POIsExcludeFavourite(int offset, int poiType, String favouritePOIIDs) {
		
		List<String> args = new ArrayList<String>();
		String sql =
			SELECT_ALL_POI +
			"WHERE " +
			"  p.type = " + poiType + " " + 
			"AND " +
			"  p.poi_id NOT IN (" + inClausePlaceholders(favouritePOIIDs, args) + ") " +
			ORDER_BY +
			"LIMIT 10 OFFSET " + offset;
		
		ArrayList<CPoi> poiList = null;
		try {
			Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				poiList = new ArrayList<CPoi>();

				for (int i = 0; i < numRows; ++i) {
					poiList.add(rowToCPoi(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (SQLException e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			// null signals the query failed, unlike an empty list, which means no row matched.
			poiList = null;
		}
		return poiList;
	}
	
	/**
	 * Builds a "?" placeholder for each comma separated id and adds the ids
	 * to the given argument list.
	 */
	private static String inClausePlaceholders(String ids, List<String> args) {
		StringBuilder placeholders = new StringBuilder();
		if (ids != null) {
			// Splits on commas, trims each id and drops empty entries. For example, "3, 7,,9"
			// gives "?,?,?" and adds "3","7","9" to args. A null or all-blank string gives "", and
			// SQLite treats "NOT IN ()" as true, so nothing is excluded.
			for (String id : ids.split(",")) {
				String value = id.trim();
				if (value.length() == 0) {
					continue;
				}
				if (placeholders.length() > 0) {
					placeholders.append(',');
				}
				placeholders.append('?');
				args.add(value);
			}
		}
		return placeholders.toString();
	}
	
	/**
	 * Represents a single row as an CPoi.
	 * 
	 * @param cursor
	 * @return
	 */
	private CPoi rowToCPoi(Cursor cursor) {
		CPoi poi = new CPoi();
		// Indices follow the column order of SELECT_ALL_POI. Index 7, the type, is read below for
		// the POI Type.
		poi.setId(cursor.getInt(0));
		poi.setObjectId(cursor.getInt(1));
		poi.setName(cursor.getString(2));
		poi.setAddress(cursor.getString(3));
		poi.setContactName(cursor.getString(4));
		poi.setContactNumber(cursor.getString(5));
		poi.setNote(cursor.getString(6));
		// poiType is 7 as type refers to the Poi Type ID
		// geoData
		poi.setPolygon(cursor.getString(8));
		// latt
		poi.setLatitude(cursor.getDouble(9));
		// long
		poi.setLongitude(cursor.getDouble(10));
		
		// Setup the POI Type
		CPoiType poiType = new CPoiType();
		// Taken from p.type rather than t._id, so the type id survives even when the join found no
		// POI_TYPE row.
		poiType.setId(cursor.getInt(7));	// field "type" 
		poiType.setName(cursor.getString(11));
		poiType.setAvatar(cursor.getString(12));
		poi.setPoiType(poiType);
		
		return poi;
	}
	
	/**
	 * Return a POI Type object from a row.
	 * @param cursor
	 * @return
	 */
	private CPoiType rowToCPoiType(Cursor cursor) {
		CPoiType poiType = new CPoiType();
		poiType.setId(cursor.getInt(0));
		poiType.setName(cursor.getString(1));
		poiType.setAvatar(cursor.getString(2));
		
		return poiType;
	}
	
	/**
	 * Return all POIs.
	 * @return CPOI arrayList
	 */
	public ArrayList<CPoi> getAllPois() {
		try {
			Cursor cursor = db.rawQuery(SELECT_ALL_POI, null);
			int numRows = cursor.getCount();
			cursor.moveToFirst();
			ArrayList<CPoi> poi = new ArrayList<CPoi>();

			for (int i = 0; i < numRows; ++i) {
				poi.add(rowToCPoi(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
			return poi;
		} catch (SQLException e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			return null;
		}
	}
	
	/**
	 * Return all POI Types.
	 * @return CPOIType arrayList
	 */
	public ArrayList<CPoiType> getAllPoiTypes() {
		try {
			Cursor cursor = db.rawQuery(SELECT_ALL_POI_TYPE, null);
			int numRows = cursor.getCount();
			cursor.moveToFirst();
			ArrayList<CPoiType> poiType = new ArrayList<CPoiType>();

			for (int i = 0; i < numRows; ++i) {
				poiType.add(rowToCPoiType(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
			return poiType;
		} catch (SQLException e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			return null;
		}
	}
	
	/**
	 * Return a POI Type based on it's ID.
	 * @param poiTypeId
	 * @return
	 */
	public CPoiType getPoiTypeById(int poiTypeId) {
		CPoiType poiType = null;
		try {
			String sql =
				SELECT_ALL_POI_TYPE +
				"  WHERE " +
				"    t._id = " + poiTypeId;
			// An empty argument array behaves the same as passing no arguments.
			Cursor cs = db.rawQuery(sql, new String[] {});
			
			// The result stays null when no type has this id or when the query throws. Failures
			// here are only logged, with no broadcast.
			if (cs != null && cs.getCount() > 0) {
				cs.moveToFirst();
				poiType = rowToCPoiType(cs);
				
				cs.moveToNext();
			}
			cs.close();
		}
		catch (Exception e) {
			logger.logError("Exception caught", e);
		}
		
		return poiType;
	}
	
	
	/**
	 * Update a POI.
	 * @param poi
	 * @return
	 */
	public synchronized boolean updatePoi(CPoi poi) {
		boolean flag = true;
		
		try {
			CPoiType poiType = poi.getPoiType();
			
			// Setup the values to add
			ContentValues values = new ContentValues();
			values.put("geoData", poi.getPolygon());
			values.put("object_id", poi.getObjectId());
			values.put("name", poi.getName());
			values.put("address", poi.getAddress());
			values.put("contact_name", poi.getContactName());
			values.put("contact_number", poi.getContactNumber());
			values.put("notes", poi.getNote());
			// -1 stands for "no type". The outer join in SELECT_ALL_POI still returns such rows.
			values.put("type", poiType != null ? poiType.getId() : -1);
			values.put("latt", poi.getLatitude());
			values.put("long", poi.getLongitude());
			// Perform the update
			long result = db.update(DB_POI_TABLE, values, "poi_id=" + poi.getId(), null);
			if (result > 0) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Insert a POI.
	 * @param poi
	 * @return
	 */
	public synchronized boolean insertPoi(CPoi poi) {
		boolean flag = true;
		
		try {
			CPoiType poiType = poi.getPoiType();
			
			// Setup the values to add
			ContentValues values = new ContentValues();
			// Unlike updatePoi, insert writes poi_id itself instead of only matching on it.
			values.put("poi_id", poi.getId());
			values.put("geoData", poi.getPolygon());
			values.put("object_id", poi.getObjectId());
			values.put("name", poi.getName());
			values.put("address", poi.getAddress());
			values.put("contact_name", poi.getContactName());
			values.put("contact_number", poi.getContactNumber());
			values.put("notes", poi.getNote());
			values.put("type", poiType != null ? poiType.getId() : -1);
			values.put("latt", poi.getLatitude());
			values.put("long", poi.getLongitude());

			
			// Perform the insertion
			long result = db.insert(DB_POI_TABLE, null, values);
			if (result > 0) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Check if POI exists.
	 *
	 * @param poiId
	 **/
	public synchronized boolean poiExists(int poiId) {
		// EXISTS always yields exactly one row holding 0 or 1.
		String sql = "select exists (select 1 from POI where poi_id = " + poiId + ")";
		try {
			final Cursor cs = db.rawQuery(sql, new String[] {});
			if (cs != null) {
				int count;
				if (cs.getCount() > 0) {
					cs.moveToFirst();
					count = cs.getInt(0);

					cs.close();

					if (count == 1)
						return true;
				}
			}
		} catch (Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}
		// Also reached when the query throws, so an error reads as "does not exist".
		return false;
	}
	
	
	/**
	 * Delete a POI based on it's id.
	 * @param poiId
	 * @return
	 */
	public synchronized boolean deletePoi(int poiId) {
		boolean flag = true;
		
		try {
			// Setup the where clause
			final StringBuilder whereString = new StringBuilder();
			whereString.append("poi_id");
			whereString.append("=");
			whereString.append(poiId);
			
			// Delete all relevant entries
			long result = db.delete(DB_POI_TABLE, whereString.toString(), null);
			if (result > 0) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			flag = false;
		}
		return flag;		
	}
	
	/**
	 * Return a subset of POIs (10) that matches the search keyword and
	 * does not contain the favourite POIs.
	 * @param offset to return the next 10 items
	 * @param keyword
	 * @param favouritePOIIDs
	 * @return CPOI arrayList
	 */
	public ArrayList<CPoi> search10POIsExcludeFavourite(int offset, String keyword, String favouritePOIIDs) {
		
		List<String> args = new ArrayList<String>();
		String sql = 
			SELECT_ALL_POI +
			"WHERE " +
			"  p.poi_id NOT IN (" + inClausePlaceholders(favouritePOIIDs, args) + ") " +
			"AND " +
			"  p.name LIKE '%" + keyword.replace(('\''), ('`')).replace("`", "''") + "%' " + 
			ORDER_BY +
			"LIMIT 10 OFFSET " + offset;
		
		ArrayList<CPoi> poiList = null;
		try {
			final Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				poiList = new ArrayList<CPoi>();

				for (int i = 0; i < numRows; ++i) {
					poiList.add(rowToCPoi(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (SQLException e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			poiList = null;
		}
		return poiList;
	}
	
	
	/**
	 * Return a subset of POIs (10) that matches the search keyword,
	 * matches the given type,
	 * and does not contain the favourite POIs.
	 * @param offset to return the next 10 items
	 * @param keyword
	 * @param poiType the POI type
	 * @param favouritePOIIDs
	 * @return CPOI arrayList
	 */
	public ArrayList<CPoi> search10POIsExcludeavourite(int offset, String keyword, int poiType, String favouritePOIIDs) {
		
		List<String> args = new ArrayList<String>();
		String sql = 
			SELECT_ALL_POI +
			"WHERE " +
			"  p.poi_id NOT IN (" + inClausePlaceholders(favouritePOIIDs, args) + ") " +
			"AND " +
			"  p.name LIKE '%" + keyword.replace(('\''), ('`')).replace("`", "''") + "%' " +
			"AND " +
			"  p.type = " + poiType + " " + 
			ORDER_BY +
			"LIMIT 10 OFFSET " + offset;
		
		ArrayList<CPoi> poiList = null;
		try {
			final Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				poiList = new ArrayList<CPoi>();

				for (int i = 0; i < numRows; ++i) {
					poiList.add(rowToCPoi(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (SQLException e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			poiList = null;
		}
		return poiList;
	}
	
	
	/**
	 * Return the POIs that lie strictly inside the given rectangle.
	 * @param leftLongitude
	 * @param topLatitude
	 * @param rightLongitude
	 * @param bottomLatitude
	 * @return CPOI arrayList
	 */
	public ArrayList<CPoi> getPoisInReactangle(float leftLongitude, float topLatitude, float rightLongitude, float bottomLatitude) {
		
		String sql = 
			SELECT_ALL_POI +
			"WHERE " +
			"  p.latt >  " + bottomLatitude + " " +
			"AND " +
			"  p.latt < " + topLatitude + " " +
			"AND " +
			"  p.long < " + rightLongitude + " " +
			"AND " +
			"  p.long > " + leftLongitude;
		
		ArrayList<CPoi> poiList = null;
		try {
			final Cursor cursor = db.rawQuery(sql, new String[] {});
			if (cursor != null) {
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				poiList = new ArrayList<CPoi>();

				for (int i = 0; i < numRows; ++i) {
					poiList.add(rowToCPoi(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}
		
		return poiList;
	}
	
	
	public void updateLastSyncTime(Date date) {
		try {
			ContentValues values = new ContentValues();
			String timestamp = DateUtils.dateToUtcTimeStamp(date);
			values.put("timestamp", timestamp);
			
			// This update command will update all rows in the Last POI table.
			db.update("LAST_POI_SYNC", values, null, null);
		}
		catch(Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}
	}
	
	public Date getLastSyncTime() {
		Date date = null;
		final String query = "SELECT timestamp FROM LAST_POI_SYNC";
		try {
			Cursor cursor = db.rawQuery(query, null);
			// Only the first row is read. Any failure, including an empty table, leaves the result
			// null.
			if (cursor.moveToFirst()) {
				String timestamp = cursor.getString(0);
				date = DateUtils.utcTimeStampToDate(timestamp);
			}
			cursor.close();
		}
		catch(Exception e) {
			logger.logError("Exception caught", e);
			// Send Exception back to the main app
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}
		
		return date;
	}
	
	/**
	 * Return a single POI.
	 * @param poiId
	 * @return
	 */
	public CPoi getSinglePoi(int poiId) {
		CPoi poi = null;
		try {
			String sql = 
				SELECT_ALL_POI +
				"WHERE " +
				"  p.poi_id =  " + poiId;
			Cursor cs = db.rawQuery(sql, new String[] {});
			
			if (cs != null && cs.moveToFirst()) {
				poi = rowToCPoi(cs);
				cs.moveToNext();
			}
			cs.close();
		}
		catch (Exception e) {
			logger.logError("Exception caught", e);
			poi = null;
		}
		
		return poi;
	}

}
