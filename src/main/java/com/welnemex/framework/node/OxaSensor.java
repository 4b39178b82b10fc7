package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * An oxymeter module. Its packets are taken as they come and not decoded.
 */
public class OxaSensor extends BaseSensor
{
	/**
	 * @param controller
	 *            the link to the node (no command of this module is sent yet)
	 */
	OxaSensor(CommunicationController controller, ModuleLocation port, ModuleSubType subtype, String serialNumber)
	{
		super(port, serialNumber, ModuleType.OXA, subtype);
	}

	/**
	 * @return true when the reported module is an oxymeter
	 */
	public static boolean containsOxaSubModule(ModuleType type, ModuleSubType subtype)
	{
		return type == ModuleType.OXA;
	}
}
