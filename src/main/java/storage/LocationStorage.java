package storage;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * What the map screen knows of the venue's floors: each entry is {map id, floor level}, so that a
 * location's floor level finds the map it is drawn on. Empty until map data is loaded.
 */
public final class LocationStorage {
    public static SharedPreferences preferences;
    public static final List<Integer[]> floorMaps = new ArrayList<>();

    private LocationStorage() {
    }
}
