/*
 * Keeps named map places, each a closed district polygon or an open line of points, and converts
 * them to and from JSON. Name works on the x/z plane: it gives an averaged centre, tests district
 * containment by ray casting, measures nearness to a line and builds a SHA-256 key. read and write
 * handle the plain list. readSaved and writeSaved add an optional wrapping object that carries
 * imported overrides, whose keys begin with a 64-digit hex string like the one importKey returns.
 * validDistrict uses side to test a polygon's shape.
 */
package priteno.traffic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CityNames {
    record Name(String name, List<TrafficNetwork.Point> points, boolean district) {
        /**
         * Returns the average of the vertices with y forced to 0, not the area centroid, so
         * (0,0),(10,0),(10,10),(0,10) gives (5,0,5).
         */
        TrafficNetwork.Point center() {
            double x = 0, z = 0;
            for (TrafficNetwork.Point point : points) {
                x += point.x();
                z += point.z();
            }
            return new TrafficNetwork.Point(x / points.size(), 0, z / points.size());
        }

        /**
         * Hashes the district flag as one byte, then the UTF-8 name, then each point as three
         * big-endian doubles in one reused 24-byte buffer, so the flag, the text, the point order
         * and every coordinate all affect the key.
         */
        String importKey() {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update((byte) (district ? 1 : 0));
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                ByteBuffer buffer = ByteBuffer.allocate(24);
                for (TrafficNetwork.Point point : points) {
                    buffer.clear();
                    buffer.putDouble(point.x()).putDouble(point.y()).putDouble(point.z());
                    digest.update(buffer.array());
                }
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * Districts use an even-odd ray cast, where each edge that straddles position.z and
         * crosses beyond position.x flips inside. For the square above and position (5,5), only
         * the edge at x=10 qualifies, so the result is true. Lines count positions within 6 blocks
         * as contained.
         */
        boolean contains(TrafficNetwork.Point position) {
            if (district) {
                boolean inside = false;
                for (int index = 0, previous = points.size() - 1; index < points.size(); previous = index++) {
                    TrafficNetwork.Point current = points.get(index);
                    TrafficNetwork.Point last = points.get(previous);
                    // Straddling needs the two z values on opposite sides of position.z, so they
                    // always differ and the division below never divides by zero.
                    if ((current.z() > position.z()) != (last.z() > position.z())
                            && position.x() < (last.x() - current.x()) * (position.z() - current.z())
                            / (last.z() - current.z()) + current.x()) {
                        inside = !inside;
                    }
                }
                return inside;
            }
            return distance(position) < 6;
        }

        /**
         * Returns the shortest distance to any segment: the x/z distance to the nearest point on
         * it, combined with the vertical gap. It returns positive infinity when no segment
         * qualifies.
         */
        double distance(TrafficNetwork.Point position) {
            double best = Double.POSITIVE_INFINITY;
            for (int index = 1; index < points.size(); index++) {
                TrafficNetwork.Point start = points.get(index - 1);
                TrafficNetwork.Point end = points.get(index);
                double dx = end.x() - start.x(), dz = end.z() - start.z();
                double length = dx * dx + dz * dz;
                if (length < 1.0E-7D) {
                    continue;
                }
                // offset projects the position onto the segment and is clamped to 0..1. Segment
                // (0,64,0)-(10,64,0) with position (5,65,3) gives 0.5.
                double offset = Math.max(0, Math.min(1, ((position.x() - start.x()) * dx + (position.z() - start.z()) * dz) / length));
                // The gap also subtracts one block, so that example gives 65-64-1 = 0 and a
                // distance of 3. A gap of more than 6 blocks skips the segment.
                double vertical = position.y() - (start.y() + (end.y() - start.y()) * offset) - 1;
                if (Math.abs(vertical) > 6) {
                    continue;
                }
                best = Math.min(best, Math.hypot(Math.hypot(position.x() - start.x() - offset * dx,
                        position.z() - start.z() - offset * dz), vertical));
            }
            return best;
        }
    }

    /**
     * Rejects a polygon if any side, the closing side included, is shorter than 0.01, if any
     * non-adjacent sides properly cross, or if the area is under 1. area sums cross products about
     * the first point, which gives twice the signed area, so the unit square sums to 2 and just
     * passes.
     */
    static boolean validDistrict(List<TrafficNetwork.Point> points) {
        double area = 0;
        for (int index = 0; index < points.size(); index++) {
            TrafficNetwork.Point first = points.get(index);
            TrafficNetwork.Point second = points.get((index + 1) % points.size());
            if (first.distance(second) < 0.01D) {
                return false;
            }
            area += (first.x() - points.get(0).x()) * (second.z() - points.get(0).z())
                    - (second.x() - points.get(0).x()) * (first.z() - points.get(0).z());
            for (int other = index + 2; other < points.size(); other++) {
                // Side 0 and the closing side share the first point, so they are not tested
                // against each other.
                if (index == 0 && other == points.size() - 1) {
                    continue;
                }
                TrafficNetwork.Point third = points.get(other);
                TrafficNetwork.Point fourth = points.get((other + 1) % points.size());
                // Because both tests are strict, sides that only touch or are collinear are not
                // counted as crossing.
                if (side(first, second, third) * side(first, second, fourth) < 0
                        && side(third, fourth, first) * side(third, fourth, second) < 0) {
                    return false;
                }
            }
        }
        return Math.abs(area) >= 2;
    }

    /**
     * Computes the x/z cross product; its sign tells which side of the line from start to end the
     * point lies on, and zero means collinear.
     */
    private static double side(TrafficNetwork.Point start, TrafficNetwork.Point end, TrafficNetwork.Point point) {
        return (end.x() - start.x()) * (point.z() - start.z()) - (end.z() - start.z()) * (point.x() - start.x());
    }

    static List<Name> read(JsonElement value) {
        if (value == null || !value.isJsonArray()) {
            return List.of();
        }
        ArrayList<Name> result = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray()) {
            // The cap counts accepted names only, so rejected entries do not use it up.
            if (result.size() >= NavigationMap.MAX_NAMES) {
                break;
            }
            try {
                JsonObject object = element.getAsJsonObject();
                String name = object.get("name").getAsString().strip();
                boolean district = object.get("district").getAsBoolean();
                ArrayList<TrafficNetwork.Point> points = new ArrayList<>();
                for (JsonElement pointElement : object.getAsJsonArray("points")) {
                    JsonArray pointData = pointElement.getAsJsonArray();
                    double x = pointData.get(0).getAsDouble();
                    double y = pointData.get(1).getAsDouble();
                    double z = pointData.get(2).getAsDouble();
                    // A non-finite value, an x or z beyond NavigationMap.LIMIT, or more than
                    // NavigationMap.MAX_POINTS points empties points. The entry then fails the
                    // size check below instead of being truncated.
                    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                            || Math.abs(x) > NavigationMap.LIMIT || Math.abs(z) > NavigationMap.LIMIT || points.size() >= NavigationMap.MAX_POINTS) {
                        points.clear();
                        break;
                    }
                    points.add(new TrafficNetwork.Point(x, y, z));
                }
                if (!name.isEmpty() && name.length() <= 48 && points.size() >= (district ? 3 : 2)) {
                    result.add(new Name(name, List.copyOf(points), district));
                }
            } catch (RuntimeException ignored) {
                // One damaged city area should not hide the rest of the person's map.
            }
        }
        return List.copyOf(result);
    }

    record Saved(List<Name> local, Map<String, String> imported) {
    }

    /**
     * A bare array is read as local names with nothing imported. Otherwise, imported keys must be
     * 64 lowercase hex digits, a colon and 1 to 4 digits, and values must be strings of at most 48
     * characters; other entries are skipped.
     */
    static Saved readSaved(JsonElement root) {
        if (!root.isJsonObject()) {
            return new Saved(read(root), Map.of());
        }
        JsonObject object = root.getAsJsonObject();
        LinkedHashMap<String, String> imported = new LinkedHashMap<>();
        if (object.get("imported") instanceof JsonObject values) {
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                if (imported.size() >= NavigationMap.MAX_OVERRIDES) {
                    break;
                }
                if (entry.getKey().matches("[0-9a-f]{64}:[0-9]{1,4}")
                        && entry.getValue() instanceof JsonPrimitive text
                        && text.isString() && text.getAsString().length() <= 48) {
                    imported.put(entry.getKey(), text.getAsString());
                }
            }
        }
        return new Saved(read(object.get("local")), Map.copyOf(imported));
    }

    /**
     * Writes the bare-array form when nothing is imported, which readSaved accepts. Sorting the
     * keys keeps the output identical for equal maps.
     */
    static JsonElement writeSaved(List<Name> local, Map<String, String> imported) {
        if (imported.isEmpty()) {
            return write(local);
        }
        JsonObject root = new JsonObject();
        root.add("local", write(local));
        JsonObject values = new JsonObject();
        imported.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> values.addProperty(entry.getKey(), entry.getValue()));
        root.add("imported", values);
        return root;
    }

    static JsonArray write(List<Name> names) {
        JsonArray result = new JsonArray();
        for (Name name : names) {
            JsonObject object = new JsonObject();
            object.addProperty("name", name.name());
            object.addProperty("district", name.district());
            JsonArray points = new JsonArray();
            for (TrafficNetwork.Point point : name.points()) {
                JsonArray value = new JsonArray();
                value.add(point.x());
                value.add(point.y());
                value.add(point.z());
                points.add(value);
            }
            object.add("points", points);
            result.add(object);
        }
        return result;
    }
}
