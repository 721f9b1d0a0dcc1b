/*
 * Thin wrapper over a Keeva store opened with the crash reporter's context, an app secret and a
 * store name; every call uses the non-encrypted-key variants. The no-argument constructor leaves
 * the store null, so only the two-argument form yields a usable instance.
 */
package com.dralatec.traceback.activity;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class KeevaStorage {

	private Keeva keevaStore;

	public KeevaStorage() {
	}

	public KeevaStorage(String appSecret, String storeName) {
		// The OR-assignment can switch Keeva debug logging on but never off.
		KeevaConfig.logDebug |= LogUtils.logDebug;
		this.keevaStore = new Keeva(CrashReporter.getInstance().getContext(), appSecret, storeName);
	}

	public void putKey(String key, String value) {
		this.keevaStore.putForNonEncryptedKey(key, value);
	}

	public void removeKey(String key) {
		this.keevaStore.removeForNonEncryptedKey(key);
	}

	public int countEntries(String groupName) {
		return keevaStore.countForNonEncryptedQuery(groupName);
	}

	public HashMap<String, String> getEntries(String groupName) {
		return keevaStore.getForNonEncryptedQuery(groupName);
	}

	public HashMap<String, String> getEntriesWithLimit(String groupName, int limit) {
		return keevaStore.getForNonEncryptedQuery(groupName, limit);
	}
}
