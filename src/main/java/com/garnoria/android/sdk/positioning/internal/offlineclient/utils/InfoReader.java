/*
 * Loads the site's info JSON file into the static Settings.Site configuration and checks what was
 * loaded. init reads the whole file and fills the floor list and each floor's scale, azimuth,
 * deviation and two 3x2 transformation matrices. It then reads the optional per-sensor tuning
 * blocks, the path-finding connection and switch points, the floor switch areas and the site
 * polygon. Most per-floor maps are cleared before being refilled, so a call replaces the earlier
 * site rather than merging with it. checkIfFormatCorrect then inspects that shared state and
 * returns false when the site id, the floor list or the scales are missing, or when a floor has no
 * scale. Any exception inside init is printed and ends parsing, and settings already read stay in
 * place.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import com.garnoria.android.sdk.positioning.LCFloorPlan;
import com.garnoria.android.sdk.positioning.LCRegion;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.pathFinding.FloorSwitchPoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoReader {
    /**
     * Returns true only when currentSiteId is non-empty, allFloors is non-empty, and
     * floorsMapScales is non-empty and holds a scale for every listed floor. Each failed check
     * logs a warning, and the first floor without a scale stops the loop.
     */
    public static boolean checkIfFormatCorrect(){
        boolean yes = true ;
        if(null == Settings.Site.currentSiteId || Settings.Site.currentSiteId.isEmpty()){
            Logger.w("InfoReader","no site_name or site_name is empty");
            yes = false ;
        }else{
            if(Settings.Site.allFloors.isEmpty()){
                Logger.w("InfoReader","no floors, pls input in info.json");
                yes = false;
            }else{
                if(Settings.Site.floorsMapScales.isEmpty()){
                    Logger.w("InfoReader","no scales, pls input in info.json");
                    yes = false ;
                }else{
                    // Example: with floors ["F1","F2"] and a scale only for "F1", a warning naming
                    // F2 is logged and false is returned.
                    for(String aFloor : Settings.Site.allFloors){
                        if(!Settings.Site.floorsMapScales.containsKey(aFloor)){
                            yes = false;
                            Logger.w("InfoReader","You include floor " + aFloor + ", but no scale for this floor in info.json");
                            break;
                        }
                    }
                }
            }
        }
        return yes ;
    }
    /**
     * Required keys are site_name, floors, settings (with an object holding a scale for every
     * floor), magnetic and fusion; a missing one throws and stops everything after it. Other
     * sections are read only when present. Because the catch covers the whole body, a failure
     * midway leaves earlier sections applied and later ones at their previous values.
     */
    public static void init(){
        try {
            // Debug mode is reset on every call, before the file is opened, so it ends up off even
            // when parsing later fails.
            Settings.debugModeTurnOn = false;
            BufferedReader reader = new BufferedReader(new FileReader (Settings.Site.getInfoJsonPath()));
            String line = "";
            StringBuilder buffer = new StringBuilder();
            // Lines are joined without separators; valid JSON survives this because a JSON string
            // cannot contain a raw line break.
            while( (line = reader.readLine()) != null)
            {
                buffer.append(line);
            }
            reader.close();

            JSONObject infoJson = new JSONObject(buffer.toString());

            // A missing site_name throws here, before any map has been cleared.
            Settings.Site.displayName = infoJson.getString("site_name");

            if(infoJson.has("engine")){
                Settings.Site.engine = infoJson.getString("engine");
            }


            /*foreach "floors"*/
            JSONArray floorsJsonArr = infoJson.getJSONArray("floors");

            // The order of the floors array is the order the loop below uses to read settings and
            // fill the per-floor maps.
            Settings.Site.allFloors.clear();
            for(int nFIdx = 0; nFIdx < floorsJsonArr.length(); nFIdx ++){
                String aFName = floorsJsonArr.getString(nFIdx);
                Settings.Site.allFloors.add(aFName);
            }
            Logger.d("InfoReader","Settings.Site.allFloors: " + Settings.Site.allFloors.toString());

            /*foreach "settings"*/
            JSONObject settingsJson = infoJson.getJSONObject("settings");

            /*init*/
            Settings.Site.floorsMapScales.clear();
            Settings.Site.floorAzimuths.clear();
            Settings.Site.floorXYTransMatrix.clear();
            Settings.Site.floorWGS84TransMatrix.clear();
            Settings.Site.floorIAFloorIndice.clear();
            Settings.Site.floorIAFloorIDs.clear();
            Settings.Site.floorIAFloorNames.clear();
            Settings.Site.floorIARegion.clear();

            if(infoJson.has("ui")){
                JSONObject uiJson = infoJson.getJSONObject("ui");
                uiJson.has("display_localization_button");
            }

            /*scale & azimuth*/
            for(String aFName : Settings.Site.allFloors){
                //get the scale
                float scale = (float) settingsJson.getJSONObject(aFName).getDouble("scale");
                // Each floor gets fresh arrays because the arrays themselves are stored in the
                // maps below; sharing one array would give every floor the same values.
                double [][] transMat = new double[3][2];
                double [][] transMat84 = new double[3][2];
                double azimuth = 0;
                double deviation = 0;
                Integer floorIndice = null ;
                String floorId = null ;
                String floorName = null ;
                //get the azimuth
                azimuth = settingsJson.getJSONObject(aFName).has("azimuth")? settingsJson.getJSONObject(aFName).getDouble("azimuth"): 0;

                //get the floor transMat
                if(settingsJson.getJSONObject(aFName).has("transformation")){
                    // Fills the matrix row by row, so [[a,b],[c,d],[e,f]] gives rows {a,b}, {c,d},
                    // {e,f}. More than three rows or two columns throws
                    // ArrayIndexOutOfBoundsException and aborts the rest of init; fewer leaves
                    // zeros in the unfilled cells.
                    JSONArray tMatRows = settingsJson.getJSONObject(aFName).getJSONArray("transformation");
                    for(int nRowIdx = 0; nRowIdx < tMatRows.length(); nRowIdx ++){
                        JSONArray tMatCols = tMatRows.getJSONArray(nRowIdx);
                        for(int nColIdx = 0; nColIdx < tMatCols.length(); nColIdx ++){
                            double unit = tMatCols.getDouble(nColIdx);
                            transMat[nRowIdx][nColIdx] = unit;
                        }
                    }
                }else{
                    // Without a transformation key, every cell is 1.
                    for(int i = 0; i < transMat.length; i ++ ){
                        for(int j = 0; j < transMat[i].length; j ++){
                            transMat[i][j] = 1;
                        }
                    }
                }

                //get the floor transMat84
                if(settingsJson.getJSONObject(aFName).has("transformation_wgs84")){
                    // Uses the same row-major filling and size limits as the XY matrix above.
                    JSONArray tMatRows = settingsJson.getJSONObject(aFName).getJSONArray("transformation_wgs84");
                    Logger.d("InfoJson","init: " + "transMat84 " + tMatRows);
                    for(int nRowIdx = 0; nRowIdx < tMatRows.length(); nRowIdx ++){
                        JSONArray tMatCols = tMatRows.getJSONArray(nRowIdx);
                        for(int nColIdx = 0; nColIdx < tMatCols.length(); nColIdx ++){
                            double unit = tMatCols.getDouble(nColIdx);
                            transMat84[nRowIdx][nColIdx] = unit;
                        }
                    }
                }else{
                    // Uses the same all-ones default as the XY matrix.
                    for(double [] subRow : transMat84) {
                        Arrays.fill(subRow, 1);
                    }
                }

                //get the deviation
                deviation = settingsJson.getJSONObject(aFName).has("deviation")? settingsJson.getJSONObject(aFName).getDouble("deviation"): 0;
                //get the floor indice
                floorIndice = settingsJson.getJSONObject(aFName).has("floorIndex") ? settingsJson.getJSONObject(aFName).getInt("floorIndex"): null ;
                //get the floor id
                floorId = settingsJson.getJSONObject(aFName).has("extId") ? settingsJson.getJSONObject(aFName).getString("extId"): null  ;
                // extId takes precedence; floorId is read only when extId is absent.
                if(null == floorId){
                    floorId = settingsJson.getJSONObject(aFName).has("floorId") ? settingsJson.getJSONObject(aFName).getString("floorId"): null  ;
                }
                //get the floor name
                floorName = settingsJson.getJSONObject(aFName).has("floorName")? settingsJson.getJSONObject(aFName).getString("floorName"): null;

                // A region is built only when id, index and name are all present. Otherwise the
                // floor still gets its scale and matrices, and null id, index or name values are
                // stored in the maps below.
                if(null != floorId && null != floorIndice && null != floorName){
                    // Both matrices are flattened row-major into six doubles, for example
                    // {{a,b},{c,d},{e,f}} becomes [a,b,c,d,e,f]; the WGS84 matrix is passed first.
                    LCFloorPlan floor = new LCFloorPlan(floorId, floorName, floorIndice,
                            Arrays.stream(transMat84).flatMapToDouble(Arrays::stream).toArray(),
                            Arrays.stream(transMat).flatMapToDouble(Arrays::stream).toArray()
                    );
                    LCRegion region = new LCRegion(1,
                            0, null, null, null, floor);
                    Settings.Site.floorIARegion.put(aFName, region);
                }

                // Every per-floor map is keyed by the name taken from the floors array.
                Settings.Site.floorsMapScales.put(aFName, scale);
                Settings.Site.floorAzimuths.put(aFName, azimuth);
                Settings.Site.floorDeviations.put(aFName, deviation);
                Settings.Site.floorXYTransMatrix.put(aFName, transMat);
                Settings.Site.floorWGS84TransMatrix.put(aFName, transMat84);
                Settings.Site.floorIAFloorIndice.put(aFName, floorIndice);
                Settings.Site.floorIAFloorIDs.put(aFName, floorId);
                Settings.Site.floorIAFloorNames.put(aFName, floorName);
            }

            /*svm settings*/
            if(infoJson.has("svm")){
                // Each SVM, Beacon, GNSS and WiFi value keeps its previous setting when its key is
                // absent.
                JSONObject svmSettings = infoJson.getJSONObject("svm");
                if(svmSettings.has("confidence_threshold")){
                    Settings.Site.SVM.confidenceThrehold = svmSettings.getDouble("confidence_threshold");
                }
                if(svmSettings.has("bypass_when_unclassified")){
                    Settings.Site.SVM.bypassWhenUnclassified = svmSettings.getBoolean("bypass_when_unclassified");
                }
            }


            /**
             * Set up for BLE Beacon
             */
            if(infoJson.has("Beacon")) {
                JSONObject beaconJsonObj = infoJson.getJSONObject("Beacon");
                if (beaconJsonObj.has("beacon_min_rssi")) {
                    Settings.Site.Beacon.beacon_min_rssi = beaconJsonObj.getDouble("beacon_min_rssi");
                }
                if (beaconJsonObj.has("signalLivePeriodMs")) {
                    // The Beacon period is read directly in milliseconds, unlike the WiFi period
                    // below, which is converted from seconds.
                    Settings.Site.Beacon.signalLivePeriodMs = (float) beaconJsonObj.getDouble("signalLivePeriodMs");
                }

            }

            /**
             * Set up for GNSS
             */
            if(infoJson.has("GNSS")) {
                JSONObject gnssJsonObj = infoJson.getJSONObject("GNSS");
                if (gnssJsonObj.has("satelliteLowerThreshold")) {
                    Settings.Site.GNSS.satelliteLowerThreshold = gnssJsonObj.getInt("satelliteLowerThreshold");
                }
                if(gnssJsonObj.has("satelliteUpperThreshold")){
                    Settings.Site.GNSS.satelliteUpperThreshold = gnssJsonObj.getInt("satelliteUpperThreshold");
                }

            }

            if(infoJson.has("switchingFloors")){
                JSONArray switchJsonArr = infoJson.getJSONArray("switchingFloors");

                // Cleared only when switchingFloors is present; otherwise the earlier list stays.
                Settings.Site.allSwitchingFloors.clear();
                for(int nFIdx = 0; nFIdx < switchJsonArr.length(); nFIdx ++){
                    String aFName = switchJsonArr.getString(nFIdx);
                    Settings.Site.allSwitchingFloors.add(aFName);
                }

            }
            /**
             * Set up for WiFi
             */
            if(infoJson.has("WiFi")){
                JSONObject wifiJson = infoJson.getJSONObject("WiFi");
                if(wifiJson.has("meter_distance_between_WiFi_reference_points")){
                    Settings.Site.WiFi.meterDistBetweenWiFiRfPts = (float)wifiJson.getDouble("meter_distance_between_WiFi_reference_points");
                }
                if(wifiJson.has("number_of_selected_position_with_top_potential")){
                    Settings.Site.WiFi.numberOfSelectedPositionWithTopPotential = wifiJson.getInt("number_of_selected_position_with_top_potential");
                }
                if(wifiJson.has("percentage_to_define_a_big_enough_cluster")){
                    Settings.Site.WiFi.percentage2DefineBigEnoughCluster = (float)wifiJson.getDouble("percentage_to_define_a_big_enough_cluster");
                }
                if(wifiJson.has("signal_live_period_sec")){
                    // Converts seconds to milliseconds with truncation: 2.5 gives 2500 and 0.0004
                    // gives 0.
                    Settings.Site.WiFi.signalLivePeriodMs = (int) (wifiJson.getDouble("signal_live_period_sec")*1000);
                }
                if(wifiJson.has("cosine_threshold")){
                    Settings.Site.WiFi.cosineThreshold = wifiJson.getDouble("cosine_threshold");
                }
                if(wifiJson.has("healthy_rssi_threshold")){
                    Settings.Site.WiFi.healthyRssiThreshold = wifiJson.getDouble("healthy_rssi_threshold");
                }
                if(wifiJson.has("enable_5g")) {
                    Settings.Site.WiFi.enable5G = wifiJson.getBoolean("enable_5g");
                }
            }

            /**
             * Set up for Magnetic
             */
            JSONObject infoJsonMag = infoJson.getJSONObject("magnetic");
            // The magnetic object and both of its keys are required. A missing one throws and
            // skips fusion, path finding, switch areas, the polygon and fisone.
            Settings.Site.Mag.meterDistBetweenMagRfPts = infoJsonMag.getInt("meter_distance_between_Magnetic_reference_points");
            Settings.Site.Mag.numberOfSelectedPositionWithTopPotential = infoJsonMag.getInt("number_of_selected_position_with_top_potential");

            /**
             * Set up for Fusion
             */
            JSONObject infoJsonFusion = infoJson.getJSONObject("fusion");
            // Unlike the two optional fusion values below, this value is required.
            Settings.Site.Fusion.percentage2DefineBigEnoughCluster = (float)infoJsonFusion.getDouble("percentage_to_define_a_big_enough_cluster");
            if(infoJsonFusion.has("default_error_range_meter")) {
                Settings.Site.Fusion.defaultErrorRangeMeter = (float) infoJsonFusion.getDouble("default_error_range_meter");
            }
            if(infoJsonFusion.has("enabled")) {
                Settings.Site.Fusion.enabled = infoJsonFusion.getBoolean("enabled");
            }

            /**
             * Set up path finding stuff
             */

            Settings.Site.floorMapConnectionPoints.clear();
            Settings.Site.floorSwitchPoints.clear();
            // The connection point map and the switch points are always emptied, even when the
            // file has no path_finding section.
            if(infoJson.has("path_finding") && infoJson.getJSONObject("path_finding").has("connection_points")){
                JSONObject pathfinding  = infoJson.getJSONObject("path_finding");
                JSONObject floorConnectionPts = pathfinding.getJSONObject("connection_points");

                // Iterate over all keys in the connection points
                Iterator<String> keys = floorConnectionPts.keys();
                // Every key other than floor_switch_points is a floor name mapped to an array of
                // [x, y] pairs, and each pair becomes a Position with that key as its area id.
                // Example: "F1": [[1,2],[3,4]] stores two Positions under F1.
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The switch points are listed beside the floors and read below
                    if(key.equals("floor_switch_points")) continue;

                    // Connection points of the current key (floor)
                    ArrayList<Position> floorConnect = new ArrayList<>();
                    // Get the array of connection points for the current key
                    JSONArray keyArray = floorConnectionPts.getJSONArray(key);

                    // Iterate over the inner array of connection points
                    for (int i = 0; i < keyArray.length(); i++) {
                        // Get the current inner array
                        JSONArray pointArray = keyArray.getJSONArray(i);

                        // Only the first two numbers of each pair are read; any extra elements are
                        // ignored.
                        double x = pointArray.getDouble(0);
                        double y = pointArray.getDouble(1);

                        Position connecPt = new Position(x,y);
                        connecPt.setAreaId(key);

                        floorConnect.add(connecPt);
                    }

                    Settings.Site.floorMapConnectionPoints.put(key,floorConnect);
                }

                // Switch points
                if(floorConnectionPts.has("floor_switch_points")){
                    JSONArray switchPoints = floorConnectionPts.getJSONArray("floor_switch_points");
                    for (int i = 0; i < switchPoints.length(); i++) {
                        JSONObject switchPoint = switchPoints.getJSONObject(i);
                        String type = switchPoint.getString("type");
                        // Ids come from the array position, so reordering the JSON changes which
                        // switch point is Switch_0.
                        String id = "Switch_"+String.valueOf(i);
                        JSONArray location1 = switchPoint.getJSONArray("location1");
                        // Each location is [x, y, s], with the third element read as a string. The
                        // switch type is given to both positions and to the FloorSwitchPoint.
                        Position pos1 = new Position(location1.getDouble(0), location1.getDouble(1), location1.getString(2),type);

                        JSONArray location2 = switchPoint.getJSONArray("location2");
                        Position pos2 = new Position(location2.getDouble(0), location2.getDouble(1), location2.getString(2),type);

                        // Each entry must have switch_weight_in_meters; a missing one throws and
                        // ends init.
                        double weight = switchPoint.getDouble("switch_weight_in_meters");

                        FloorSwitchPoint floorSwitchPoint = new FloorSwitchPoint(pos1,pos2,weight,type,id);
                        Settings.Site.floorSwitchPoints.add(floorSwitchPoint);
                    }
                }
            }

            // Cleared on every call; without floor_switch_check the map stays empty and gets no
            // per-floor lists.
            Settings.Site.floorSwitchAreas.clear();
            if(infoJson.has("floor_switch_check")){
                JSONArray switchAreaJsonArr = infoJson.getJSONArray("floor_switch_check");
                // Every listed floor is seeded with an empty list, so a lookup by floor name finds
                // a list even when no area names that floor.
                for(String aFName : Settings.Site.allFloors){
                    Settings.Site.floorSwitchAreas.put(aFName,new ArrayList<>());
                }
                // Each group maps an area name to an array of [x, y] points, and each array
                // becomes one polygon appended to that name's list. Example: two groups that both
                // hold "F1" give F1 two polygons, while a name not in floors gets a new list.
                for(int i = 0; i < switchAreaJsonArr.length(); i++){
                    JSONObject aFloorSwitchGroup = switchAreaJsonArr.getJSONObject(i);
                    Iterator<String> keys = aFloorSwitchGroup.keys();
                    while (keys.hasNext()) {
                        String aDeptArea = keys.next();

                        List<List<Position>> deptAreaDefinitions = null;

                        if(!Settings.Site.floorSwitchAreas.containsKey(aDeptArea)){
                            deptAreaDefinitions = new ArrayList<>();
                            Settings.Site.floorSwitchAreas.put(aDeptArea,deptAreaDefinitions);
                        }else{
                            deptAreaDefinitions = Settings.Site.floorSwitchAreas.get(aDeptArea);
                        }

                        JSONArray deptAreaPosArr = aFloorSwitchGroup.getJSONArray(aDeptArea);
                        List<Position> anArea = new ArrayList<>();
                        for(int j = 0; j < deptAreaPosArr.length(); j++){
                            JSONArray posJson = deptAreaPosArr.getJSONArray(j);
                            double x = posJson.getDouble(0);
                            double y = posJson.getDouble(1);
                            anArea.add(new Position(x,y,aDeptArea));
                        }
                        deptAreaDefinitions.add(anArea);
                    }
                }
            }

            // sitePolygon is cleared only when the key is present; otherwise the previous polygon
            // survives.
            if(infoJson.has("site_polygon")){
                Settings.Site.sitePolygon.clear();
                JSONArray sitePolyGon = infoJson.getJSONArray("site_polygon");
                List<Position> polygon = new ArrayList<>();
                Logger.d("site_polygon", "init: " + sitePolyGon);
                for(int j = 0; j < sitePolyGon.length(); j++){
                    JSONArray posJson = sitePolyGon.getJSONArray(j);
                    // Entries with fewer than two numbers are skipped, and extra numbers are
                    // ignored.
                    if(posJson.length() >= 2){
                        double x = posJson.getDouble(0);
                        double y = posJson.getDouble(1);
                        polygon.add(new Position(x,y));
                    }
                }

                // These checks run on the local list because sitePolygon is filled only
                // afterwards. Logger.d discards the message, but insidePolygonRayCast is still
                // evaluated.
                Logger.d("site_polygon", "init: (MathUtil.insidePolygonRayCast(Settings.Site.sitePolygon," + 114.16729 + "," + 22.30215 + "))" + MathUtil.insidePolygonRayCast(polygon,new Position(114.16729,22.30215)));
                Logger.d("site_polygon", "init: (MathUtil.insidePolygonRayCast(Settings.Site.sitePolygon, " + 114.1675 + "," + 22.3019 + "))" + MathUtil.insidePolygonRayCast(polygon,new Position(114.1675,22.3019)));

                Settings.Site.sitePolygon.addAll(polygon);
            }

            Logger.d("fisoneSetting", "init: " + infoJson.has("fisone") );
            if(infoJson.has("fisone")) {
                Settings.Site.enableFisone = infoJson.getBoolean("fisone");
            }


        }catch (Exception exp){
            // Any exception from reading the file or parsing the JSON ends here after its stack
            // trace is printed. init then returns normally, so callers must inspect the settings,
            // for example with checkIfFormatCorrect.
            exp.printStackTrace();
        }
    }
}
