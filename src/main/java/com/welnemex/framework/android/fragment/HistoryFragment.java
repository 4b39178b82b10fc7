/*
 * Lists stored recordings in a search-filtered list and lets the user share or remove the checked
 * ones. On view creation, a background AsyncTask runs the application's recording task inline
 * through CALLING_THREAD, then passes the filled list to RecordingAdapter on the main thread. The
 * checked set lives in the adapter and is copied before use. Remove calls the application on the
 * main thread. Share runs the application's export task inline in the background, then offers the
 * CSV through a chooser, using a content Uri served by DataFileProvider.
 */
package com.welnemex.framework.android.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnemex.application.motion.R;
import com.welnemex.framework.android.BaseApplication;
import com.welnemex.framework.android.DataFileProvider;
import com.welnemex.framework.android.database.RecordingEntity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Lists the stored recordings, filtered by the name typed in the search field. The checked ones
 * can be exported to a CSV file and shared, or have their readings removed.
 */
public class HistoryFragment extends Fragment {
	/** Tag of the fragment in the activity's back stack. */
	public static final String TAG = "HistoryFragment";
	// Preference holding the name of the export file, without its extension.
	private static final String DATA_FILE_NAME_KEY = "com.welnemex.preference.DATA_FILE_NAME";
	// Runs a task's background work on the calling thread, which is already a background one.
	private static final Executor CALLING_THREAD = new Executor( )
	{
		@Override
		public void execute( Runnable command )
		{
			// Running the command synchronously means executeOnExecutor returns only after the
			// inner task's background work is done, so its result is already in place when the
			// caller continues.
			command.run( );
		}
	};
	/**
	 * Created with the fragment, so checks and filter state persist across view recreation;
	 * onCreateView still reloads the recordings each time.
	 */
	private final RecordingAdapter mAdapter = new RecordingAdapter( );

