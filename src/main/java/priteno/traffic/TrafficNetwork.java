/*
 * Loads a JSON export of road routes, chains road directions that meet at shared endpoints into
 * timed streams, and places simulated vehicles along those streams near a camera on each call to
 * visit. read validates each route into a Road, join pairs arriving and departing road ends at
 * each node by how straight the turn is, and buildStream turns each chain, split into lane bands,
 * into Segments indexed by cumulative travel time. visit maps the current time onto slot positions
 * within each stream's cycle, thins slots by local density, smooths corners and lane offsets, and
 * reports each visible vehicle to a callback. The headway cache and the removed, delays and held
 * fields are mutable state read during visit.
 */
package priteno.traffic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TrafficNetwork {
   static final int DEFAULT_PEDESTRIANS = 16;
   /**
    * Distance ignores y, so all gaps, lengths and speeds in this class are horizontal.
    */
   record Point(double x, double y, double z) { double distance(Point o) { return Math.hypot(x - o.x, z - o.z); } }
   record Road(String id, List<Point> points, double width, double minSpeed, double maxSpeed, double density, boolean oneWay, int lanes, TrafficVehicle vehicle, int pedestrians) {}
   private record Headways(int count, double[] offsets) {}
   /**
    * Doubling and rounding snaps endpoints to a half-block grid, so road ends within about a
    * quarter block of each other share a Node and can be joined.
    */
   record Node(long x, long y, long z) { static Node of(Point p) { return new Node(Math.round(p.x * 2), Math.round(p.y * 2), Math.round(p.z * 2)); } }
   /**
    * A road traversed from its first point to its last has last == false; last == true runs it in
    * reverse.
    */
   record End(int road, boolean last) {}
   record Segment(Point a, Point b, double firstTime, double lastTime, double width, double rate, boolean oneWay, int lanes, double startDistance) {
      /**
       * Splits the road width into lanes and returns the centre of the lane holding the given 0..1
       * position. Example: lanes 2, lane .25 gives normalized .25; one-way width 10 gives -2.5
       * (left of centre), two-way gives 1.25 (within the right half only).
       */
      double laneOffset(double lane) {
         double normalized = (Math.min(lanes - 1, (int)(lane * lanes)) + .5D) / lanes;
         return oneWay ? (normalized - .5D) * width : normalized * width * .5D;
      }
   }
   /**
    * Times are seconds from the chain start, rates are vehicles per second, and minGapFraction is
    * the smallest spacing between vehicles as a fraction of the whole cycle.
    */
   record Stream(List<Segment> segments, double duration, double peakRate, double minGapFraction, boolean loop, int seed, double minX, double minZ, double maxX, double maxZ, TrafficVehicle vehicle, int band, int bands, double length) {}
   static final TrafficNetwork EMPTY = new TrafficNetwork(List.of(), List.of(), List.of());
   final List<Stream> streams; final int roadCount; final List<Road> roads; final List<CityNames.Name> names; final List<Road> pedestrianRoads;
   /**
    * Keyed by reference, so each lookup skips hashing the record's segment list; an entry is
    * rebuilt only when the slot count for that stream changes.
    */
   private final Map<Stream, Headways> headways = new IdentityHashMap<>();
   interface Vehicles { void car(double x, double y, double z, double forwardX, double forwardZ, double slope, double distance, float alpha, TrafficVehicle vehicle, boolean warm); }
   interface Visitor { void car(double x, double y, double z, double forwardX, double forwardZ, double slope, double distance, float alpha, TrafficVehicle vehicle, boolean warm, Stream stream, long id, double speed, Slot slot, double currentDistance); }

   /**
    * pedestrianRoads keeps only roads with a positive pedestrian density.
    */
   private TrafficNetwork(List<Stream> streams, List<Road> roads, List<CityNames.Name> names) { this.streams = streams; roadCount = roads.size(); this.roads = List.copyOf(roads); this.names = names; pedestrianRoads = roads.stream().filter(road -> road.pedestrians > 0).toList(); }

   static TrafficNetwork read(Path path, String worldDir) throws IOException {
      // A missing file yields an empty network rather than an error.
      if (!Files.isRegularFile(path)) return EMPTY;
      if (Files.size(path) > 16_000_000L) throw new IOException("Traffic export is too large");
      try (var reader = Files.newBufferedReader(path)) {
         var root = JsonParser.parseReader(reader).getAsJsonObject();
         // The export must name this world and the overworld; any other export is rejected as a
         // whole.
         if (!"priteno-traffic".equals(root.get("format").getAsString()) || root.get("version").getAsInt() != 1
            || !worldDir.equals(root.get("world").getAsString()) || !"minecraft:overworld".equals(root.get("dimension").getAsString()))
            throw new IOException("Traffic export belongs to another world or format");
         var roads = new ArrayList<Road>();
         for (var element : root.getAsJsonArray("routes")) {
            JsonObject j = element.getAsJsonObject();
            if (j.has("editor_enabled") && !j.get("editor_enabled").getAsBoolean()) continue;
            // Speeds arrive in km/h and are kept in metres per second, so the allowed range is 2
            // to 40 m/s.
            double width = j.get("width").getAsDouble(), speed = j.get("speed_kmh").getAsDouble() / 3.6D;
            if (!Double.isFinite(width) || width < 3 || width > 60 || !Double.isFinite(speed) || speed < 2 || speed > 40) throw new IOException("Invalid road dimensions");
            // Without an explicit density, faster roads get more vehicles up to 21 m/s and then
            // fewer. Example: 50 km/h is 13.9 m/s, which gives 17 vehicles per km.
            double density = j.has("vehicles_per_km") ? j.get("vehicles_per_km").getAsDouble()
               : speed < 10 ? 9 : speed < 15 ? 17 : speed < 21 ? 30 : 12;
            if (!Double.isFinite(density) || density < 0 || density > 60) throw new IOException("Invalid traffic density");
            double minSpeed = j.has("min_speed_kmh") ? j.get("min_speed_kmh").getAsDouble() / 3.6D : speed;
            double maxSpeed = j.has("max_speed_kmh") ? j.get("max_speed_kmh").getAsDouble() / 3.6D : speed;
            if (!Double.isFinite(minSpeed) || !Double.isFinite(maxSpeed) || minSpeed < 2 || maxSpeed > 40 || minSpeed > maxSpeed)
               throw new IOException("Invalid traffic speed range");
            boolean oneWay = j.has("one_way") && j.get("one_way").getAsBoolean();
            double laneValue = j.has("lanes_per_direction") ? j.get("lanes_per_direction").getAsDouble() : 1;
            if (laneValue < 1 || laneValue > 8 || laneValue != Math.floor(laneValue)) throw new IOException("Invalid traffic lane count");
            int lanes = (int)laneValue;
            // A null or absent vehicle means mixed street traffic chosen per vehicle later in
            // visit.
            TrafficVehicle vehicle = j.has("vehicle") && !j.get("vehicle").isJsonNull() ? TrafficVehicle.fromRoute(j.get("vehicle").getAsString()) : null;
            var points = new ArrayList<Point>();
            for (var coordinate : j.getAsJsonArray("points")) {
               var v = coordinate.getAsJsonArray();
               var p = new Point(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
               if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)
                  || Math.abs(p.x) > 30_000_000 || Math.abs(p.z) > 30_000_000 || p.y < -64 || p.y > 320)
                  throw new IOException("Invalid route coordinate");
               // Consecutive points closer than a millimetre are dropped so no segment has zero
               // length.
               if (points.isEmpty() || points.get(points.size() - 1).distance(p) > .001D) points.add(p);
            }
            int pedestrians = j.has("pedestrians_per_km") ? j.get("pedestrians_per_km").getAsInt() : DEFAULT_PEDESTRIANS;
            if (pedestrians < 0 || pedestrians > 100) throw new IOException("Invalid pedestrian density");
            // At least two points are needed, since turn reads the second and second-to-last
            // points of every road.
            if (points.size() >= 2) roads.add(new Road(j.get("id").getAsString(), points, width, minSpeed, maxSpeed, density, oneWay, lanes, vehicle, pedestrians));
         }
         return new TrafficNetwork(join(roads), roads, CityNames.read(root.get("names")));
      } catch (RuntimeException exception) { throw new IOException("Invalid traffic JSON", exception); }
   }

   private static Point endpoint(Road road, boolean last) { return road.points.get(last ? road.points.size() - 1 : 0); }
   /**
    * Returns the cosine of the angle between the arrival direction on the first road and the
    * departure direction on the second: 1 for straight on, 0 for a right angle, -1 for a reversal.
    */
   private static double turn(Road first, boolean firstLast, Road second, boolean secondLast) {
      var a = endpoint(first, firstLast); var b = endpoint(second, secondLast);
      var ahead = first.points.get(firstLast ? first.points.size() - 2 : 1);
      var after = second.points.get(secondLast ? second.points.size() - 2 : 1);
      double ax = a.x - ahead.x, az = a.z - ahead.z, bx = after.x - b.x, bz = after.z - b.z;
      return (ax * bx + az * bz) / (a.distance(ahead) * b.distance(after));
   }
   private static List<Stream> join(List<Road> roads) {
      Map<Node, List<End>> inputs = new LinkedHashMap<>(), outputs = new LinkedHashMap<>();
      List<End> ends = new ArrayList<>();
      for (int i = 0; i < roads.size(); i++) {
         var road = roads.get(i);
         // One-way roads add only the forward direction; two-way roads also add the reversed one.
         for (int direction = 0, count = road.oneWay ? 1 : 2; direction < count; direction++) {
            var end = new End(i, direction == 1); ends.add(end);
            // An end departs from the point it starts at and arrives at the point it runs toward,
            // so it is listed as an output at one node and an input at the other.
            outputs.computeIfAbsent(Node.of(endpoint(road, end.last)), ignore -> new ArrayList<>()).add(end);
            inputs.computeIfAbsent(Node.of(endpoint(road, !end.last)), ignore -> new ArrayList<>()).add(end);
         }
      }
      Map<End, End> next = new HashMap<>(); Set<End> hasPrevious = new HashSet<>();
      for (var entry : inputs.entrySet()) {
         var ins = entry.getValue(); var outs = outputs.get(entry.getKey()); if (outs == null) continue;
         var nodeRoads = new HashSet<Integer>();
         ins.forEach(end -> nodeRoads.add(end.road));
         outs.forEach(end -> nodeRoads.add(end.road));
         while (!ins.isEmpty() && !outs.isEmpty()) {
            // Where only two roads meet, any pairing is accepted; at junctions of three or more, a
            // pair is joined only when the cosine exceeds .5, i.e. the turn is under 60 degrees.
            End from = null, to = null; double best = nodeRoads.size() <= 2 ? -1.01D : .5D;
            for (var in : ins) for (var out : outs) {
               // Never continues onto the same road (no U-turns) and never mixes roads with
               // different fixed vehicle types.
               if (in.road == out.road || roads.get(in.road).vehicle != roads.get(out.road).vehicle) continue;
               double alignment = turn(roads.get(in.road), !in.last, roads.get(out.road), out.last);
               if (alignment > best) { best = alignment; from = in; to = out; }
            }
            if (from == null) break;
            // Greedy matching: the straightest remaining pair is joined and both ends removed, so
            // each end gets at most one successor and one predecessor.
            next.put(from, to); hasPrevious.add(to); ins.remove(from); outs.remove(to);
         }
      }
      var starts = new ArrayList<End>();
      for (var end : ends) if (!hasPrevious.contains(end)) starts.add(end);
      // Chain heads go first so open chains are walked from their start; appending every end
      // afterwards reaches the closed cycles, and visited skips ends already used.
      starts.addAll(ends);
      Set<End> visited = new HashSet<>(); var result = new ArrayList<Stream>();
      for (var start : starts) {
         var paths = new ArrayList<End>(); End current = start;
         while (current != null && visited.add(current)) { paths.add(current); current = next.get(current); }
         if (paths.isEmpty()) continue;
         // The narrowest road in the chain decides how many parallel bands, each its own stream,
         // the chain gets.
         int bands = paths.stream().mapToInt(end -> roads.get(end.road).lanes).min().orElse(1);
         for (int band = 0; band < bands; band++) {
            // The walk stopped on its own start only when the chain is a closed cycle.
            var stream = buildStream(roads, paths, start.equals(current), band, bands);
            if (!stream.segments.isEmpty()) result.add(stream);
         }
      }
      return List.copyOf(result);
   }

   private static Stream buildStream(List<Road> roads, List<End> paths, boolean loop, int band, int bands) {
         var segments = new ArrayList<Segment>(); double cursor = 0, peak = 0, length = 0, minimumSpeed = Double.POSITIVE_INFINITY;
         double minX = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
         Point previous = null;
         for (var path : paths) {
            var road = roads.get(path.road); var points = road.points;
            // Band 0 gets the road's maximum speed and the last band the minimum. Example: 10 to
            // 20 m/s over 3 bands gives 20, 15 and 10.
            double speed = bands == 1 ? (road.minSpeed + road.maxSpeed) * .5D
               : road.minSpeed + (road.maxSpeed - road.minSpeed) * (bands - 1 - band) / (bands - 1);
            minimumSpeed = Math.min(minimumSpeed, speed);
            // Converts vehicles per km and metres per second into vehicles per second, shared
            // among the bands. Example: 30 per km at 15 m/s in one band is .45 per second.
            double rate = road.density * speed / (1000 * bands);
            for (int i = 0; i < points.size(); i++) {
               var point = points.get(path.last ? points.size() - i - 1 : i);
               minX = Math.min(minX, point.x); maxX = Math.max(maxX, point.x);
               minZ = Math.min(minZ, point.z); maxZ = Math.max(maxZ, point.z);
               // previous carries over between roads, so the gap between one road's last point and
               // the next road's first point becomes a short segment at the new road's speed.
               if (previous != null) {
                  double distance = previous.distance(point);
                  if (distance > .001D) {
                     double end = cursor + distance / speed;
                     segments.add(new Segment(previous, point, cursor, end, road.width, rate, road.oneWay, road.lanes, length));
                     length += distance; cursor = end; peak = Math.max(peak, rate);
                  }
               }
               previous = point;
            }
         }
         var first = paths.get(0);
         // The seed depends on the first road's id, direction and band, so the same export always
         // yields the same vehicle pattern.
         int seed = roads.get(first.road).id.hashCode() * 31 + (first.last ? 17 : 0) + band;
         var streamVehicle = roads.get(first.road).vehicle;
         // The vehicle headway divided by the slowest speed becomes seconds, and dividing by the
         // total duration turns it into a fraction of the cycle. An empty chain gives a
         // meaningless value here, but such streams are discarded by join.
         double minimumGap = TrafficVehicle.headway(streamVehicle) / (minimumSpeed * cursor);
         return new Stream(List.copyOf(segments), cursor, peak, minimumGap, loop, seed, minX, minZ, maxX, maxZ, streamVehicle, band, bands, length);
   }

   void vehicles(double time, Point camera, double radius, double density, Vehicles vehicles) {
      // Adapts the detailed visitor to the simpler callback, dropping stream, id, speed, slot and
      // progress.
      visit(time, camera, radius, density, (x, y, z, forwardX, forwardZ, slope, distance, alpha, vehicle, warm, stream, id, speed, slot, progress) -> vehicles.car(x, y, z, forwardX, forwardZ, slope, distance, alpha, vehicle, warm));
   }

   record VehicleKey(Stream stream, long id) {}
   record Slot(int stream, int index) {}
   record Held(VehicleKey key, TrafficVehicle vehicle, double x, double y, double z, double fx, double fz, double slope, boolean warm) {}
   /**
    * delays holds seconds by which a slot lags its normal position; removed hides specific
    * vehicles; held is drawn at a fixed spot instead of at its slot.
    */
   final Map<VehicleKey, Double> removed = new HashMap<>(); final Map<Slot, Double> delays = new HashMap<>(); Held held;
   interface Lamps { void pair(double x, double y, double z, double fx, double fz, boolean brake, boolean reverse, float alpha); }

   void visit(double time, Point camera, double radius, double density, Visitor vehicles) {
      if (held != null && density > 0) {
         double distance = Math.hypot(held.x - camera.x, held.z - camera.z);
         // The held vehicle is reported with speed 0 and no slot, and its own slot is skipped
         // below.
         if (distance <= radius) vehicles.car(held.x, held.y, held.z, held.fx, held.fz, held.slope, distance, 1, held.vehicle, held.warm, held.key.stream, held.key.id, 0, null, 0);
      }
      // The 30-block margin keeps vehicles whose lane offset or corner smoothing moves them into
      // range.
      double cullSq = (radius + 30) * (radius + 30);
      for (int streamIndex = 0; streamIndex < streams.size(); streamIndex++) {
         var stream = streams.get(streamIndex);
         // Each term is the camera's distance outside the stream's bounding box on that axis, or 0
         // when inside.
         double gx = Math.max(stream.minX - camera.x, Math.max(0, camera.x - stream.maxX));
         double gz = Math.max(stream.minZ - camera.z, Math.max(0, camera.z - stream.maxZ));
         if (gx * gx + gz * gz > cullSq) continue;
         double desiredRate = stream.peakRate * density; if (desiredRate <= 0) continue;
         // Capacity keeps every slot at least minGapFraction apart around the cycle, and never
         // above 4096.
         int capacity = Math.min(4096, (int)Math.floor(1 / stream.minGapFraction));
         // Slots are sized for the peak rate. Example: a 200 s stream at .45 per second and
         // density 1 gets 90 slots.
         int count = Math.max(1, Math.min(capacity, (int)Math.ceil(stream.duration * desiredRate)));
         double actualRate = count / stream.duration; long seed = Integer.toUnsignedLong(stream.seed);
         var headway = headways.get(stream);
         if (headway == null || headway.count != count) headways.put(stream, headway = new Headways(count, clusteredOffsets(count, seed, stream.minGapFraction)));
         double random = fraction(seed), phase = time / stream.duration;
         for (int i = 0; i < count; i++) {
            double headwayOffset = headway.offsets[i]; var slot = new Slot(streamIndex, i);
            // Each slot advances by one cycle per stream duration, offset by its headway and a
            // per-stream shift; a delay in seconds is converted to cycle units and pulls the slot
            // back.
            double clock = phase + headwayOffset + random - delays.getOrDefault(slot, 0D) / stream.duration;
            double fraction = clock - Math.floor(clock);
            double local = fraction * stream.duration;
            // local is seconds into the stream, so the segment is found by time, not by distance.
            var segment = atTime(stream.segments, local);
            double t = Math.max(0, Math.min(1, (local - segment.firstTime) / (segment.lastTime - segment.firstTime)));
            var start = segment.a; var end = segment.b;
            double px = start.x + (end.x - start.x) * t, py = start.y + (end.y - start.y) * t + 1, pz = start.z + (end.z - start.z) * t;
            double ddx = px - camera.x, ddz = pz - camera.z; if (ddx * ddx + ddz * ddz > cullSq) continue;
            // head and tail fall below 1 within .8 s of the segment's ends, where rate and lane
            // offset are blended with the segments .8 s before and after. Example: exactly at a
            // segment start head is 0, so the previous segment weighs .5.
            double head = Math.min(1, (local - segment.firstTime) / .8D), tail = Math.min(1, (segment.lastTime - local) / .8D);
            double laneRate = segment.rate;
            double lane = (stream.band + .5D) / stream.bands, lateral = segment.laneOffset(lane);
            if (head < 1 || tail < 1) {
               var before = atTime(stream.segments, adjustTime(stream, local - .8D));
               var after = atTime(stream.segments, adjustTime(stream, local + .8D));
               double beforeWeight = (1 - head) * .5D, afterWeight = (1 - tail) * .5D;
               laneRate = laneRate * (1 - beforeWeight - afterWeight) + before.rate * beforeWeight + after.rate * afterWeight;
               lateral = lateral * (1 - beforeWeight - afterWeight) + before.laneOffset(lane) * beforeWeight + after.laneOffset(lane) * afterWeight;
            }
            // Slots cover the peak rate, so on slower or sparser segments only this share of them
            // is shown.
            double threshold = Math.min(1, laneRate * density / actualRate);
            // Each slot gets a spread-out acceptance value; a single-slot stream also shifts it
            // each cycle so the one vehicle is not always shown or always hidden.
            double acceptance = random + .61803398875D * i; if (count == 1) acceptance += Math.floor(clock) * .61803398875D;
            acceptance -= Math.floor(acceptance);
            if (threshold <= 0 || acceptance >= threshold) continue;
            // Slots just under the threshold are faded, so vehicles fade in and out as density or
            // rate changes instead of popping.
            double alpha = Math.min(1, (threshold - acceptance) * 12D);
            double velocityX = (end.x - start.x) / (segment.lastTime - segment.firstTime);
            double velocityY = (end.y - start.y) / (segment.lastTime - segment.firstTime);
            double velocityZ = (end.z - start.z) / (segment.lastTime - segment.firstTime);
            boolean entering = local - segment.firstTime < segment.lastTime - local;
            double boundary = entering ? segment.firstTime : segment.lastTime;
            // Corners are smoothed at interior boundaries, and on loops also where the cycle
            // wraps.
            if (boundary > 0 && boundary < stream.duration || stream.loop) {
               double sample = adjustTime(stream, boundary + (entering ? -.0000001D : .0000001D));
               var connected = atTime(stream.segments, sample);
               var first = entering ? connected : segment;
               var second = entering ? segment : connected;
               double firstDuration = first.lastTime - first.firstTime, secondDuration = second.lastTime - second.firstTime;
               double firstSpeed = first.a.distance(first.b) / firstDuration, secondSpeed = second.a.distance(second.b) / secondDuration;
               // half is the corner window's half-width in seconds, growing with the slower
               // neighbouring speed but capped at 45% of the shorter segment so windows on one
               // segment never overlap.
               double half = Math.min(.52D + Math.min(firstSpeed, secondSpeed) * .041D, .45D * Math.min(firstDuration, secondDuration));
               if (Math.abs(local - boundary) < half) {
                  var firstStart = first.a; var firstEnd = first.b; var secondStart = second.a; var secondEnd = second.b;
                  double inboundX = (firstEnd.x - firstStart.x) / firstDuration, inboundY = (firstEnd.y - firstStart.y) / firstDuration, inboundZ = (firstEnd.z - firstStart.z) / firstDuration;
                  double outboundX = (secondEnd.x - secondStart.x) / secondDuration, outboundY = (secondEnd.y - secondStart.y) / secondDuration, outboundZ = (secondEnd.z - secondStart.z) / secondDuration;
                  double ratio = (local - boundary + half) / (2 * half), complement = 1 - ratio;
                  var anchor = entering ? start : end;
                  // Parabolic path from half seconds before the corner on the inbound line (ratio
                  // 0) to half seconds after it on the outbound line (ratio 1); its time
                  // derivative equals the blended velocity below, so position and heading stay
                  // continuous.
                  px = anchor.x + half * (ratio * ratio * outboundX - complement * complement * inboundX);
                  py = anchor.y + 1 + half * (ratio * ratio * outboundY - complement * complement * inboundY);
                  pz = anchor.z + half * (ratio * ratio * outboundZ - complement * complement * inboundZ);
                  velocityX = complement * inboundX + ratio * outboundX;
                  velocityY = complement * inboundY + ratio * outboundY;
                  velocityZ = complement * inboundZ + ratio * outboundZ;
               }
            }
            double horizontal = Math.hypot(velocityX, velocityZ);
            // For a nearly vertical movement, heading falls back to the straight segment
            // direction.
            double fx = horizontal < .001D ? (end.x - start.x) / start.distance(end) : velocityX / horizontal;
            double fz = horizontal < .001D ? (end.z - start.z) / start.distance(end) : velocityZ / horizontal;
            // Right-hand perpendicular of the heading, used to push the vehicle sideways into its
            // lane.
            double rx = -fz, rz = fx;
            double vehicleX = px + rx * lateral, vehicleZ = pz + rz * lateral;
            double distance = Math.hypot(vehicleX - camera.x, vehicleZ - camera.z); if (distance > radius) continue;
            // Non-looping streams fade vehicles in over the first second and out over the last.
            double appearance = 1; if (!stream.loop) appearance *= Math.min(1, Math.min(local, stream.duration - local));
            float displayAlpha = (float)(appearance * alpha);
            if (!(displayAlpha > .005F)) continue;
            // The id depends only on stream seed and slot, so colour flag and vehicle type stay
            // the same for a slot from frame to frame.
            long id = seed + (i + 1L) * 0x9E3779B97F4A7C15L;
            boolean warm = fraction(id ^ 0xD1B54A32D192ED03L) < .5D;
            var vehicle = stream.vehicle == null ? TrafficVehicle.street(fraction(id ^ 0x94D049BB133111EBL)) : stream.vehicle;
            if (stream.vehicle == null) vehicle = CustomVehicles.select(vehicle, fraction(id ^ 0x369DEA0F31A53F85L));
            // On non-looping streams each pass gets a new id via the cycle count, so removing or
            // holding one vehicle does not affect its slot's later passes.
            long vehicleId = stream.loop ? id : id ^ (long)Math.floor(clock) * 0xD1B54A32D192ED03L;
            if ((held != null && held.key.stream == stream && held.key.id == vehicleId) || (!removed.isEmpty() && removed.containsKey(new VehicleKey(stream, vehicleId)))) continue;
            // Slope is rise over horizontal run, clamped to ±.6.
            double slope = Math.max(-.6D, Math.min(.6D, velocityY / Math.max(.001D, horizontal)));
            // The last argument is distance travelled along the stream at this point.
            vehicles.car(vehicleX, py, vehicleZ, fx, fz, slope, distance, displayAlpha, vehicle, warm, stream, vehicleId, Math.max(.001D, horizontal), slot, segment.startDistance + t * start.distance(end));
         }
      }
   }

   /** Spreads vehicles over the stream in groups, keeping at least {@code minimumGap} between neighbours. */
   private static double[] clusteredOffsets(int count, long seed, double minimumGap) {
      double[] result = new double[count]; double offset = 0; int platoonRemaining = 1;
      for (int i = 0; i < count; i++) {
         result[i] = offset; long key = seed + (i + 1L) * 0x9E3779B97F4A7C15L; double random = fraction(key);
         // The first slot always starts a platoon; platoons hold 1 to 6 vehicles with wide gaps
         // between them and narrow gaps within.
         if (--platoonRemaining == 0) {
            offset += 2.8D + random * 3.3D;
            platoonRemaining = 1 + (int)(fraction(key ^ 0xD1B54A32D192ED03L) * 6);
         } else offset += .38D + random * .42D;
      }
      double freeSpace = Math.max(0, 1 - count * minimumGap);
      // Raw offsets are scaled into the space left after reserving minimumGap per vehicle, so
      // neighbours differ by at least minimumGap and every value stays below 1.
      for (int i = 0; i < count; i++) result[i] = i * minimumGap + freeSpace * result[i] / offset;
      return result;
   }
   /** Mixes the seed into a uniform value in [0, 1). */
   private static double fraction(long x) {
      x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L; x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
      // The unsigned shift keeps the value non-negative before it is scaled below 1.
      return ((x ^ (x >>> 31)) >>> 11) * 1.1102230246251565e-16D;
   }

   /**
    * Looping streams wrap time modulo the duration; open streams clamp it to their ends.
    */
   private static double adjustTime(Stream stream, double time) { return stream.loop ? time - Math.floor(time / stream.duration) * stream.duration : Math.min(stream.duration, Math.max(0, time)); }
   /**
    * Linear interpolation along the segment with no clamping, so times outside the segment
    * extrapolate.
    */
   private static Point position(Segment s, double time) { double t = (time - s.firstTime) / (s.lastTime - s.firstTime), ax = s.a.x, bx = s.b.x, ay = s.a.y, by = s.b.y, az = s.a.z, bz = s.b.z; return new Point(ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t); }
   /**
    * Binary search for the first segment whose lastTime is at or past the time, relying on times
    * rising along the list; times past the end return the last segment.
    */
   private static Segment atTime(List<Segment> segments, double time) {
      int low = 0, high = segments.size() - 1;
      while (low < high) { int middle = low + high >>> 1; if (segments.get(middle).lastTime < time) low = middle + 1; else high = middle; }
      return segments.get(low);
   }
}
