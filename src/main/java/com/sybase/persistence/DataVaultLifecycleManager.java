package com.sybase.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates, opens and deletes the vaults of one kind. It keeps one instance per vault ID, since an instance holds the
 * lock state of its vault.
 *
 * @param <T> The kind of vault.
 */
abstract class DataVaultLifecycleManager<T extends DataVault> {

	private final Map<String, T> vaults = new HashMap<String, T>();

	protected abstract T initializeNewVault(String dataVaultId, char[] password);

	protected abstract T initializeExistingVault(String dataVaultId);

	synchronized T createVault(String dataVaultId, char[] password) {
		final T vault = initializeNewVault(dataVaultId, password);
		vaults.put(dataVaultId, vault);
		return vault;
	}

	synchronized T getVault(String dataVaultId) {
		T vault = vaults.get(dataVaultId);
		if (vault == null || !vault.exists()) {
			vault = initializeExistingVault(dataVaultId);
			vaults.put(dataVaultId, vault);
		}
		return vault;
	}

	/**
	 * Deletes the vault with the given ID; a vault that does not exist is left as it is.
	 */
	synchronized void deleteVault(String dataVaultId) {
		if (!vaultExists(dataVaultId)) return;
		vaults.remove(dataVaultId).delete();
	}

	synchronized boolean vaultExists(String dataVaultId) {
		T vault = vaults.get(dataVaultId);
		if (vault == null) {
			try {
				vault = initializeExistingVault(dataVaultId);
			} catch (DataVaultException e) {
				if (e.getErrorCode() == 3) return false;
				throw e;
			}
			vaults.put(dataVaultId, vault);
		}
		return vault.exists();
	}
}
