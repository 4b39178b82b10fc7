package com.welnemex.framework.android;

import android.app.Application;
import android.os.AsyncTask;

import com.welnemex.framework.android.database.RecordingEntity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Application base of the apps: keeps whether a recording runs and declares the hooks the
 * recording and history screens call.
 */
public abstract class BaseApplication extends Application {
	private volatile boolean mRecording;

	/**
	 * @return the recording new readings are stored under
	 */
	public abstract RecordingEntity getActiveRecording( );

	/**
	 * Called when recording starts. Subclasses call super to keep the state.
	 */
	public void onRecordingStart( )
	{
		mRecording = true;
	}

	/**
	 * Called when recording stops. Subclasses call super to keep the state.
	 */
	public void onRecordingStop( )
	{
		mRecording = false;
	}

	/**
	 * @return true between onRecordingStart and onRecordingStop
	 */
	public boolean isRecording( )
	{
		return mRecording;
	}

	/**
	 * Deletes the stored readings of the given recordings.
	 *
	 * @return the number of readings deleted
	 */
	public abstract int removeReadings( List<RecordingEntity> recordings );

	/**
	 * @param f the file the readings are written to
	 * @return a task, not yet started, that writes the readings of the recordings it is executed
	 *         with into f and returns true when it did
	 */
	public abstract AsyncTask<List<RecordingEntity>, Boolean, Boolean> beginAsyncReadingRetrieving( File f );

	/**
	 * @return a task, not yet started, that adds every stored recording to each list it is
	 *         executed with
	 */
	public abstract AsyncTask<LinkedList<RecordingEntity>, Void, Void> beginAsyncRecordingRetrieving( );
}
