package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * A GPS module. Its packets are taken as they come and not decoded.
 */
public class GPSSensor extends BaseSensor
{
	/**
	 * @param controller
	 *            the link to the node (no command of this module is sent yet)
	 */
	GPSSensor(CommunicationController controller, ModuleLocation port, String serialNumber, byte version)
	{
		super(port, serialNumber, ModuleType.GPS, ModuleSubType.NONE, version);
	}
}
