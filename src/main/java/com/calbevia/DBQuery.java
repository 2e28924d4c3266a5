/*
 * Wraps the SQLite table of saved cities, along with parallel country name and code lists from
 * resources that callers use to convert between the two. Each row stores the city and country
 * together in NAME as "city,code". Reads split this back and show the country name, or "---" when
 * the code is missing or unknown. The database is opened in the constructor through DBAdapter and
 * stays open until closeDatabase.
 */
package com.calbevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class DBQuery implements DBConstants
{
	private final SQLiteDatabase sldb;
	private final DBAdapter mDBAdapter;

	/**
	 * Indexed together: the name at index i belongs to the code at index i. Lookups use lowercase
	 * codes.
	 */
	public final List<String> mCountryArray, mCountryCodeArray;

	public DBQuery(Context context)
	{
		this.mDBAdapter = DBAdapter.getDBAdapterInstance(context);
		this.sldb = mDBAdapter.openDataBase();
		this.mCountryArray = Arrays.asList(context.getResources().getStringArray(R.array.county_name));
		this.mCountryCodeArray = Arrays.asList(context.getResources().getStringArray(R.array.county_code));
	}

	public void closeDatabase()
	{
		try
		{
			mDBAdapter.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ArrayList<TempInfo> getList()
	{
		ArrayList<TempInfo> list = new ArrayList<TempInfo>();
		String query = "SELECT id," + NAME + "," + TEMP + "," + TIME + "," + CTID + "," + ICON + " FROM " + TABLE;
		Cursor cr = sldb.rawQuery(query, null);
		if (cr.moveToFirst())
		{
			do
			{
				// For example, "Paris,fr" gives the city "Paris" and the country name listed for
				// "fr"; a value without a comma leaves the country as "---".
				String ctCntry[] = cr.getString(1).split(",");
				String cntry = "---";

				if (ctCntry.length > 1)
				{
					int idx = mCountryCodeArray.indexOf(ctCntry[1].toLowerCase(Locale.ENGLISH));
					if (idx >= 0) cntry = mCountryArray.get(idx);
				}
				TempInfo tiDto = new TempInfo();
				tiDto.id = cr.getInt(0);
				tiDto.city = (ctCntry[0]);
				tiDto.country = cntry;
				tiDto.temp = cr.getDouble(2);
				tiDto.time = cr.getLong(3);
				tiDto.cid = cr.getLong(4);
				tiDto.icon = cr.getString(5);
				list.add(tiDto);
			}
			while (cr.moveToNext());
		}
		cr.close();
		return list;
	}

	public void updateTemp(TempInfo ti)
    {
        // Reads map the country back to a name only when ti.country is a code listed in
        // mCountryCodeArray.
        String city = ti.city + "," + ti.country;
        // Rows are matched by the service's city id in CTID, not by the local row id.
        String query = "UPDATE " + TABLE + " SET " + NAME + " = ?, " + TEMP + " = " + ti.temp + ", " + TMIN +
                " = " + ti.temp_min + ", " + TMAX + " = " + ti.temp_max + ", " + PRESSURE + " = " + ti.pressure + ", "
                + HUMID + " = " + ti.humidity + ", " + WSPEED + " = " + ti.wind_speed + ", " + WDEG + " = " + ti.wind_deg +
                ", " + CLOUD + " = " + ti.cloudiness + ", " + RAIN + " = ?, " + DES + " = ?, " +
                ICON + " = ?, " + TIME + " = " + ti.time + " WHERE " + CTID + " = '" + ti.cid + "'";
        // Text values are bound so that quotes in names or descriptions cannot break the statement
        sldb.execSQL(query, new Object[]{city, String.valueOf(ti.rain), String.valueOf(ti.descrip), String.valueOf(ti.icon)});
    }

	public void updateCTid(TempInfo ti)
	{
		String city = ti.city + "," + ti.country;
		// Matches by local row id and also overwrites CTID, so it can attach a service id to an
		// existing row.
		String query = "UPDATE " + TABLE + " SET " + CTID + " = " + ti.cid + ", " + NAME + " = ?, " + TEMP + " = " + ti.temp + ", " + TMIN + " = " + ti.temp_min + ", " + TMAX + " = " + ti.temp_max + ", " + PRESSURE + " = " + ti.pressure + ", " + HUMID + " = " + ti.humidity + ", " + WSPEED + " = " + ti.wind_speed + ", " + WDEG + " = " + ti.wind_deg + ", " + CLOUD + " = " + ti.cloudiness + ", " + RAIN + " = ?, " + DES + " = ?, " + ICON + " = ?, " + TIME + " = " + ti.time + " WHERE " + ID + " = " + ti.id;
		sldb.execSQL(query, new Object[]{city, String.valueOf(ti.rain), String.valueOf(ti.descrip), String.valueOf(ti.icon)});
	}

	public void insertCity(TempInfo ti)
	{
		String city = ti.city + "," + ti.country;
		ContentValues cv = new ContentValues();
		cv.put(NAME, city);
		cv.put(CTID, ti.cid);
		cv.put(TEMP, ti.temp);
		// TIME starts at 0 here, while the update methods store ti.time.
		cv.put(TIME, 0);
		mDBAdapter.insertRecordsInDB(cv);
	}

	public void deleteCity(ArrayList<Integer> ids)
	{
		// For example, ids [3, 7] give "DELETE FROM temps WHERE id IN (3,7)".
		String query = "DELETE FROM " + TABLE + " WHERE " + ID + " IN (" + TextUtils.join(",", ids) + ")";
		sldb.execSQL(query);
	}

	public TempInfo getTempInfo(int id)
	{
		TempInfo tiDto = new TempInfo();
		// When no row matches, a TempInfo with default fields is returned and isSelected stays
		// unset.
		String query = "SELECT " + NAME + "," + TEMP + "," + PRESSURE + "," + HUMID + "," + WSPEED + "," + WDEG + "," + RAIN + "," + DES + "," + ICON + "," + TIME + "," + CTID + " FROM " + TABLE + " WHERE " + ID + " = " + id;
		Cursor cr = sldb.rawQuery(query, null);
		if (cr.moveToFirst())
		{
			String ctCntry[] = cr.getString(0).split(",");
			String cntry = "---";

			if (ctCntry.length > 1)
			{
				int idx = mCountryCodeArray.indexOf(ctCntry[1].toLowerCase(Locale.ENGLISH));
				if (idx >= 0) cntry = mCountryArray.get(idx);
			}
			tiDto.city = (ctCntry[0]);
			tiDto.country = cntry;
			tiDto.temp = cr.getDouble(1);
			tiDto.pressure = cr.getInt(2);
			tiDto.humidity = cr.getDouble(3);
			tiDto.wind_speed = cr.getDouble(4);
			tiDto.wind_deg = cr.getDouble(5);
			tiDto.rain = cr.getString(6);
			tiDto.descrip = cr.getString(7);
			tiDto.icon = cr.getString(8);
			tiDto.time = cr.getLong(9);
			tiDto.cid = cr.getLong(10);
			tiDto.isSelected = true;
		}
		cr.close();
		return tiDto;
	}

}
