/*
 * Clears, by reflection, the static database and content resolver fields of both vault classes,
 * and empties the vaults map of their static lifecycle manager. Each test then starts with no
 * cached handle or connection, while rows already written to storage stay.
 */
package com.sybase.persistence;

import java.lang.reflect.Field;
import java.util.Map;

/** Resets the static state of the vault classes between tests. */
final class VaultTestSupport {

	private VaultTestSupport() {
	}

	static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { PrivateDataVault.class, SharedDataVault.class }) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				// Fields are matched by name, so a renamed field is skipped without error.
				// set(null, …) works only on static fields.
				if (f.getName().equals("privateDatabase") || f.getName().equals("contentResolver")) f.set(null, null);
				if (f.getName().equals("LIFECYCLE_MANAGER")) {
					Field vaults = DataVaultLifecycleManager.class.getDeclaredField("vaults");
					vaults.setAccessible(true);
					((Map<?, ?>) vaults.get(f.get(null))).clear();
				}
			}
		}
	}
}