	/**
	 * Required empty constructor.
	 */
	public HistoryFragment( )
	{
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Without this flag, onCreateOptionsMenu is never called and the share and remove items
		// never appear.
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.history, container, false );
		final View progressBar = view.findViewById( R.id.progressBar );
		((ListView) view.findViewById( R.id.history_list_view )).setAdapter( mAdapter );
		((EditText) view.findViewById( R.id.inputSearch )).addTextChangedListener( new TextWatcher( )
		{
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
				// Each edit re-filters the full list, so deleting characters brings hidden rows
				// back.
				mAdapter.setFilter( s.toString( ) );
			}
		} );
		final BaseApplication app = (BaseApplication) getActivity( ).getApplication( );
		progressBar.setVisibility( View.VISIBLE );
		new AsyncTask<Void, Void, LinkedList<RecordingEntity>>( )
		{
			@Override
			protected LinkedList<RecordingEntity> doInBackground( Void... params )
			{
				LinkedList<RecordingEntity> recordings = new LinkedList<RecordingEntity>( );
				// Because CALLING_THREAD runs the inner task inline, recordings is already filled
				// when this call returns.
				app.beginAsyncRecordingRetrieving( ).executeOnExecutor( CALLING_THREAD, recordings );
				return recordings;
			}

			@Override
			protected void onPostExecute( LinkedList<RecordingEntity> recordings )
			{
				progressBar.setVisibility( View.GONE );
				mAdapter.setRecordings( recordings );
			}
		}.execute( );
		return view;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate( R.menu.menu_recording, menu );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId( );
		// Any other menu item is left to the default handling.
		if ( id != R.id.action_share && id != R.id.action_remove )
		{
			return super.onOptionsItemSelected( item );
		}
		final Activity activity = getActivity( );
		final List<RecordingEntity> checked = mAdapter.getChecked( );
		// Both application methods throw on an empty list.
		if ( checked.isEmpty( ) )
		{
			Toast.makeText( activity, "No recording selected", Toast.LENGTH_SHORT ).show( );
			return true;
		}
		final BaseApplication app = (BaseApplication) activity.getApplication( );
		if ( id == R.id.action_remove )
		{
			// This runs on the main thread, and the list is not reloaded, so the rows stay visible
			// afterward.
			int removed = app.removeReadings( checked );
			Toast.makeText( activity, removed + " readings removed", Toast.LENGTH_SHORT ).show( );
			return true;
		}
		// SplashActivity stores "motionData" under the key; the same is the default here.
		String name = PreferenceManager.getDefaultSharedPreferences( activity ).getString( DATA_FILE_NAME_KEY, "motionData" );
		final File file = new File( activity.getFilesDir( ), name + ".csv" );
		new AsyncTask<Void, Void, Boolean>( )
		{
			@Override
			protected Boolean doInBackground( Void... params )
			{
				try
				{
					// get() does not block, since the work already ran inline; an
					// ExecutionException from the task ends in the catch and reports false.
					return app.beginAsyncReadingRetrieving( file ).executeOnExecutor( CALLING_THREAD, checked ).get( );
				}
				catch( Exception e )
				{
					e.printStackTrace( );
					return false;
				}
			}

			@Override
			protected void onPostExecute( Boolean exported )
			{
				if ( !exported )
				{
					Toast.makeText( activity, "Nothing was exported", Toast.LENGTH_SHORT ).show( );
					return;
				}
				// The authority has to match the one the provider is declared with, or the
				// receiving app cannot resolve the Uri.
				Uri uri = DataFileProvider.getUri( activity.getPackageName( ) + ".files", file );
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/csv" );
				intent.putExtra( Intent.EXTRA_STREAM, uri );
				// Grants the chosen app temporary read access through DataFileProvider.
				intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				activity.startActivity( Intent.createChooser( intent, file.getName( ) ) );
			}
		}.execute( );
		return true;
	}

	/**
	 * Rows of history_list_item for the recordings whose name contains the filter, ignoring case.
	 * Checked recordings stay checked while filtered out.
	 */
	static class RecordingAdapter extends BaseAdapter {
		/**
		 * Not final, because setRecordings replaces it with the caller's list rather than copying
		 * it.
		 */
		private List<RecordingEntity> mAll = new ArrayList<RecordingEntity>( );
		private final List<RecordingEntity> mShown = new ArrayList<RecordingEntity>( );
		private final List<RecordingEntity> mChecked = new ArrayList<RecordingEntity>( );
		private String mFilter = "";

		void setRecordings( List<RecordingEntity> recordings )
		{
			mAll = recordings;
			// RecordingEntity does not override equals, so checks match by identity; the new
			// objects would never match the old checks, so they are dropped.
			mChecked.clear( );
			setFilter( mFilter );
		}

		void setFilter( String filter )
		{
			// Lower-cased once, so each name only needs lower-casing. For example, "Run" matches
			// "Morning RUN", and an empty filter matches every name.
			mFilter = filter.toLowerCase( );
			mShown.clear( );
			for( RecordingEntity recording : mAll )
			{
				if ( recording.getName( ).toLowerCase( ).contains( mFilter ) )
				{
					mShown.add( recording );
				}
			}
			notifyDataSetChanged( );
		}

		List<RecordingEntity> getChecked( )
		{
			// A copy, so checks made while an export runs do not change the list passed to the
			// task.
			return new ArrayList<RecordingEntity>( mChecked );
		}

		@Override
		public int getCount( )
		{
			return mShown.size( );
		}

		@Override
		public RecordingEntity getItem( int position )
		{
			return mShown.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			// The recording's row id, rather than its position, identifies the row.
			return mShown.get( position ).getId( );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			if ( convertView == null )
			{
				convertView = LayoutInflater.from( parent.getContext( ) ).inflate( R.layout.history_list_item, parent, false );
			}
			final RecordingEntity recording = getItem( position );
			((TextView) convertView.findViewById( R.id.firstLine )).setText( recording.getName( ) );
			((TextView) convertView.findViewById( R.id.secondLine )).setText( DateFormat.getDateTimeInstance( ).format( recording.getCreated( ) ) );
			final CheckBox checkBox = (CheckBox) convertView.findViewById( R.id.list_item_check_box );
			// Rows are recycled, so the checkbox state is rebuilt from mChecked each time and the
			// click listener is replaced, binding it to the current recording.
			checkBox.setChecked( mChecked.contains( recording ) );
			checkBox.setOnClickListener( new View.OnClickListener( )
			{
				@Override
				public void onClick( View v )
				{
					if ( checkBox.isChecked( ) )
					{
						mChecked.add( recording );
					}
					else
					{
						mChecked.remove( recording );
					}
				}
			} );
			return convertView;
		}
	}
}
