package com.welnemex.framework.node.enums;

/**
 * Enumerations describing a node and the modules attached to it.
 */
public class NodeEnums
{
	/**
	 * Where a module sits on the node. The order is the index of the node's
	 * sensor slots and of the location byte of a serial status packet.
	 */
	public enum ModuleLocation
	{
		Motion, PortA, PortB
	}

	/**
	 * The kind of a module. Each code is the prefix byte the module's packets
	 * arrive with; LUMA has no such packet and takes the free code 5.
	 */
	public enum ModuleType
	{
		NONE(0), MOTION(1), THERMA(3), CLIMA(4), LUMA(5), CHROMA(6), GPS(10), THERMOCOUPLE(9), BARCODE(12), IO(13), OXA(7);

		private final int code;

		ModuleType(int code)
		{
			this.code = code;
		}

		/**
		 * @param code
		 *            the module type code reported by the node
		 * @return the matching type, or NONE for an unknown code
		 */
		public static ModuleType fromInteger(int code)
		{
			for (ModuleType type : values())
				if (type.code == code)
					return type;
			return NONE;
		}
	}

	/**
	 * The model of a module, known for chroma modules only.
	 */
	public enum ModuleSubType
	{
		NONE, Chroma10, Chroma11, Chroma12, Chroma13, Chroma20, Chroma21;

		/**
		 * @param type
		 *            the type of the module
		 * @param code
		 *            the subtype code reported by the node: 0 to 5 for the
		 *            chroma models 1.0, 1.1, 1.2, 1.3, 2.0 and 2.1
		 * @return the matching subtype, or NONE
		 */
		public static ModuleSubType fromInteger(ModuleType type, int code)
		{
			if (type == ModuleType.CHROMA && code >= 0 && code <= 5)
				return values()[code + 1];
			return NONE;
		}
	}

	/**
	 * The quiet mode of a node; its code is the number sent in $QM,n$.
	 */
	public enum QuietModeSetting
	{
		UNKNOWN(-1), OFF(0), ON(1);

		private final int code;

		QuietModeSetting(int code)
		{
			this.code = code;
		}

		/**
		 * @return the number sent to the node for this setting
		 */
		public int toInteger()
		{
			return this.code;
		}

		/**
		 * @param code
		 *            the quiet mode number reported by the node
		 * @return the matching setting, or UNKNOWN
		 */
		public static QuietModeSetting fromInteger(int code)
		{
			for (QuietModeSetting setting : values())
				if (setting.code == code)
					return setting;
			return UNKNOWN;
		}
	}
}
