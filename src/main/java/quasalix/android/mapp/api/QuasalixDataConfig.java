/*
 * Provides fixed data-update settings through one lazily created shared instance: a single
 * supported building ID that is also the default, a manifest URL formed from a base address plus a
 * building ID, and update-check delays in seconds.
 */
package quasalix.android.mapp.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Singleton wrapper for data configuration: building IDs, update URLs and update check delays.
 * 
 */
public class QuasalixDataConfig {
    private static QuasalixDataConfig sharedInstance;

    private static final String BUILDINGID_INDOOROOPILLY = "79";

    private static final String[] SUPPORTED_BLDG_IDS = { BUILDINGID_INDOOROOPILLY };

    private static final long INITIAL_UPDATE_DELAY_SECS = 15;

    /**
     * 60 * 60 * 4 = 14400 seconds.
     */
    private static final long UPDATE_DELAY_SECS = 60 * 60 * 4; // Every 4 hr

    private static final String BASE_UPDATE_URL = "http://m.mapdata.example/data/manifest/";

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private QuasalixDataConfig() {

    }

    public String getDefaultBuildingID() {
        return BUILDINGID_INDOOROOPILLY;
    }

    public Set<String> getSupportedBuildingIDs() {
        // Builds a new set on each call from the one-element array, so changes by a caller do not
        // affect later results.
        return new HashSet<String>(Arrays.asList(SUPPORTED_BLDG_IDS));
    }

    public String getVersionInfoURLForBuilding(String aBuildingID) {
        // Plain concatenation with no encoding: ID 79 yields the base path ending in manifest/79.
        return BASE_UPDATE_URL + aBuildingID;
    }

    public long getInitialUpdateCheckDelayInSecs() {
        return INITIAL_UPDATE_DELAY_SECS;
    }

    public long getTimeBetweenUpdateChecksInSecs() {
        return UPDATE_DELAY_SECS;
    }

    public static QuasalixDataConfig getInstance() {
        // The object is created on the first call, and later calls return that same object.
        if (sharedInstance == null) {
            sharedInstance = new QuasalixDataConfig();
        }
        return sharedInstance;
    }
}
