/*
 * Records readings from a motion sensor into SQLite and exports them as comma-separated text.
 * onCreate loads the recording with id 1 as current and starts a timer running a StoreReadingTimer
 * every 5 s. Between onRecordingStart and onRecordingStop this object receives accelerometer,
 * gyroscope, magnetometer and AHRS updates and turns each into a MotionReadings row with
 * data_type_id 1 to 4, added to that task's mMotionReadings list. currentRecording and
 * currentDeviceEntity, set through setRecordingEntity and replaceMotionSerial, stamp every row.
 * Exports join rows of different types by equal creation_date in selectReadingsByRecordings, and
 * an AsyncTask writes the result to a file.
 */
package com.welnemex.application.motion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnemex.application.motion.database.MotionDBHelper;
import com.welnemex.application.motion.database.StoreReadingTimer;
import com.welnemex.framework.android.BaseApplication;
import com.welnemex.framework.android.database.DeviceEntity;
import com.welnemex.framework.android.database.RecordingEntity;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.PreciseMotionReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MotionApplication extends BaseApplication  implements MotionSensor.AccelerometerListener,  MotionSensor.MagnetometerListener,  MotionSensor.GyroscopeListener,  MotionSensor.OrientationListener {
	/**
	 * Recording id written into each reading row; starts as the row with id 1 and changes only
	 * through setRecordingEntity.
	 */
	private RecordingEntity currentRecording;
	/**
	 * Stays null until replaceMotionSerial runs, and every sensor callback reads its id, so that
	 * call must come before recording starts.
	 */
	private DeviceEntity currentDeviceEntity;
	private final  ExecutorService service = Executors.newSingleThreadExecutor( );
	private StoreReadingTimer readingRecorder;
	/**
	 * java.util.Timer runs its tasks on one background thread of its own.
	 */
	private Timer recordingTimer  = new Timer();
    public static final String OUTPUT_TIME_FORMAT_KEY = "com.welnemex.preference.output_time_format";

	@Override
	public void onCreate( )
	{
		// A Recordings row with id 1 must already exist: if the query finds none, moveToFirst
		// returns false and getInt throws.
		SQLiteDatabase dbConn = MotionDBHelper.instance( this ).getReadableDatabase( );
		
		Cursor c =  dbConn.query( "Recordings",
		                          new String[]{ "id", "recoding_name", "creation_date" },
		                          "id = 1 ",
		                          null, null, null, null );
		c.moveToFirst( );
		currentRecording = new RecordingEntity( c.getInt( 0 ), c.getString( 1 ), new Date( c.getLong( 2 ) ) );
		c.close( );
		dbConn.close( );
		readingRecorder = new StoreReadingTimer( this );
		// First run after 100 ms, then every 5000 ms measured from the scheduled start times, not
		// from the end of the previous run.
		recordingTimer.scheduleAtFixedRate(
				readingRecorder,
				100,
				5000);
	}

	/**
	 * getActiveRecording and getCurrentRecording return the same field.
	 */
	@Override
	public RecordingEntity getActiveRecording( )
	{
		return currentRecording;
	}

	@Override
	public void onRecordingStart( )
	{
		super.onRecordingStart( );
		// Each registration pairs with a removal in onRecordingStop; AHRS updates arrive through
		// onAHRSReading.
		DefaultNotifier.instance( ).addAccelerometerListener( this );
		DefaultNotifier.instance( ).addMagnetometerListener( this );
		DefaultNotifier.instance( ).addGyroscopeListener( this );
		DefaultNotifier.instance( ).addAHRSListener( this );

	}

	@Override
	public void onRecordingStop( )
	{
		super.onRecordingStop( );
		DefaultNotifier.instance( ).removeAHRSListener( this );
		DefaultNotifier.instance( ).removeAccelerometerListener( this );
		DefaultNotifier.instance( ).removeMagnetometerListener( this );
		DefaultNotifier.instance( ).removeGyroscopeListener( this );
	}
	public void replaceMotionSerial( String serial )
	{
		ContentValues deviceValues = new ContentValues( );
		deviceValues.put( "motion_serial", serial);
		
		SQLiteDatabase dbConn =   MotionDBHelper.instance( this ).getWritableDatabase( );
		// Only motion_serial is given, so SQLite assigns the row id; if a uniqueness constraint
		// conflicts, replace deletes and reinserts, and on error -1 comes back and is kept as the
		// device id.
		long id = dbConn.replace( "devices", null, deviceValues );
		currentDeviceEntity = new DeviceEntity( id, serial );
		dbConn.close( );
	}

	/**
	 * Stamps the row with the current time in milliseconds but does not make it current; pass the
	 * result to setRecordingEntity for that. The long row id is narrowed to int, and a failed
	 * insert gives id -1.
	 */
	public RecordingEntity writeRecordingEntity( String name ) {
		ContentValues recordingValues = new ContentValues( );
		recordingValues.put( "creation_date", new Date().getTime( ) );
		recordingValues.put( "recoding_name", name );
		SQLiteDatabase dbConn = MotionDBHelper.instance( this ).getWritableDatabase( );
		long id = dbConn.insert(  "Recordings", null,  recordingValues);
		dbConn.close( );
        // Reads creation_date back from the values so the returned Date equals the stored
        // milliseconds exactly.
        return new RecordingEntity( (int)id, name, new Date(recordingValues.getAsLong( "creation_date" ) ) );
	}

	/**
	 * Returns this for chaining; readings already queued keep the recording id they were built
	 * with.
	 */
	public MotionApplication setRecordingEntity( RecordingEntity newEntity ) {
		currentRecording = newEntity;
		return this;
	}

	public RecordingEntity getCurrentRecording( ) {
		return currentRecording;
	}
	@Override
	public int removeReadings( List<RecordingEntity> recordings )
	{
		// Ids 2 and 5 give (2,5); the list must be non-empty, or get(-1) throws. Only
		// MotionReadings rows are deleted; the Recordings rows stay.
		StringBuilder filteringClause = new StringBuilder( "(");
		for(int i=0; i < recordings.size( ) -1; i++)
            
		{
			filteringClause.append( recordings.get( i ).getId( ));
			filteringClause.append( "," );
			
		}
		filteringClause.append(recordings.get( recordings.size( ) - 1 ).getId( ));
		filteringClause.append( ")" );
		SQLiteDatabase dbConn = MotionDBHelper.instance( this ).getWritableDatabase( );
		// Returns how many rows were deleted, 0 when none matched.
		int rowsDeleted = dbConn.delete( "MotionReadings","recording_id IN  "+  filteringClause, null  );
		dbConn.close( );
		return rowsDeleted;
	}

	@Override
	public AsyncTask<List<RecordingEntity>, Boolean, Boolean> beginAsyncReadingRetrieving(final File f)
	{
		// The task is returned unstarted; the caller executes it with one or more recording lists,
		// and its result tells whether f holds a complete export.
		return new AsyncTask<List<RecordingEntity>, Boolean, Boolean>( )
		{

			@Override
			protected Boolean doInBackground( List<RecordingEntity>... params )
			{
				
				boolean results = true;
				BufferedWriter fw = null;
				for(List<RecordingEntity> list : params)
				{


					Cursor c =null;
					try
					{
						
						c = selectReadingsByRecordings( list );
						// An empty result sets false and stops, leaving f as an earlier list left
						// it.
						if ( c != null &&  ( ! c.moveToFirst() || c.getCount( )  == 0 ))
						{
							
							results = false;
							break;
						}
						// "HH" is the 24-hour clock field.
						SimpleDateFormat timeFormat     = new SimpleDateFormat( "HH:mm.ss.SSS" );
						SimpleDateFormat timeZoneFormat = new SimpleDateFormat( " z " );
						SimpleDateFormat dateFormat     = new SimpleDateFormat( "MM/dd/yyyy" );
						// FileWriter(f) truncates f, so with several lists in params each one
						// starts the file anew and only the last list written remains.
						fw   = new BufferedWriter( new FileWriter( f ), 4096 );
							   // When the preference is true, each line starts with raw epoch
							   // milliseconds; otherwise with three columns: date as MM/dd/yyyy,
							   // time as HH:mm.ss.SSS and the zone name.
							   boolean outputTimeFormat  =
						         PreferenceManager.getDefaultSharedPreferences( MotionApplication.this )
						        .getBoolean(
						                    OUTPUT_TIME_FORMAT_KEY,
						                    false
						                   );
						StringBuilder headerBuilder = new StringBuilder( "# ");
						// The Group column, filled from cursor column 12 with the recording name,
						// appears only when the list has more than one recording, so header and
						// rows keep the same width.
						headerBuilder.append( outputTimeFormat ?
						                      " epoch time," :
						                      " Date Received, Time Received,  Time Zone,"
						                     )
						             .append(  "Accel X  , Accel Y , Accel Z , X (dps), Y (dps) , " +
						                       "Z (dps), X (Gauss) , Y ( Gauss) , Z  (Gauss) , IsYPR,"
						                      )
						             .append( "Serial,")
						             .append( ( list.size( )> 1 ) ? " Group \r\n" : "\r\n" );
											// write header to file
						fw.append( headerBuilder.toString( ) );
						while( ! c.isAfterLast( ) )
						{
							// Column 0 is creation_date in milliseconds; columns 1 to 12 follow
							// the order numbered in selectReadingsByRecordings.
							Date date = new Date( c.getLong( 0 ) );
							

							StringBuilder lineBuilder = new StringBuilder( );
                            lineBuilder.append( outputTimeFormat ?
							        					 date.getTime()
									            :   dateFormat.format( date ) + " , "
							                             + timeFormat.format( date ) + " , "
							                             + timeZoneFormat.format( date )
					        			     ).append( " , " )
							       .append( c.getFloat( 1 ) ).append( " , " ) //Accel X  ,
								   .append( c.getFloat( 2 ) ).append( " , " ) //Accel Y ,
								   .append( c.getFloat( 3 ) ).append( " , " ) //Accel Z ,
								   .append( c.getFloat( 4 ) ).append( " , " ) //X (dps),
								   .append( c.getFloat( 5 ) ).append( " , " ) //Y (dps) ,
								   .append(  c.getFloat( 6 ) ).append( " , " ) //Z (dps),
								   .append( c.getFloat( 7 )).append( " , " ) //X (Gauss) ,
								   .append( c.getFloat( 8 )).append( " , " )  //Y ( Gauss) ,
								   .append( c.getFloat( 9 ) ).append( " , " ) //Z  (Gauss) ,
								   .append( c.getInt( 10 ) ).append( " , " ).append( c.getString( 11 ) ) // IsYPR , Serial
                                   .append( ( list.size( )> 1 ) ? " , " + c.getString( 12 )  : ""  )// Group
								   .append( "\r\n" );
							// write out line to the file
							fw.append( lineBuilder.toString( ) );
							// Cancellation is checked after each line; the return still runs the
							// finally block, which closes the cursor and writer after f is
							// deleted.
							if(isCancelled( ))
							{
								f.delete( );
								results = false;
								return results;
							}
							c.moveToNext( );
						}
					}
					catch(IOException ex)
					{
						ex.printStackTrace( );
						f.delete( );
						results = false;
						break;
					}
					catch(IllegalStateException ex)
					{
					ex.printStackTrace( );
						f.delete( );
						results  = false;
						break;
					}
					catch(CursorIndexOutOfBoundsException ex)
					{
						// A cursor read outside its rows counts as success: results stays true and
						// the partly written file is kept.
						ex.printStackTrace( );
						results  = true;
						break;
					}
                    finally
                    {
						// Runs on every exit from the try, including break and return, so the
						// cursor and writer are closed on each path.
						if(c != null)
						{
							c.close( );
						}
						if(fw != null )
						{
							try
							{
								fw.close( );
							}
							catch(IOException e)
							{
								// The last buffered lines were not written.
								f.delete( );
								results = false;
							}
						}
					}
				}
				return results;

			}
		};
	}

    /**
     * buffer needs at least ten entries. g, dps and Gauss fill slots 0-2, 3-5 and 6-8 from cursor
     * columns 0-2 and set slot 9 to 0; orient fills slots 0-2 and sets slot 9 to 1, like the IsYPR
     * column of the export. Any other type leaves buffer unchanged.
     */
    private void placeReadingIntoBuffer( String readingType, String[] buffer, Cursor c ) {
        if(readingType.equals("g")) {
            buffer[0] = ""+ c.getFloat( 0 );
            buffer[1] = "" + c.getFloat( 1 );
            buffer[2] = "" + c.getFloat( 2 );
            buffer[ 9 ] = "0";
        }else if(readingType.equals("dps")) {
            buffer[3] = "" + c.getFloat( 0 );
            buffer[4] = "" + c.getFloat( 1 );
            buffer[5] = "" + c.getFloat( 2 );
            buffer[ 9 ] = "0";
        }else if(readingType.equals("Gauss")) {
            buffer[6] = "" + c.getFloat( 0 );
            buffer[7] = "" + c.getFloat( 1 );
            buffer[8] = "" + c.getFloat(2);
            buffer[ 9 ] = "0";
        }else if(readingType.equals("orient")) {
            buffer[0] = "" + c.getFloat(0);
            buffer[1] = "" + c.getFloat(1);
            buffer[2] = "" + c.getFloat(2);
            buffer[ 9 ] = "1";
        }
    }

    @Override
    public AsyncTask<LinkedList<RecordingEntity>,Void,Void> beginAsyncRecordingRetrieving( )
    {
        // The caller passes lists to execute; each one gets every recording from its own
        // getRecordings call, and the task returns nothing, so the lists are read after it
        // finishes.
        return new AsyncTask<LinkedList<RecordingEntity>, Void, Void>( ) {

            @Override
            protected Void doInBackground( LinkedList<RecordingEntity>... params )
            {
                    for( LinkedList<RecordingEntity> list : params )
                    {
                        list.addAll( getRecordings( ) );
                    }
                return null;
            }
        };
    }

	/**
	 * The list must be non-empty, or get(-1) throws. For example, ids 2 and 5 give "2 , 5". There
	 * are three UNIONed parts. The first has accel, gyro and mag rows sharing one creation_date.
	 * The second has accel and gyro rows without a mag row, the mag columns set to 0. The third
	 * has orientation rows, with the IsYPR column set to 1. UNION drops identical rows, and there
	 * is no ORDER BY.
	 */
	public Cursor selectReadingsByRecordings( List<RecordingEntity> recordings )
	{
		StringBuilder filteringClause = new StringBuilder( );
		for(int i=0; i < recordings.size() -1; i++)
			
		{
			filteringClause.append( recordings.get( i ).getId( ));
			filteringClause.append( " , " );
			
		}
		filteringClause.append( recordings.get( recordings.size() -1 ).getId( ));
                                                                    // 0             1       2       3           4           5       6         7          8           9    10    11          12      value
		String query = " SELECT Accel.creation_date , Accel.x_reading , Accel.y_reading , Accel.z_reading , " +
        "Gyro.x_reading , Gyro.y_reading , Gyro.z_reading , Mag.x_reading , Mag.y_reading , Mag.z_reading , 0,motion_serial , recoding_name" +
                       " FROM MotionReadings as Accel " +
                       "      INNER JOIN MotionReadings as Gyro ON Gyro.creation_date= Accel.creation_date " +
                       "      LEFT OUTER JOIN MotionReadings as Mag ON Mag.creation_date= Accel.creation_date " +
                       "      INNER JOIN devices " +
                       "            ON devices.id = Accel.motion_device_id " +
                       "      INNER JOIN Recordings " +
                       "            ON Recordings.id = Accel.recording_id" +
                       " WHERE " +
                       "    Accel.data_type_id = 1 AND " +
                       "           Gyro.data_type_id = 2 AND " +
                       "           Mag.data_type_id = 3 AND " +
                       "Recordings.id IN (" + filteringClause + ") " +
                       "UNION " +
                       " SELECT Accel.creation_date , Accel.x_reading , Accel.y_reading , Accel.z_reading , " +
                       "Gyro.x_reading , Gyro.y_reading , Gyro.z_reading , 0,0,0,0,motion_serial , recoding_name" +
                       " FROM MotionReadings as Accel " +
                       "      INNER JOIN MotionReadings as Gyro ON Gyro.creation_date= Accel.creation_date " +
                       "      INNER JOIN devices " +
                       "            ON devices.id = Accel.motion_device_id " +
                       "      INNER JOIN Recordings " +
                       "            ON Recordings.id = Accel.recording_id" +
                       " WHERE " +
                       "    Accel.data_type_id = 1 AND " +
                       "           Gyro.data_type_id = 2 AND Recordings.id IN (" + filteringClause + ")" +
                       "    AND NOT EXISTS ( SELECT 1 FROM MotionReadings as Mag WHERE Mag.creation_date= Accel.creation_date AND Mag.data_type_id = 3 ) " +
                       "UNION " +
                       " SELECT Orientation.creation_date , Orientation.x_reading , Orientation.y_reading , Orientation.z_reading ,"+
                       " 0,0,0,0,0,0,1,motion_serial , recoding_name" +
                       " FROM MotionReadings as Orientation " +
                       "      INNER JOIN devices " +
                       "            ON devices.id = Orientation.motion_device_id " +
                       "      INNER JOIN Recordings " +
                       "            ON Recordings.id = Orientation.recording_id" +
                       " WHERE " +
                       "    Orientation.data_type_id = 4 AND Recordings.id IN (" + filteringClause + ")";

		// The connection stays open because the returned cursor reads from it; the caller must
		// close the cursor.
		SQLiteDatabase dbConn = MotionDBHelper.instance( this ).getWritableDatabase( );
		// search database
		// return cursor
		return    dbConn.rawQuery( query, null );
	}
	// select all the recordings from database
	public LinkedList<RecordingEntity> getRecordings( )
	{
		// Sorted by creation_date, oldest first; any exception is printed and the rows read so far
		// are returned, so an empty list can mean no recordings or a failure.
		LinkedList<RecordingEntity> recordedResults = new   LinkedList<RecordingEntity> ( );
		try
		{
			SQLiteDatabase dbConn = MotionDBHelper.instance( this ).getReadableDatabase( );
		
			Cursor c = dbConn.query( "Recordings", new String[]{ "id", "recoding_name", "creation_date" }, null, null, null, null, "creation_date" );
			if(c.moveToFirst( ))
				{
				do
				{
					recordedResults.add( new RecordingEntity( c.getInt( 0 ),
					                                          c.getString( 1 ),
					                                          new Date( c.getLong( 2 ) ) 
					                                        ) 
					                   );
				} while(c.moveToNext( ));
			}
			c.close( );
			dbConn.close( );

		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
		return recordedResults;
	}
	// accelerometer update method
	@Override
	public void onAccelerometerUpdate( MotionSensor sensorInstance, MotionReading vtSensorReading )
	{
		// The reading must be a PreciseMotionReading, or the cast throws ClassCastException.
		PreciseMotionReading reading=(PreciseMotionReading)vtSensorReading;
        ContentValues values = new ContentValues( );
        // Timestamp in milliseconds; the export pairs accelerometer, gyroscope and magnetometer
        // rows only when these values are exactly equal.
        values.put( "creation_date", vtSensorReading.getTimeStamp( ).getTime( ) );
        values.put( "data_type_id", 1 ); // 1 == G force
        values.put( "location", "" );
        // currentDeviceEntity must be set by replaceMotionSerial first, or this throws
        // NullPointerException.
        values.put( "motion_device_id", currentDeviceEntity.getId( ) );
        values.put( "recording_id", currentRecording.getId( ) );
        values.put( "x_reading", reading.getX() );
        values.put( "y_reading", reading.getY( ) );
        values.put( "z_reading", reading.getZ( ) );
		// Only queued on the list of the task the timer runs; this method does not touch the
		// database.
		readingRecorder.mMotionReadings.add( values );

	}

	// gyroscope update method
	@Override
	public void onGyroscopeUpdate( MotionSensor sensorInstance, MotionReading vtSensorReading )
	{
		PreciseMotionReading reading = (PreciseMotionReading)vtSensorReading;
		ContentValues values = new ContentValues( );
		values.put( "creation_date", vtSensorReading.getTimeStamp( ).getTime( ) );
		values.put( "data_type_id", 2 ); // 2 == dps
		values.put( "location", "" );
		values.put( "motion_device_id", currentDeviceEntity.getId( ) );
		values.put( "recording_id", currentRecording.getId( ) );
		values.put("x_reading",reading.getX());
		values.put("y_reading",reading.getY() );
		values.put( "z_reading", reading.getZ( ) );
		
		readingRecorder.mMotionReadings.add( values );
		
	}

	@Override
	public void onMagnetometerUpdate( MotionSensor sensorInstance, MotionReading vtSensorReading )
	{
        PreciseMotionReading reading = (PreciseMotionReading) vtSensorReading;
        ContentValues values = new ContentValues( );
        values.put( "creation_date", vtSensorReading.getTimeStamp( ).getTime( ) );
        // 3 marks magnetometer rows, which fill columns 7 to 9 of the first part of the export
        // query.
        values.put( "data_type_id", 3 );
        values.put( "location", "" );
        values.put( "motion_device_id", currentDeviceEntity.getId( ) );
        values.put( "recording_id", currentRecording.getId( ) );
        values.put( "x_reading",reading.getX());
        values.put( "y_reading", reading.getY( ) );
        values.put( "z_reading", reading.getZ( ) );
		readingRecorder.mMotionReadings.add( values );
	}

	/**
	 * Yaw, pitch and roll readings delivered here are not stored; orientation rows come from
	 * onAHRSReading.
	 */
	@Override
	public void onYPRReading( MotionSensor sensorInstance, VTYPRReading vtSensorReading )
	{
	}

	@Override
	public void onAHRSReading( MotionSensor sensorInstance, VTQuatReading quat )
	{
		// The quaternion is converted first; yaw, pitch and roll go into x, y and z under type 4,
		// which the export marks with IsYPR 1.
		VTYPRReading reading = quat.convertToYPR( );
		// Logged once for every AHRS reading, so as often as the sensor reports.
		Log.d( "YPR", "YPR Values: " + reading.getYaw( ) +" , "+reading.getPitch( )+ " , "+ reading.getRoll( )  );
		ContentValues values = new ContentValues( );
		values.put( "creation_date", reading.getTimeStamp( ).getTime( ) );
		values.put( "data_type_id", 4 );
		values.put( "location", "" );
		values.put( "motion_device_id", currentDeviceEntity.getId( ) );
		values.put( "recording_id", currentRecording.getId( ) );
		values.put( "x_reading", reading.getYaw( ) );
		values.put( "y_reading", reading.getPitch( ) );
		values.put( "z_reading", reading.getRoll( ) );
		readingRecorder.mMotionReadings.add( values );
	}
}
