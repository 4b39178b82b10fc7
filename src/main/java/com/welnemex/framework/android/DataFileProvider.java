package com.welnemex.framework.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the app's files directory read-only, so an exported data file can be
 * shared as content://AUTHORITY/FILE_NAME.
 */
public class DataFileProvider extends ContentProvider {

	/**
	 * @return the content Uri of a file in the files directory, for the provider declared with
	 *         that authority
	 */
	public static Uri getUri( String authority, File file )
	{
		return new Uri.Builder( ).scheme( "content" ).authority( authority ).appendPath( file.getName( ) ).build( );
	}

	@Override
	public boolean onCreate( )
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open( getFile( uri ), ParcelFileDescriptor.MODE_READ_ONLY );
	}

	@Override
	public String getType( Uri uri )
	{
		return "text/csv";
	}

	/**
	 * Answers the name and size a receiving app asks for.
	 */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		File file = getFile( uri );
		MatrixCursor cursor = new MatrixCursor( new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } );
		cursor.addRow( new Object[]{ file.getName( ), file.length( ) } );
		return cursor;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		throw new UnsupportedOperationException( "read-only" );
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		throw new UnsupportedOperationException( "read-only" );
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		throw new UnsupportedOperationException( "read-only" );
	}

	private File getFile( Uri uri )
	{
		return new File( getContext( ).getFilesDir( ), uri.getLastPathSegment( ) );
	}
}
