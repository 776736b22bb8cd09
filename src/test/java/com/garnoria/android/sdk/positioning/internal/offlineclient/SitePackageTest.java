/*
 * Checks that a site package copied into filesDir loads through Client.Configure into the static
 * Settings.Site and MapConstraint state, and that path finding and map constraints then work on
 * the package's two floors. loadSite runs before each test, so each test starts from a fresh load
 * of the same package. That reload is what lets tests such as
 * siteInitKeepsOnlyTheFoldersOfTheSitesFloors change the shared static state without affecting the
 * others.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.MapConstraint;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Position;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.pathFinding.PathFinder;

import java.io.File;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Loads the two-floor site of src/test/resources/garnoria/sites/two_floors the way the SDK does
 * after a download: from filesDir/two_floors, through Client.Configure.
 */
@RunWith(RobolectricTestRunner.class)
public class SitePackageTest {
    private Application app;

    @Before
    public void loadSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        Path site = Paths.get(getClass().getResource("/garnoria/sites/two_floors").toURI());
        Path target = app.getFilesDir().toPath().resolve("two_floors");
        // Files.walk lists the root first and each folder before its contents, so Files.copy
        // creates each target folder, empty, before any file is copied into it.
        try (Stream<Path> files = Files.walk(site)) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, target.resolve(site.relativize(file).toString()));
            }
        }
        // Loads the copied folder by name from filesDir, as after a download.
        Client.Configure(app, "two_floors");
    }

    @Test
    public void configureLoadsTheSitePackage() {
        // The data version as read from the package's version.json.
        assertEquals("1", Client.GetDataVersion());
        assertEquals("Two floors", Settings.Site.displayName);
        assertEquals(List.of("F1", "F2"), Settings.Site.allFloors);
        assertEquals(10f, Settings.Site.floorsMapScales.get("F2"), 0);
        assertEquals("2F", Settings.Site.floorIARegion.get("F2").getFloorPlan().getName());
        // the switch points are listed among the floors' connection points
        assertEquals(Set.of("F1", "F2"), Settings.Site.floorMapConnectionPoints.keySet());
        // read after the switch points, so they load only when those parse
        assertEquals(2, Settings.Site.floorSwitchPoints.size());
        // The site outline has four points.
        assertEquals(4, Settings.Site.sitePolygon.size());
        // One in-constraint on F1, the wall that the path tests go around, and none on F2.
        assertEquals(1, MapConstraint.floorMapInConstraints.get("F1").size());
        assertTrue(MapConstraint.floorMapInConstraints.get("F2").isEmpty());
    }

    @Test
    public void configureRefusesAMissingOrMalformedPackage() throws Exception {
        // no version.json: nothing is loaded, the earlier site's data stays
        Client.Configure(app, "absent");
        // The failed load leaves no data version, while the floor list of the earlier load stays.
        assertNull(Client.GetDataVersion());
        assertEquals(List.of("F1", "F2"), Settings.Site.allFloors);

        File broken = new File(app.getFilesDir(), "broken");
        broken.mkdirs();
        // A version file and an info.json whose only floor, G1, has no entry in settings.
        Files.writeString(new File(broken, "version.json").toPath(), "{\"data_version\": \"2\"}");
        Files.writeString(new File(broken, "info.json").toPath(),
                "{\"site_name\": \"Broken\", \"floors\": [\"G1\"], \"settings\": {}}");
        try {
            Client.Configure(app, "broken");
            fail("a floor without settings must be refused");
        } catch (StreamCorruptedException expected) {
            // allFloors already holds G1 when the check throws, so the floor list is set before
            // the settings are checked.
            assertEquals(List.of("G1"), Settings.Site.allFloors);
        }
    }

    @Test
    public void siteInitKeepsOnlyTheFoldersOfTheSitesFloors() {
        // Changes the static floor list, which the next loadSite builds again.
        Settings.Site.allFloors.remove("F1");
        Settings.Site.init();
        assertEquals(Collections.singleton("F2"), Settings.Site.pathConstraints.keySet());
        assertEquals(Collections.singleton("F2"), Settings.Site.inConstraints.keySet());
    }

    @Test
    public void theSiteFoldersIncludeThePathConstraintAndSwitchZoneFolders() {
        List<String> folders = Settings.Site.getAllSiteFolders();
        assertTrue(folders.contains(Settings.Site.pathConstraintsRootFolder));
        assertTrue(folders.contains(Settings.Site.switchZoneConstraintsRootFolder));
        assertTrue(folders.containsAll(Settings.Site.pathConstraints.values()));
        assertTrue(folders.contains(Settings.Site.switchZoneConstraints.get("F1")));
    }

    @Test
    public void pathOnOneFloorGoesAroundTheWall() {
        PathFinder.setStartPos(new Position(20, 20, "F1"));
        PathFinder.setEndPos(new Position(80, 20), "F1");
        // The straight line from (20,20) to (80,20) crosses the wall on F1, so the path bends
        // through (50,85).
        assertEquals(List.of("20.0,20.0", "50.0,85.0", "80.0,20.0"), xy(PathFinder.calculate()));
    }

    @Test
    public void pathAcrossFloorsTakesTheLift() {
        PathFinder.setStartPos(new Position(20, 20, "F1"));
        PathFinder.setEndPos(new Position(10, 90), "F2");
        List<Position> path = PathFinder.calculate();
        // The lift point (90,90) appears twice, once on each floor, where the path hands over from
        // F1 to F2.
        assertEquals(List.of("20.0,20.0", "50.0,85.0", "90.0,90.0", "90.0,90.0", "10.0,90.0"), xy(path));
        assertEquals("F1", path.get(2).getAreaId());
        assertEquals("F2", path.get(3).getAreaId());
    }

    @Test
    public void mapConstraintKeepsPositionsInsideTheFloor() {
        Position inside = new Position(20, 20, "F1");
        assertEquals(inside, MapConstraint.run(inside));
        Position outside = MapConstraint.run(new Position(120, 50, "F1"));
        // x 120 lies past the floor's edge at 100, so the position is moved onto the edge with y
        // kept at 50.
        assertEquals("100.0,50.0", outside.getX() + "," + outside.getY());
        assertEquals("F1", outside.getAreaId());
        Position inWall = MapConstraint.run(new Position(45, 30, "F1"));
        // (45,30) lies inside the wall and is moved to (40,30), with y kept.
        assertEquals("40.0,30.0", inWall.getX() + "," + inWall.getY());
        // the wall is on F1 only
        assertTrue(MapConstraint.checkValidPointForInOutConstraint(new Position(45, 30, "F2"), "F2"));
    }

    @Test
    public void switchZonesBelongToTheirFloor() {
        assertTrue(MapConstraint.checkValidPointForSwitchZone(new Position(5, 50, "F1"), "F1"));
        // (5,50) is inside F1's switch zone and (50,50) is not; F2 has no switch zone at (5,50).
        assertFalse(MapConstraint.checkValidPointForSwitchZone(new Position(50, 50, "F1"), "F1"));
        assertFalse(MapConstraint.checkValidPointForSwitchZone(new Position(5, 50, "F2"), "F2"));
        Position fitted = MapConstraint.fitPositionWithinPolygons(new Position(20, 50, "F1"),
                MapConstraint.floorMapSwitchZone.get("F1"));
        // (20,50), outside the zone, is fitted to (10,50): same y, x moved to 10.
        assertEquals("10.0,50.0", fitted.getX() + "," + fitted.getY());
    }

    private static List<String> xy(List<Position> path) {
        return path.stream().map(p -> p.getX() + "," + p.getY()).collect(Collectors.toList());
    }
}
