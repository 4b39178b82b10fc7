/*
 * Implements every NodeDevice.StatusListener callback as an empty body, so a listener can extend
 * it and override only the node events it handles while all other events are ignored.
 */
package com.welnemex.framework.node.adapter;

import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;

/**
 * A status listener that does nothing, for overriding only the events of
 * interest.
 */
public class StatusAdapter implements NodeDevice.StatusListener
{
	@Override
	public void onBatteryLevelUpdate(NodeDevice caller)
	{
	}

	@Override
	public void onModulesUpdate(NodeDevice caller)
	{
	}

	/**
	 * The only callback here that also receives a module location, naming which location's serials
	 * arrived.
	 */
	@Override
	public void onSerialsReceived(NodeDevice caller, ModuleLocation moduleLocation)
	{
	}

	@Override
	public void onModuleVersionsUpdated(NodeDevice caller)
	{
	}

	@Override
	public void onQuietModeUpdated(NodeDevice caller)
	{
	}

	@Override
	public void onSubModulesUpdate(NodeDevice caller)
	{
	}

	@Override
	public void onFirmwareVersionReceived(NodeDevice caller)
	{
	}

	@Override
	public void onModelReceived(NodeDevice caller)
	{
	}
}
