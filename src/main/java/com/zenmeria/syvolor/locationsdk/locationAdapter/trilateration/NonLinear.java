/*
 * Estimates a position on the floor plan from several beacons by nonlinear least squares.
 * determine turns each signal into a circle centred at its location, with a radius of its averaged
 * distance times the given scale. nativeDetermine then hands those circles to a
 * Levenberg-Marquardt solver.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import android.graphics.PointF;

import com.lemmingapex.trilateration.NonLinearLeastSquaresSolver;
import com.lemmingapex.trilateration.TrilaterationFunction;

import java.util.List;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

class NonLinear {

    /**
     * Every signal needs its location set before this call. Example: a scale of 20 and an average
     * distance of 2.5 give a radius of 50 in plan units.
     */
    public static PointF determine(List<BeaconSignal> signals, double constantPixelPerScale) {
        double[][] neighbors = new double[signals.size()][];

        for (int i = 0; i < signals.size(); i++) {
            BeaconSignal signal = signals.get(i);
            neighbors[i] = new double[]{
                    signal.getLocation().getX(),
                    signal.getLocation().getY(),
                    constantPixelPerScale * signal.getDistanceAverage()
            };
        }

        return nativeDetermine(neighbors);
    }

    /**
     * The point whose distances to the signals' {x, y} best fit their radii (nonlinear least
     * squares), or null when the solver finds none.
     */
    public static PointF nativeDetermine(double[][] neighbors) {
        // Splits each {x, y, radius} row into the separate position and distance arrays that
        // TrilaterationFunction takes.
        double[][] positions = new double[neighbors.length][];
        double[] distances = new double[neighbors.length];
        for (int i = 0; i < neighbors.length; i++) {
            positions[i] = new double[]{neighbors[i][0], neighbors[i][1]};
            distances[i] = neighbors[i][2];
        }
        try {
            // Only MathIllegalStateException, such as the optimizer exceeding its evaluation or
            // iteration limit, becomes null; other exceptions from the library propagate to the
            // caller.
            double[] point = new NonLinearLeastSquaresSolver(new TrilaterationFunction(positions, distances),
                    new LevenbergMarquardtOptimizer()).solve().getPoint().toArray();
            // The double solution is narrowed to float to fit PointF.
            return new PointF((float) point[0], (float) point[1]);
        } catch (MathIllegalStateException e) {
            return null;
        }
    }

}
