/*
 * Thins a polyline with the Ramer–Douglas–Peucker method. Both endpoints are kept, and the point
 * farthest from the chord between them is kept and recursed on whenever its distance exceeds the
 * tolerance. The public method retries with a tolerance grown by the caller's IncreaseFunction
 * until at most maxSize points remain. It throws if 1001 tries are not enough. Distances are
 * measured directly on latitude and longitude values as if they were plane coordinates.
 */
package com.talsanex.unified.service.googlemaps.utils;

import com.talsanex.unified.util.location.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DouglasPeuckerReducer {
    public static List<LatLng> reduceWithTolerance(List<LatLng> points, double initialTolerance, int maxSize, IncreaseFunction increaseFunction) {
        // A null or empty list is returned as is.
        if (points == null || points.isEmpty()) return points;

        // The tolerance is converted through LocationUtils.toDegrees so it can be compared with
        // the raw-coordinate distances from orthogonalDistance.
        double tolerance = LocationUtils.toDegrees(initialTolerance);
        final int maxIterations = 1000;

        // i runs from 0 to 1000 inclusive. With the doubling used by GoogleMaps, the tolerance
        // soon exceeds every deviation, leaving just the two endpoints, so the loop ends long
        // before the limit.
        for (int i = 0; i <= maxIterations; i++) {
            List<LatLng> reducedList = reduceWithTolerance(points, tolerance);
            if (reducedList.size() <= maxSize) {
                return reducedList;
            }

            // adjust tolerance according to function
            tolerance = increaseFunction.increase(i, tolerance);
        }

        throw new IllegalStateException("iterated more than the max of " + maxIterations);
    }

    public interface IncreaseFunction {
        double increase(int i, double tolerance);
    }

    private static <T extends LatLng> List<T> reduceWithTolerance(List<T> pointList, double tolerance) {
        int n = pointList.size();

        // degenerate/trivial cases
        if (tolerance <= 0 || n < 3) {
            return pointList;
        }

        // initialize
        boolean mask[] = new boolean[n];
        for (int i = 1; i < n - 1; i++) {
            mask[i] = false;
        }
        // Both endpoints are always kept; recursion only decides the interior points.
        mask[n-1] = true;
        mask[0] = true;

        // real work
        douglasPeuckerReduction(pointList, mask, tolerance, 0, n-1);

        // transform
        List<T> reducedList = new ArrayList<T>(n);
        for (int x = 0; x < n; x++) {
            if (mask[x]) {
                reducedList.add(pointList.get(x));
            }
        }

        return reducedList;
    }

    private static <T extends LatLng> void douglasPeuckerReduction(List<T> pointList, boolean[] mask, double tolerance, int idx1, int idx2) {
        // There is no interior point between idx1 and idx2.
        if (idx2 <= idx1 + 1) {
            return;
        }

        double maxDist = 0.0;
        // idx is only read when maxDist > tolerance > 0, which means some distance was larger and
        // idx was set.
        int idx = 0;
        LatLng point1 = pointList.get(idx1);
        LatLng point2 = pointList.get(idx2);

        for (int i = idx1 + 1; i < idx2; i++) {
            LatLng point = pointList.get(i);
            double dist = orthogonalDistance(point, point1, point2);

            if (dist > maxDist) {
                maxDist = dist;
                idx = i;
            }
        }

        // The test is strict, so a point exactly at the tolerance is dropped; the kept point ends
        // one half and starts the other.
        if (maxDist > tolerance) {
            mask[idx] = true;
            douglasPeuckerReduction(pointList, mask, tolerance, idx1, idx);
            douglasPeuckerReduction(pointList, mask, tolerance, idx, idx2);
        }
    }

    private static double orthogonalDistance(LatLng point, LatLng lineStart, LatLng lineEnd) {
        // The determinant of the three points gives twice the triangle's area, and dividing it by
        // the base gives the height. Example: start (0,0), end (0,2) and point (1,1) give area 1
        // and base 2, so the distance is 1.
        double area = Math.abs(.5 * (1.0 * lineStart.latitude * lineEnd.longitude + 1.0 * lineEnd.latitude * point.longitude + 1.0
                * point.latitude * lineStart.longitude - 1.0 * lineEnd.latitude * lineStart.longitude - 1.0 * point.latitude * lineEnd.longitude - 1.0
                * lineStart.latitude * point.longitude));
        double bottom = Math.hypot(lineStart.latitude - lineEnd.latitude, lineStart.longitude - lineEnd.longitude);
        return area / bottom * 2;
    }
}
