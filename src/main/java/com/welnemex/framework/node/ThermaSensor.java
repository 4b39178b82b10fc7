package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * A temperature module. Its packets are taken as they come and not decoded.
 */
public class ThermaSensor extends BaseSensor
{
	/**
	 * @param controller
	 *            the link to the node (no command of this module is sent yet)
	 */
	ThermaSensor(CommunicationController controller, ModuleLocation port, String serialNumber, ModuleSubType subtype, byte version)
	{
		super(port, serialNumber, ModuleType.THERMA, subtype, version);
	}
}
