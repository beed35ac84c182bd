/*
 * Stand-in for the WorldGuard 7 API: the region query chain that plug-ins call, over cuboid regions
 * kept per world. The stand-in server and the tests define the regions with defineCuboid.
 */
package com.sk89q.worldguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public final class WorldGuard {
    private static WorldGuard instance = new WorldGuard();

    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    public static WorldGuard getInstance() {
        return instance;
    }

    /** A fresh instance with no regions, as when the WorldGuard plug-in starts. */
    public static void reset() {
        instance = new WorldGuard();
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }

    public static final class WorldGuardPlatform {
        private final RegionContainer container = new RegionContainer();

        public RegionContainer getRegionContainer() {
            return container;
        }
    }

    public static final class RegionContainer {
        private final Map<String, List<ProtectedRegion>> regions = new HashMap<>();

        public void defineCuboid(String world, String id, int x1, int y1, int z1, int x2, int y2, int z2) {
            regions.computeIfAbsent(world, name -> new ArrayList<>()).add(new ProtectedRegion(id, x1, y1, z1, x2, y2, z2));
        }

        public RegionQuery createQuery() {
            return new RegionQuery(this);
        }
    }

    public static final class RegionQuery {
        private final RegionContainer container;

        private RegionQuery(RegionContainer container) {
            this.container = container;
        }

        /** The regions of the location's world that hold its block. */
        public List<ProtectedRegion> getApplicableRegions(Location location) {
            List<ProtectedRegion> applicable = new ArrayList<>();
            for (ProtectedRegion region : container.regions.getOrDefault(location.getWorldName(), List.of())) {
                if (region.contains((int) Math.floor(location.getX()), (int) Math.floor(location.getY()), (int) Math.floor(location.getZ()))) {
                    applicable.add(region);
                }
            }
            return applicable;
        }
    }
}
