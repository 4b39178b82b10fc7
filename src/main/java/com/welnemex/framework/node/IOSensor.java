package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * An input/output module. Its packets are taken as they come and not decoded.
 */
public class IOSensor extends BaseSensor
{
	/**
	 * @param controller
	 *            the link to the node (no command of this module is sent yet)
	 */
	IOSensor(CommunicationController controller, ModuleLocation port, String serialNumber, ModuleType type, ModuleSubType subtype, byte version)
	{
		super(port, serialNumber, type, subtype, version);
	}
}
