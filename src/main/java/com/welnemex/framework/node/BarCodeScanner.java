package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * A barcode scanner module. Its packets are taken as they come and not decoded.
 */
public class BarCodeScanner extends BaseSensor
{
	/**
	 * @param controller
	 *            the link to the node (no command of this module is sent yet)
	 */
	BarCodeScanner(CommunicationController controller, ModuleLocation port, String serialNumber, byte version)
	{
		super(port, serialNumber, ModuleType.BARCODE, ModuleSubType.NONE, version);
	}
}
