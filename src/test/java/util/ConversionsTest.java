package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversionsTest {
    @Test
    public void wgs84GivesTheSurveyOfficesHk1980GridPoint() {
        // the Survey and Mapping Office's conversion of one point: WGS84 to HK1980 Grid E/N
        double[] grid = Conversions.toHkGrid(22.322172084, 114.141187917);
        assertEquals(832591.320, grid[0], 0.02);
        assertEquals(820351.389, grid[1], 0.02);
    }
}
