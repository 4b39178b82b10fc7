package com.welnemex.framework.android.database;

import java.util.Date;

/**
 * One stored recording (a group of readings): its row id, name and creation date.
 */
public class RecordingEntity {
	private final int mId;
	private final String mName;
	private final Date mCreated;

	/**
	 * @param id      row id in the Recordings table
	 * @param name    name of the recording
	 * @param created when the recording was created
	 */
	public RecordingEntity( int id, String name, Date created )
	{
		mId = id;
		mName = name;
		mCreated = created;
	}

	/**
	 * @return the row id in the Recordings table
	 */
	public int getId( )
	{
		return mId;
	}

	/**
	 * @return the name of the recording
	 */
	public String getName( )
	{
		return mName;
	}

	/**
	 * @return when the recording was created
	 */
	public Date getCreated( )
	{
		return mCreated;
	}
}
