/*
 * Debug hook whose one method only passes its name to L.log.
 */
package eu.syderio.keychain;

import eu.syderio.general.L;

public class DebugMethods {
	public static void addDefaultKeys(App app) {
		L.log(DebugMethods.class, "addDefaultKeys");
	}
}
