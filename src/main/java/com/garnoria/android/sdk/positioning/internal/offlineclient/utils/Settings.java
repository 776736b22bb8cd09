/*
 * Holds the positioning engine's configuration as static fields grouped into nested classes, so
 * every part of the program reads and writes one shared, mutable state with no instance to pass
 * around. Site.init() turns Paths.database, currentSiteId and the two floor lists into a tree of
 * folder paths and per-floor folder maps. The path getters and the Constraint lookups read those
 * maps, so they only give useful results after init has run for the current site and floors.
 * Changing currentSiteId or allFloors leaves the derived paths stale until init is called again.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import android.graphics.Color;
import android.util.Pair;

import com.garnoria.android.sdk.positioning.LCRegion;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.pathFinding.FloorSwitchPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Settings {
    public static class Paths {
        /**
         * Root of all site data; init appends the site id straight after it with no separator of
         * its own, e.g. "db/" + "S1" gives "db/S1/", while getInfoJsonPath inserts a "/" itself.
         */
        public static String database;
    }

    public static class Site {
        public static int PIN_COLOR = Color.rgb(35, 167, 241);
        public static String displayName="";
        public static boolean enableFisone;
        public static String engine = "NativeMapEngine";
        /**
         * Every floor id here gets an entry in each per-floor folder map when init runs.
         */
        public static List<String> allFloors = new ArrayList<>();
        /**
         * Feeds only switchZoneConstraints in init, so a floor absent from this list has no
         * switch-zone folder.
         */
        public static List<String> allSwitchingFloors = new ArrayList<>();
        public static Map<String, Float> floorsMapScales = new HashMap<>();
        public static Map<String, Double> floorAzimuths = new HashMap<>();
        public static Map<String, Double> floorDeviations = new HashMap<>();
        public static Map<String, String> floorIAFloorNames = new HashMap<>();
        public static Map<String, Integer> floorIAFloorIndice = new HashMap<>();
        public static Map<String, String> floorIAFloorIDs = new HashMap<>();
        public static Map<String, LCRegion> floorIARegion = new HashMap<>();
        public static Map<String, double[][]> floorXYTransMatrix = new HashMap<>();
        public static Map<String, double[][]> floorWGS84TransMatrix = new HashMap<>();
        public static Map<String, List<List<Position>>> floorSwitchAreas = new HashMap<>();
        public static Map<String, List<Position>> floorMapConnectionPoints = new HashMap<>();
        public static List<FloorSwitchPoint> floorSwitchPoints = new ArrayList<>();
        /**
         * Synchronized wrappers make single calls thread-safe, but iterating them still requires
         * holding the wrapper's lock, as with any Collections.synchronized view.
         */
        public static List<String> beaconIDs = Collections.synchronizedList(new ArrayList<String>());
        public static Map<String, Pair<String, Double>> id_siteId_thres = Collections.synchronizedMap(new HashMap<String, Pair<String, Double>>());
        public static HashMap<String, String> venue_floor_classifier_config = new HashMap<>();
        public static double locacc_scale = 0.8;

        /**
         * Must be set before init and before getInfoJsonPath, since both build paths from it.
         */
        public static String currentSiteId;
        public static Map<String, String> inConstraints = new HashMap<>();
        public static Map<String, String> outConstraints = new HashMap<>();
        public static Map<String, String> pathConstraints = new HashMap<>();
        public static Map<String, String> switchZoneConstraints = new HashMap<>();
        public static List<Position> sitePolygon = new ArrayList<>();
        public static Map<String, String> maps = new HashMap<>();
        public static Map<String, String> wiFiFps = new HashMap<>();
        public static Map<String, String> wiFiRaws = new HashMap<>();
        public static Map<String, String> wiFiRfps = new HashMap<>();
        public static Map<String, String> magRaws = new HashMap<>();

        public static String
            siteRootFolder,
            constraintFolder,
            inConstraintsRootFolder,
            outConstraintsRootFolder,
            pathConstraintsRootFolder,
            switchZoneConstraintsRootFolder,
            mapRoot,
            wiFiRoot,
            wiFiFp,
            wiFiRaw,
            wiFiRfp,
            magRoot,
            magRaw,
            magHeatmap;

        /**
         * With database "db" and site "S1" this gives "db/S1/info.json".
         */
        public static String getInfoJsonPath() { return Paths.database + "/" + Site.currentSiteId + "/info.json"; }

        /**
         * Relies on maps being filled by init; for an unregistered floor get returns null and the
         * concatenation yields "nullmap.png".
         */
        public static String getMapPathPNG(String floorId) { return Settings.Site.maps.get(floorId) + "map.png"; }

        public static String getMapPathJPG(String floorId) { return Settings.Site.maps.get(floorId) + "map.jpg"; }

        /**
         * Rebuilds every derived folder path for currentSiteId. For example, database "db/", site
         * "S1" and floor "F1" give siteRootFolder "db/S1/", mapRoot "db/S1/map/" and maps entry
         * "F1" -> "db/S1/map/F1/".
         */
        public static void init() {
            siteRootFolder = Paths.database + currentSiteId + "/";
            constraintFolder = siteRootFolder + "Constraint/";
            inConstraintsRootFolder = constraintFolder + "inConstraints/";
            outConstraintsRootFolder = constraintFolder + "outConstraints/";
            pathConstraintsRootFolder = constraintFolder + "pathConstraints/";
            switchZoneConstraintsRootFolder = constraintFolder + "switchZone/";
            mapRoot = siteRootFolder + "map/";

            wiFiRoot = siteRootFolder + "WifiData/";
            wiFiFp = wiFiRoot + "FingerprintData/";
            wiFiRaw = wiFiRoot + "RawData/";
            wiFiRfp = wiFiRoot + "ReferencePoints/";

            magRoot = siteRootFolder + "MagData/";
            magRaw = magRoot + "RawData/";
            magHeatmap = magRoot + "Heatmap/";

            // Clearing before refilling drops floors of a previously loaded site that are not in
            // the current lists.
            inConstraints.clear();
            outConstraints.clear();
            pathConstraints.clear();
            switchZoneConstraints.clear();
            maps.clear();
            wiFiFps.clear();
            wiFiRaws.clear();
            wiFiRfps.clear();
            magRaws.clear();

            for (String f : allFloors) {
                inConstraints.put(f, inConstraintsRootFolder + f + "/");
                outConstraints.put(f, outConstraintsRootFolder + f + "/");
                pathConstraints.put(f, pathConstraintsRootFolder + f + "/");
                maps.put(f, mapRoot + f + "/");
                wiFiFps.put(f, wiFiFp + f + "/");
                wiFiRaws.put(f, wiFiRaw + f + "/");
                wiFiRfps.put(f, wiFiRfp + f + "/");
                magRaws.put(f, magRaw + f + "/");
            }

            // A floor in both lists gets entries in both the general maps and
            // switchZoneConstraints.
            for (String f : allSwitchingFloors) {
                switchZoneConstraints.put(f, switchZoneConstraintsRootFolder + f + "/");
            }
        }

        /**
         * Returns the 14 fixed root folders followed by every per-floor folder; the per-floor part
         * follows HashMap value order, which is unspecified. Before init has run, the fixed
         * entries are null.
         */
        public static List<String> getAllSiteFolders() {
            List<String> folderPaths = new ArrayList<>();
            folderPaths.add(siteRootFolder);
            folderPaths.add(constraintFolder);
            folderPaths.add(inConstraintsRootFolder);
            folderPaths.add(outConstraintsRootFolder);
            folderPaths.add(pathConstraintsRootFolder);
            folderPaths.add(switchZoneConstraintsRootFolder);
            folderPaths.add(mapRoot);
            folderPaths.add(wiFiRoot);
            folderPaths.add(wiFiFp);
            folderPaths.add(wiFiRaw);
            folderPaths.add(wiFiRfp);
            folderPaths.add(magRoot);
            folderPaths.add(magRaw);
            folderPaths.add(magHeatmap);
            folderPaths.addAll(inConstraints.values());
            folderPaths.addAll(outConstraints.values());
            folderPaths.addAll(pathConstraints.values());
            folderPaths.addAll(switchZoneConstraints.values());
            folderPaths.addAll(maps.values());
            folderPaths.addAll(wiFiFps.values());
            folderPaths.addAll(wiFiRaws.values());
            folderPaths.addAll(wiFiRfps.values());
            folderPaths.addAll(magRaws.values());
            return folderPaths;
        }

        public static class Beacon {
            /**
             * Beacon readings count as live for 6000 ms, compared with 15000 ms for Wi-Fi below.
             */
            public static float signalLivePeriodMs = 6 * 1000;
            public static double beacon_min_rssi = -85;
        }

        public static class WiFi {
            public static float signalLivePeriodMs = 15 * 1000;
            public static float percentage2DefineBigEnoughCluster;
            public static int numberOfSelectedPositionWithTopPotential;
            public static float meterDistBetweenWiFiRfPts;
            public static double healthyRssiThreshold;
            public static double cosineThreshold = 0.001;
            public static boolean enable5G;

            /**
             * Floor "F1" under site "S1" gives "db/S1/WifiData/FingerprintData/F1/fingerprint.txt"
             * with the init example above.
             */
            public static String getWiFiFingerprintTxtPath(String floorId) {
                return wiFiFps.get(floorId) + "fingerprint.txt";
            }
        }

        public static class Mag {

            public static float meterDistBetweenMagRfPts;
            public static int numberOfSelectedPositionWithTopPotential;

            /**
             * Returns null for a floor that init did not register.
             */
            public static String getMagRawFolder(String floorId) {
                return magRaws.get(floorId);
            }

            /**
             * The heatmap and neighbor text files sit once in the shared Heatmap folder, while the
             * two image getters below add the floor id to the file name, e.g. "heatmap_F1.jpg".
             */
            public static String getMagHeatmapPath() {
                return magHeatmap + "heatmap.txt";
            }

            public static String getMagNeighborPath() {
                return magHeatmap + "neighbor.txt";
            }

            public static String getMagHeatmapGraphPath(String floorId) {
                return magHeatmap + "heatmap_" + floorId + ".jpg";
            }

            public static String getMagHeatmapConnectionGraphPath(String floorId) {
                return magHeatmap + "connection_" + floorId + ".jpg";
            }

        }

        public static class Fusion {
            public static float defaultErrorRangeMeter = 3f;
            public static boolean enabled;
            public static float percentage2DefineBigEnoughCluster;
        }

        public static class GNSS {
            public static int satelliteUpperThreshold = 20;
            public static int satelliteLowerThreshold = 20;
        }

        /**
         * Lists the .txt constraint files for one floor; hidden files are skipped and names need
         * not start with a digit because digitOnly is false.
         */
        public static class Constraint {

            public static List<String> getAllInConstraintPaths(String floorId) {
                String inConsFolder = inConstraints.get(floorId);
                // A floor with no such folder yields an empty list instead of an exception.
                if (!FileUtils.checkFolderExists(inConsFolder)) return new LinkedList<>();
                try {
                    TxtTool inConsTxtTool = new TxtTool(inConsFolder, TxtTool.TxtMode.read);
                    return inConsTxtTool.getAllTxtPathsInFolder(false);
                } catch (Exception e) {
                    // Read errors are logged and swallowed, so callers see an empty list as if the
                    // folder had no files.
                    Logger.w("Site", "fail in getAllInConstraintPaths(): " + e.getMessage());
                    return new LinkedList<>();
                }
            }

            public static List<String> getAllOutConstraintPaths(String floorId) {
                String outConsFolder = outConstraints.get(floorId);
                // Unlike the other three lookups, a missing folder or a read error here returns
                // null, so callers must check for null before iterating.
                if (!FileUtils.checkFolderExists(outConsFolder)) return null;
                try {
                    TxtTool outConsTxtTool = new TxtTool(outConsFolder, TxtTool.TxtMode.read);
                    return outConsTxtTool.getAllTxtPathsInFolder(false);
                } catch (Exception e) {
                    Logger.w("Site", "fail in getAllOutConstraintPaths(): " + e.getMessage());
                    return null;
                }
            }

            public static List<String> getAllPathConstraintPaths(String floorId) {
                String pathConsFolder = pathConstraints.get(floorId);
                // Missing folder or read error gives an empty list, as for in-constraints.
                if (!FileUtils.checkFolderExists(pathConsFolder)) return new LinkedList<>();
                try {
                    TxtTool pathConsTxtTool = new TxtTool(pathConsFolder, TxtTool.TxtMode.read);
                    return pathConsTxtTool.getAllTxtPathsInFolder(false);
                } catch (Exception e) {
                    Logger.w("Site", "fail in getAllInConstraintPaths(): " + e.getMessage());
                    return new LinkedList<>();
                }
            }

            public static List<String> getAllSwitchZoneConstraintPaths(String floorId) {
                String switchZoneConsFolder = switchZoneConstraints.get(floorId);
                // Reads the folder registered only for floors in allSwitchingFloors; other floors
                // give a null folder path for the existence check.
                if (!FileUtils.checkFolderExists(switchZoneConsFolder)) return new LinkedList<>();
                try {
                    TxtTool switchZoneConsTxtTool = new TxtTool(switchZoneConsFolder, TxtTool.TxtMode.read);
                    return switchZoneConsTxtTool.getAllTxtPathsInFolder(false);
                } catch (Exception e) {
                    Logger.w("Site", "fail in getAllInConstraintPaths(): " + e.getMessage());
                    return new LinkedList<>();
                }
            }
        }

        public static class SVM {
            public static double confidenceThrehold = 0.3;
            // default: turn on bypass mode
            public static boolean bypassWhenUnclassified = true;
            /**
             * rssiMin, rssiMax and rssiDelta all start at 0 until set elsewhere.
             */
            public static double rssiMin = 0;
            public static double rssiMax = 0;
            public static double rssiDelta = 0;
        }

    }

    public static class EngineSetting {
        /**
         * Engine-wide switches shared by all sites, kept outside Site so they survive re-running
         * init.
         */
        public static boolean outputInWGS84 = true;
        public static boolean supportOutdoorPositioning = true;
        public static int wifi_rssi_filter = -100;
        public static boolean mockLocation;
    }

    public static boolean debugModeTurnOn = false;
    public static boolean GTLoggingOn = false;
    /**
     * Stays null until assigned.
     */
    public static String lastAreaId;
}
