package helper;

import android.content.Context;

import com.zenmeria.zeelosdk.lite.mapui.model.ResponseData;

/**
 * The shared holder of the venue's map data (maps, POIs, languages, tags). The data stays null
 * until it is loaded.
 */
public final class MapDataHelper {
    public static MapDataHelper instance;

    public final int kind;
    public Context context;
    public ResponseData responseData;

    public MapDataHelper(int kind) {
        this.kind = kind;
    }
}
