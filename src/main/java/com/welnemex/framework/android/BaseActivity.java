package com.welnemex.framework.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.welnemex.application.motion.R;
import com.welnemex.framework.android.adapters.ExpandableListAdapter;
import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.android.fragment.HistoryFragment;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.NodeDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen shared by the apps: a device list on the left (the bonded nodes, then the app's own
 * items, then recordings history and settings), an apps list on the right and fragments in the
 * center. It follows the connection of the node picked in the device list.
 */
public class BaseActivity extends Activity implements NodeDevice.ConnectionListener
{
	/**
	 * Group name of the recordings history item.
	 */
	public static final String HISTORY_GROUP_NAME = "Recordings";

	/**
	 * Preference key of the address of the node last picked for connecting.
	 */
	public static final String LAST_DEVICE_ADDRESS_KEY = "com.welnemex.preference.LAST_DEVICE_ADDRESS";

	private static final int[] APP_NAMES = { R.string.chroma, R.string.clima, R.string.luma, R.string.motion, R.string.oxa, R.string.therma, R.string.thermocouple };
	// No ic_app_ image exists for thermocouple, so it uses its plain image.
	private static final int[] APP_ICONS = { R.drawable.ic_app_chroma, R.drawable.ic_app_clima, R.drawable.ic_app_luma, R.drawable.ic_app_motion, R.drawable.ic_app_oxa, R.drawable.ic_app_therma, R.drawable.thermocouple };

	private final List<NodeDevice> mNodes = new ArrayList<NodeDevice>();
	private NodeDevice mConnectedDevice;
	private ExpandableListAdapter mDrawerAdapter;
	private ExpandableListView mDeviceDrawer;
	private ListView mAppsDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

