package com.sybase.persistence;

/**
 * A storage whose changes can be grouped in a transaction.
 */
abstract class LowLevelTransactionalStorage extends LowLevelStorage {

	abstract void begin();

	abstract void commit();

	abstract void rollback();
}
