/*
 * Mutable static fields that any screen or handler reads and writes directly, with no accessors or
 * locking, so each value holds until its next writer replaces it.
 */
package com.galmelix.dispatch;

/**
 * Values shared between screens and handlers: the record keys of the chat and refuse flags, the
 * remembered sign-in fields, and the item and slot picked for the next request.
 */
public final class DataIds {
	public static boolean  encryptionEnabled;
	/** The chat mask is saved and read back under chatFlagsKey. */
	public static String   chatFlagsKey   = "chatFlags";
	/** The refuse flags are saved and read back under refuseFlagsKey. */
	public static String   refuseFlagsKey = "refuseFlags";
	/** Remember-password record: "true"/"false", account, password. */
	public static String[] values         = new String[]{"", "", ""};
	public static int      roleId;
	/**
	 * Starts empty rather than null, so it can be concatenated or compared before a server is
	 * chosen.
	 */
	public static String   serverId       = "";
	public static int      inputCount, inputTotal, inputIndex;
	public static int      sellSlot, sellItemId, sellCount, buySlot, buyCount;
	public static byte     targetOwner, targetSlot, selectedOwner, selectedSlot;
}