		this.mDeviceDrawer = (ExpandableListView) findViewById(R.id.left_drawer);
		this.mDrawerAdapter = new ExpandableListAdapter(this, Arrays.asList(getString(R.string.node), HISTORY_GROUP_NAME, getString(R.string.action_settings)));
		this.mDrawerAdapter.setChildren(getString(R.string.node), this.mNodes);
		this.mDeviceDrawer.setAdapter(this.mDrawerAdapter);
		this.mDeviceDrawer.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// The device group expands and collapses as usual.
				return groupPosition != 0 && onGroupItemSelected(mDrawerAdapter.getGroup(groupPosition));
			}
		});
		this.mDeviceDrawer.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				NodeDevice node = mDrawerAdapter.getChild(groupPosition, childPosition);
				if (node.isConnected())
				{
					node.disconnect();
				}
				else
				{
					PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putString(LAST_DEVICE_ADDRESS_KEY, node.getAddress()).apply();
					node.connect();
				}
				return true;
			}
		});

		this.mAppsDrawer = (ListView) findViewById(R.id.right_drawer);
		List<String> appNames = new ArrayList<String>();
		for (int nameId : APP_NAMES)
			appNames.add(getString(nameId));
		this.mAppsDrawer.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, R.id.title, appNames)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.icon)).setImageResource(APP_ICONS[position]);
				return row;
			}
		});
		this.mAppsDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAppsDrawer.setVisibility(View.GONE);
				onSelectedApp((String) parent.getItemAtPosition(position));
			}
		});

		DefaultNotifier.instance().addConnectionListener(this);
		for (NodeDevice node : BluetoothService.discoverBondedNodes())
			addNode(node);
		viewDeviceDrawer(this.mConnectedDevice == null);

		if (isAutoConnect() && this.mConnectedDevice == null)
		{
			String lastAddress = PreferenceManager.getDefaultSharedPreferences(this).getString(LAST_DEVICE_ADDRESS_KEY, null);
			for (NodeDevice node : this.mNodes)
				if (node.getAddress().equals(lastAddress))
					node.connect();
		}
	}

	@Override
	protected void onDestroy()
	{
		DefaultNotifier.instance().removeConnectionListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem recording = menu.findItem(R.id.action_recording);
		boolean isRecording = ((BaseApplication) getApplication()).isRecording();
		// A running recording can be stopped after its node is lost.
		recording.setVisible(this.mConnectedDevice != null || isRecording);
		recording.setTitle(isRecording ? "Stop" : "Record");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			viewDeviceDrawer(this.mDeviceDrawer.getVisibility() != View.VISIBLE);
			return true;
		}
		else if (id == R.id.action_apps)
		{
			this.mAppsDrawer.setVisibility(this.mAppsDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		else if (id == R.id.action_recording)
		{
			BaseApplication application = (BaseApplication) getApplication();
			if (application.isRecording())
				application.onRecordingStop();
			else
				application.onRecordingStart();
			invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when a group of the device list without children is tapped. The base handles the
	 * recordings history and the settings items.
	 * 
	 * @param groupName
	 *            the text of the tapped group
	 * @return true when the tap was handled
	 */
	public boolean onGroupItemSelected(String groupName)
	{
		if (groupName.equals(HISTORY_GROUP_NAME))
		{
			animateToFragment(new HistoryFragment(), HistoryFragment.TAG);
			return true;
		}
		else if (groupName.equals(getString(R.string.action_settings)))
		{
			onSettingsMenuItemPressed();
			return true;
		}
		return false;
	}

	/**
	 * Called when the settings item is tapped. The base does nothing.
	 */
	public void onSettingsMenuItemPressed()
	{
	}

	/**
	 * Starts the app picked in the apps list, or tells the user it is not installed.
	 * 
	 * @param appName
	 *            the shown name of the app, one of the app name strings
	 */
	public void onSelectedApp(String appName)
	{
		Intent intent;
		if (appName.equals(getString(R.string.luma)))
		{
			intent = new Intent(getString(R.string.luma_intent_action)).setPackage(getString(R.string.luma_root_package_name));
		}
		else if (appName.equals(getString(R.string.oxa)))
		{
			intent = new Intent(getString(R.string.oxa_intent_action)).setPackage(getString(R.string.oxa_root_package_name));
		}
		else
		{
			// The package's launch intent, null when the app is not installed. An implicit
			// MAIN/LAUNCHER intent would not do: startActivity resolves it only to activities with
			// CATEGORY_DEFAULT, which launcher activities lack.
			intent = getPackageManager().getLaunchIntentForPackage("com.welnemex.application." + appName.toLowerCase());
		}
		try
		{
			if (intent == null)
				throw new ActivityNotFoundException();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, appName + " is not installed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Whether to connect at start to the node picked last. The base says no.
	 * 
	 * @return true to connect at start
	 */
	public boolean isAutoConnect()
	{
		return false;
	}

	/**
	 * Shows the fragment in the center, replacing the one there; back returns to it. Closes the
	 * device list.
	 * 
	 * @param fragment
	 *            the fragment to show
	 * @param tag
	 *            the tag to find the fragment by
	 */
	public void animateToFragment(Fragment fragment, String tag)
	{
		getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.center_fragment_container, fragment, tag).addToBackStack(tag).commit();
		viewDeviceDrawer(false);
	}

	/**
	 * Shows or hides the device list.
	 * 
	 * @param show
	 *            true to show it
	 */
	public void viewDeviceDrawer(boolean show)
	{
		this.mDeviceDrawer.setVisibility(show ? View.VISIBLE : View.GONE);
		getActionBar().setHomeActionContentDescription(show ? R.string.drawer_close : R.string.drawer_open);
	}

	/**
	 * @return the connected node, or null when none is
	 */
	public NodeDevice getConnectedDevice()
	{
		return this.mConnectedDevice;
	}

	@Override
	public void onConnecting(NodeDevice caller)
	{
	}

	@Override
	public void onConnected(NodeDevice caller)
	{
		this.mConnectedDevice = caller;
		this.mDrawerAdapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	@Override
	public void onDisconnect(NodeDevice caller)
	{
		this.mConnectedDevice = null;
		this.mDrawerAdapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	@Override
	public void onNodeDiscovered(NodeDevice result)
	{
		addNode(result);
	}

	@Override
	public void nodeDeviceFailedToInit(NodeDevice caller)
	{
		Toast.makeText(this, caller.getName() + " failed to start", Toast.LENGTH_LONG).show();
		this.mDrawerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConnectionFailed(NodeDevice caller, Exception exception)
	{
		Toast.makeText(this, caller.getName() + " failed to connect: " + exception.getMessage(), Toast.LENGTH_LONG).show();
		this.mDrawerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCommunicationInitCompleted(NodeDevice caller)
	{
		this.mConnectedDevice = caller;
		this.mDrawerAdapter.notifyDataSetChanged();
	}

	// Nodes are matched by address: NodeDevice.equals also compares connection handles.
	private void addNode(NodeDevice node)
	{
		for (NodeDevice known : this.mNodes)
			if (known.getAddress().equals(node.getAddress()))
				return;
		this.mNodes.add(node);
		if (node.isConnected())
			this.mConnectedDevice = node;
		this.mDrawerAdapter.notifyDataSetChanged();
	}
}
