/*
 * Two more fixed integer resource ids; changing them means recompiling every class that uses them.
 */
package app.core;

/**
 * hardcoded resource ids
 */
@SuppressWarnings("SpellCheckingInspection")
public final class ResourceIdsB {
	public static final int firstId = 0x7f04001a;

	public static final int secondId = 0x7f040026;
}
