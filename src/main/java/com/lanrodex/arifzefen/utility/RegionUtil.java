/*
 * Maps a device location to a coarse region by testing it against a fixed list of
 * latitude/longitude boxes in list order; the first box that contains the point decides. A null
 * location gives UNKNOWN, and a point outside every box gives REST_OF_THE_WORLD. Region values
 * carry their own integer codes, which fromValue turns back into constants.
 */
package com.lanrodex.arifzefen.utility;

import android.location.Location;

import java.util.ArrayList;

public class RegionUtil {
    /**
     * Order matters because boxes overlap. The Ethiopia boxes come before the wider East Africa
     * box, so a point such as (9.0, 38.7) misses the first Ethiopia box on latitude and then
     * matches the second, giving ETHIOPIA rather than EAST_AFRICA.
     */
    private static final ArrayList<Subregion> subregions = new ArrayList<Subregion>() {{
        // Each row gives two opposite corners as (lat1, lng1, lat2, lng2); which corner comes
        // first does not matter, because containsLocation takes the min and max of each axis.
        add(new Subregion(Region.ETHIOPIA, 14.513333, 35.947266, 10.319176, 41.77002));
        add(new Subregion(Region.ETHIOPIA, 11.053285, 35.105438, 5.532817, 42.769775));
        add(new Subregion(Region.ETHIOPIA, 8.60431, 41.136688, 5.026857, 46.091766));
        add(new Subregion(Region.ETHIOPIA, 5.937276, 37.159882, 3.682209, 41.840057));

        add(new Subregion(Region.NORTH_AMERICA, 68.528235, -160.488281, 58.995311, -95.097656));
        add(new Subregion(Region.NORTH_AMERICA, 58.263287, -136.933594, 44.590467, -56.074219));
        add(new Subregion(Region.NORTH_AMERICA, 45.58329, -128.847656, 27.371767, -70.136719));
        add(new Subregion(Region.EUROPE, 70.959697, -10.107422, 35.603719, 26.806641));
        add(new Subregion(Region.ISRAEL, 33.174342, 34.024658, 29.496988, 35.980225));

        add(new Subregion(Region.EAST_AFRICA, 17.727759, 32.651367, -4.477856, 42.319336));
        add(new Subregion(Region.EAST_AFRICA, 13.923404, 42.319336, -1.933227, 51.635742));

        // This box overlaps the first East Africa box between longitudes 32.65 and 32.78; East
        // Africa is listed earlier, so it wins there.
        add(new Subregion(Region.REST_OF_AFRICA, 35.317366, -18.017578, 3.864255, 32.783203));
        add(new Subregion(Region.REST_OF_AFRICA, 4.390229, 7.998047, -34.452218, 29.970703));
        add(new Subregion(Region.REST_OF_AFRICA, 2.811371, 29.443359, -34.452218, 48.251953));
    }};

    public static Region getRegionForLocation(Location location) {
        if (location == null) {
            return Region.UNKNOWN;
        }

        for (Subregion subregion : subregions) {
            if (subregion.containsLocation(location.getLatitude(), location.getLongitude())) {
                return subregion.getRegion();
            }
        }

        return Region.REST_OF_THE_WORLD;
    }

    public enum Region {
        /**
         * The codes are not ordinals; ETHIOPIA is declared fifth but is 7, so persisted values
         * must go through getValue and fromValue, not ordinal().
         */
        UNKNOWN(0),
        NORTH_AMERICA(1),
        EUROPE(2),
        ISRAEL(3),
        ETHIOPIA(7),
        EAST_AFRICA(4),
        REST_OF_AFRICA(5),
        REST_OF_THE_WORLD(6);

        private final int value;
        private Region(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches all constants for a matching code; an unmatched code such as 9 returns UNKNOWN.
         */
        public static Region fromValue(int value) {
            for (Region region : Region.values()) {
                if (region.getValue() == value) {
                    return region;
                }
            }

            return UNKNOWN;
        }
    }

    private static class Subregion {
        private Region region;
        private Point point1;
        private Point point2;

        public Subregion(Region region, double lat1, double lng1, double lat2, double lng2) {
            this.region = region;
            this.point1 = new Point(lat1, lng1);
            this.point2 = new Point(lat2, lng2);
        }

        public Region getRegion() {
            return region;
        }

        /**
         * Both bounds are inclusive. A latitude or longitude of exactly 0 never matches, so such a
         * point ends up as REST_OF_THE_WORLD.
         */
        public boolean containsLocation(double lat, double lng) {
            return lat != 0 && lng != 0
                && lat >= Math.min(point1.getLatitude(), point2.getLatitude())
                && lat <= Math.max(point1.getLatitude(), point2.getLatitude())
                && lng >= Math.min(point1.getLongitude(), point2.getLongitude())
                && lng <= Math.max(point1.getLongitude(), point2.getLongitude());
        }

        private static class Point {
            private double lng;
            private double lat;

            public Point(double lat, double lng) {
                this.lat = lat;
                this.lng = lng;
            }

            public double getLatitude() {
                return this.lat;
            }

            public double getLongitude() {
                return this.lng;
            }
        }
    }
}
