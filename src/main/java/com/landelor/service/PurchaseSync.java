/*
 * Keeps two string sets in the settings: update replaces owned_skus, markSynced adds one sku to
 * synced_skus, and hasUnsyncedData is true while some owned sku is missing from synced_skus.
 */
package com.landelor.service;

import com.landelor.UserSettings;

import java.util.Set;

/**
 * Which owned packs the store server has validated, kept in the settings.
 */
public class PurchaseSync {
    private final UserSettings settings;

    public PurchaseSync(UserSettings settings) {
        this.settings = settings;
    }

    public void update(Set<String> ownedSkus) {
        settings.putStringSet("owned_skus", ownedSkus);
    }

    public boolean hasUnsyncedData() {
        Set<String> unsynced = settings.getStringSet("owned_skus");
        unsynced.removeAll(settings.getStringSet("synced_skus"));
        return !unsynced.isEmpty();
    }

    public boolean isSynced(String sku) {
        return settings.getStringSet("synced_skus").contains(sku);
    }

    /**
     * Synchronized so two marks at once cannot both read the old set and drop one sku on write.
     */
    public synchronized void markSynced(String sku) {
        Set<String> synced = settings.getStringSet("synced_skus");
        synced.add(sku);
        settings.putStringSet("synced_skus", synced);
    }
}
