/*
 * Keeps OAuth2 tokens in a concurrent map keyed by storage key and answers each OAuth2TokenStorage
 * call with an already-completed future. The map can be written into an Android Bundle and
 * restored from one, so tokens survive an activity being recreated.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public final class InMemoryOAuth2TokenStorage implements OAuth2TokenStorage {

    /**
     * Returns null when the bundle is null or holds no Map under the key, so callers must fall
     * back to a new storage.
     */
    public static InMemoryOAuth2TokenStorage readStorageFromBundle(Bundle bundle, String keyForSavedStorage) {
        InMemoryOAuth2TokenStorage res = null;
        if (bundle != null && (bundle.getSerializable(keyForSavedStorage) instanceof Map)) {
            //noinspection unchecked
            res = new InMemoryOAuth2TokenStorage((Map<String, OAuth2TokenWrapper>) bundle.getSerializable(keyForSavedStorage));
        }
        return res;
    }

    public void saveStorageToBundle(Bundle bundle, String keyForSavedStorage) {
        if (bundle != null) {
            // The cast holds because both constructors create a ConcurrentHashMap, which is
            // Serializable.
            bundle.putSerializable(keyForSavedStorage, (ConcurrentHashMap<String,OAuth2TokenWrapper>) storage);
        }
    }

    private final Map<String, OAuth2TokenWrapper> storage;

    public InMemoryOAuth2TokenStorage() {
        storage = new ConcurrentHashMap<>();
    }

    private InMemoryOAuth2TokenStorage(Map<String, OAuth2TokenWrapper> savedStorage) {
        // Copies the restored map into a fresh ConcurrentHashMap, so later changes do not touch
        // the bundle's instance.
        storage = new ConcurrentHashMap<>(savedStorage);
    }

    @Override
    public Future<OAuth2TokenWrapper> tokensForKey(String tokenStorageKey) {
        OAuth2TokenWrapper res = storage.get(tokenStorageKey);
        return new CompletedFuture<>(res);
    }

    @Override
    public Future<Boolean> saveTokens(String tokenStorageKey, OAuth2TokenWrapper oAuth2Tokens) {
        // A null wrapper deletes the entry instead, since ConcurrentHashMap rejects null values.
        if (oAuth2Tokens != null) {
            storage.put(tokenStorageKey, oAuth2Tokens);
        } else {
            storage.remove(tokenStorageKey);
        }
        return new CompletedFuture<>(true);
    }

    @Override
    public Future<Boolean> removeAllTokens() {
        storage.clear();
        return new CompletedFuture<>(true);
    }
}
