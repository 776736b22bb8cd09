package helper;

import android.content.Context;

import com.google.gson.Gson;
import com.zenmeria.zeelosdk.lite.mapui.model.Maps;
import com.zenmeria.zeelosdk.lite.mapui.model.ResponseData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import storage.LocationStorage;

/**
 * The shared holder of the venue's map data (maps, POIs, languages, tags). The data is read from
 * the app's assets/meldelia_map_data.json the first time it is wanted, and each map's
 * {map id, ext_floor_number} goes to LocationStorage.floorMaps.
 */
public final class MapDataHelper {
    public static MapDataHelper instance;

    public final int kind;
    public Context context;
    public ResponseData responseData;

    public MapDataHelper(int kind) {
        this.kind = kind;
    }

    public ResponseData getResponseData() {
        if (responseData == null) {
            try (Reader reader = new InputStreamReader(context.getAssets().open("meldelia_map_data.json"), StandardCharsets.UTF_8)) {
                responseData = new Gson().fromJson(reader, ResponseData.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Maps map : responseData.getMaps()) {
                LocationStorage.floorMaps.add(new Integer[]{(int) map.getId(), map.getIaFloorId()});
            }
        }
        return responseData;
    }
}
