package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * A light module. Its packets are taken as they come and not decoded.
 */
public class LumaSensor extends BaseSensor
{
	/**
	 * @param controller
	 *            the link to the node (no command of this module is sent yet)
	 */
	LumaSensor(CommunicationController controller, ModuleLocation port, String serialNumber)
	{
		super(port, serialNumber, ModuleType.LUMA, ModuleSubType.NONE);
	}
}
