package com.sybase.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates, opens and deletes the vaults of one kind. It keeps one instance per vault ID, since an instance holds the
 * lock state of its vault. Its callers serialize creation; it takes no lock of its own, since a vault that passes
 * its retry limit deletes itself through it while holding its own lock.
 *
 * @param <T> The kind of vault.
 */
abstract class DataVaultLifecycleManager<T extends DataVault> {

	private final Map<String, T> vaults = new ConcurrentHashMap<String, T>();

	protected abstract T initializeNewVault(String dataVaultId, char[] password);

	protected abstract T initializeExistingVault(String dataVaultId);

	T createVault(String dataVaultId, char[] password) {
		final T vault = initializeNewVault(dataVaultId, password);
		vaults.put(dataVaultId, vault);
		return vault;
	}

	T getVault(String dataVaultId) {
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
	void deleteVault(String dataVaultId) {
		if (!vaultExists(dataVaultId)) return;
		final T vault = vaults.remove(dataVaultId);
		if (vault != null) vault.delete();
	}

	boolean vaultExists(String dataVaultId) {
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
