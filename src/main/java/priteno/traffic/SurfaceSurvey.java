/*
 * Turns a grid of surveyed surface columns into road routes. Callers fill columns with set, then
 * scan turns every surface into a pixel, links it to a surface of near height in each of the eight
 * neighbouring columns and measures each pixel's distance from the surface edge. With no hints,
 * batch thins the interior to a skeleton, walks its branches into routes and bridges short gaps
 * between dangling ends. With hints, ordered runs a cost search between each consecutive pair of
 * hints and starts each leg from where the previous one ended. Both modes turn pixel chains into
 * routes through toRoute, which takes the width from the median edge distance.
 */
package priteno.traffic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

final class SurfaceSurvey {
	/**
	 * Eight compass steps indexed clockwise from north (z - 1): even indices are the cardinal
	 * directions, odd ones diagonals, and (d + 4) % 8 is always the opposite direction.
	 */
	private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
	private static final int[] DZ = {-1, -1, 0, 1, 1, 1, 0, -1};
	private final Bounds bounds;
	/**
	 * One entry per cell of bounds in row-major order (index = (z - top) * width + (x - left)); a
	 * null entry marks a column whose surfaces are unavailable.
	 */
	private final List<List<Surface>> columns;
	/**
	 * Counts calls to set with a null list and is reported in every Result.
	 */
	private int unavailable;

	SurfaceSurvey(Bounds bounds) {
		this.bounds = bounds;
		this.columns = new ArrayList<>(Collections.nCopies(bounds.width() * bounds.height(), null));
	}

	Bounds bounds() {
		return bounds;
	}

	void set(int index, List<Surface> surfaces) {
		if (surfaces == null) {
			unavailable++;
		}
		columns.set(index, surfaces);
	}

	record Bounds(int left, int top, int right, int bottom) {
		Bounds {
			// Requires a positive extent on both axes and at most 192,000 cells; the product is
			// taken in long so large extents cannot wrap around and pass the limit.
			if (right <= left || bottom <= top || (long) (right - left) * (bottom - top) > 192_000L) {
				throw new IllegalArgumentException("traffic.error.area");
			}
		}

		int width() {
			return right - left;
		}

		int height() {
			return bottom - top;
		}

		/**
		 * Half-open: left and top are inside, right and bottom are not.
		 */
		boolean contains(int x, int z) {
			return x >= left && x < right && z >= top && z < bottom;
		}
	}

	record Hint(double x, double z) {
	}

	/**
	 * Material is only compared with thresholds: 2 adds a small cost in trace, 2 or more counts as
	 * paved in supported, and 3 or more counts as proven in collect.
	 */
	record Surface(int y, int material) {
	}

	/**
	 * failedPair is 0 on success and in batch mode; otherwise it is the index of the hint that
	 * could not be reached from its predecessor.
	 */
	record Result(List<RoadDocument.Route> routes, int failedPair, int unavailableColumns) {
	}

	/**
	 * Queue entry for trace; an entry whose cost no longer matches costs[node] is stale and is
	 * skipped when popped.
	 */
	private record Visit(int node, double cost) {
	}

	private static final class Pixel {
		final int x, z, y, material, index;
		/**
		 * Index into the pixel list of the linked surface in each direction, or -1 when there is
		 * none; links are one-way, so q being a neighbour of p does not make p a neighbour of q.
		 */
		final int[] neighbors = {-1, -1, -1, -1, -1, -1, -1, -1};
		/**
		 * Distance in cardinal steps from the surface edge; 24 is the cap because the
		 * breadth-first pass only ever lowers it.
		 */
		int depth = 24;

		Pixel(int x, int z, Surface surface, int index) {
			this.x = x;
			this.z = z;
			this.y = surface.y;
			this.material = surface.material;
			this.index = index;
		}

		/**
		 * Centre of the block column, at the surface height.
		 */
		TrafficNetwork.Point point() {
			return new TrafficNetwork.Point(x + 0.5, y, z + 0.5);
		}
	}

	Result scan(List<Hint> hints, Integer startY) {
		// begins[i] up to begins[i + 1] is the slice of pixels for column i; null columns get an
		// empty slice, and the extra last slot closes the final slice.
		var begins = new int[columns.size() + 1];
		var pixels = new ArrayList<Pixel>();
		for (var i = 0; i < columns.size(); i++) {
			begins[i] = pixels.size();
			var column = columns.get(i);
			if (column == null) {
				continue;
			}
			for (var surface : column) {
				pixels.add(new Pixel(i % bounds.width() + bounds.left, i / bounds.width() + bounds.top, surface, pixels.size()));
				if (pixels.size() > 450_000) {
					throw new IllegalArgumentException("traffic.error.area");
				}
			}
		}
		begins[columns.size()] = pixels.size();
		// Link each pixel to the closest-height surface in every neighbouring column.
		for (var p : pixels) {
			for (var d = 0; d < 8; d++) {
				var x = p.x + DX[d];
				var z = p.z + DZ[d];
				if (!bounds.contains(x, z)) {
					continue;
				}
				var cell = (z - bounds.top) * bounds.width() + x - bounds.left;
				// Starting at 2 links only surfaces within one block of height; the strict
				// comparison keeps the earliest of equally close surfaces.
				var best = 2;
				for (var q = begins[cell]; q < begins[cell + 1]; q++) {
					var difference = Math.abs(p.y - pixels.get(q).y);
					if (difference < best) {
						best = difference;
						p.neighbors[d] = q;
					}
				}
			}
		}
		// Breadth-first distance from the surface edge, capped at the initial depth.
		var queue = new ArrayDeque<Pixel>();
		for (var p : pixels) {
			// A pixel missing any cardinal link, whether at a drop, a hole or the bounds, is an
			// edge pixel and seeds the search with depth 1.
			for (var d = 0; d < 8; d += 2) {
				if (p.neighbors[d] < 0) {
					p.depth = 1;
					queue.add(p);
					break;
				}
			}
		}
		while (!queue.isEmpty()) {
			var p = queue.remove();
			for (var d = 0; d < 8; d += 2) {
				if (p.neighbors[d] < 0) {
					continue;
				}
				var q = pixels.get(p.neighbors[d]);
				// Every seed starts at 1 and each step adds 1, so in queue order the first
				// improvement is final; a strip five wide ends with depths 1, 2, 3, 2, 1.
				if (p.depth + 1 < q.depth) {
					q.depth = p.depth + 1;
					queue.add(q);
				}
			}
		}
		return hints.isEmpty()
				? new Result(batch(pixels), 0, unavailable)
				: ordered(pixels, hints, startY);
	}

	private Result ordered(List<Pixel> pixels, List<Hint> hints, Integer startY) {
		var routes = new ArrayList<RoadDocument.Route>();
		// Pixel where the previous leg ended; later legs start only there, so consecutive routes
		// share an endpoint.
		Integer joined = null;
		for (var i = 1; i < hints.size(); i++) {
			var begin = hints.get(i - 1);
			var end = hints.get(i);
			var requiredY = i == 1 ? startY : null;
			var starts = joined == null ? anchors(pixels, begin, requiredY) : List.of(joined);
			var ends = new HashSet<>(anchors(pixels, end, null));
			var path = trace(pixels, starts, ends, begin, end, requiredY);
			var route = toRoute(path);
			// A null route means either the path is empty or its width fell outside the range
			// toRoute accepts; the legs built so far are returned with the index of the failing
			// hint.
			if (route == null) {
				return new Result(routes, i, unavailable);
			}
			routes.add(route);
			joined = path.get(path.size() - 1).index;
		}
		return new Result(routes, 0, unavailable);
	}

	private List<Integer> anchors(List<Pixel> pixels, Hint hint, Integer y) {
		var layers = new HashMap<Integer, Pixel>();
		Comparator<Pixel> byFit = Comparator.comparingDouble(candidate -> anchorCost(candidate, hint, y));
		for (var p : pixels) {
			// Candidates must be interior (depth 2 or more), inside a 32 by 32 square around the
			// hint, and within 3 blocks of y when y is given.
			if (p.depth < 2 || Math.abs(p.x + 0.5 - hint.x) > 16 || Math.abs(p.z + 0.5 - hint.z) > 16 || y != null && Math.abs(y - p.y) > 3) {
				continue;
			}
			// Keeps only the best-fitting pixel for each height, so each layer offers one
			// candidate; on a tie the pixel seen first stays.
			layers.merge(p.y, p, (a, b) -> byFit.compare(a, b) <= 0 ? a : b);
		}
		return layers.values().stream().sorted(byFit.thenComparingInt(candidate -> candidate.index))
				.limit(12).map(candidate -> candidate.index).toList();
	}

	/**
	 * Lower is better. Distance and height mismatch add cost and depth subtracts it: a pixel 3
	 * away with depth 5 at matching height scores 6.6 - 4.0 = 2.6, and deep, close pixels can
	 * score below zero.
	 */
	private static double anchorCost(Pixel p, Hint h, Integer y) {
		return Math.hypot(p.x + 0.5 - h.x, p.z + 0.5 - h.z) * 2.2 - p.depth * 0.8
				+ (y == null ? 0 : Math.abs(p.y - y) * 1.8);
	}

	private List<Pixel> trace(List<Pixel> pixels, List<Integer> starts, Set<Integer> ends,
			Hint begin, Hint end, Integer startY) {
		var costs = new double[pixels.size()];
		var previous = new int[pixels.size()];
		Arrays.fill(costs, Double.POSITIVE_INFINITY);
		Arrays.fill(previous, -1);
		var frontier = new PriorityQueue<Visit>(Comparator.comparingDouble(Visit::cost)
				.thenComparingInt(Visit::node));
		for (var start : starts) {
			// The start cost is shifted by 14 and clamped at 0, so an anchor scoring below -14
			// starts at 0 and never at a negative cost.
			costs[start] = Math.max(0.0, 14.0 + anchorCost(pixels.get(start), begin, startY));
			frontier.add(new Visit(start, costs[start]));
		}
		var reached = -1;
		var score = Double.POSITIVE_INFINITY;
		// The search budget grows with straight-line distance: hints 20 apart give 20 * 3.5 + 55 =
		// 125.
		var limit = Math.hypot(end.x - begin.x, end.z - begin.z) * 3.5 + 55.0;
		while (!frontier.isEmpty()) {
			var visit = frontier.remove();
			if (visit.cost != costs[visit.node]) {
				continue;
			}
			// Depth never exceeds 24, so anchorCost is never below -19.2; once a popped cost
			// reaches score + 20 no later end can rank lower, because pops come in cost order.
			if (visit.cost - 20.0 >= score || visit.cost > limit) {
				break;
			}
			var p = pixels.get(visit.node);
			// An end counts only after at least one step has reached it, so a start that is also
			// an end cannot form a one-pixel path.
			if (ends.contains(visit.node) && previous[visit.node] >= 0) {
				var rank = visit.cost + anchorCost(p, end, null);
				if (rank < score) {
					score = rank;
					reached = visit.node;
				}
			}
			for (var d = 0; d < 8; d++) {
				if (p.neighbors[d] < 0) {
					continue;
				}
				var q = pixels.get(p.neighbors[d]);
				// Steps go only onto interior pixels whose link points straight back, so movement
				// follows mutual links and stays off edge pixels.
				if (q.depth < 2 || q.neighbors[(d + 4) % 8] != p.index) {
					continue;
				}
				// Cardinal steps cost 1 and diagonals sqrt(2), scaled up near edges; a diagonal
				// onto depth 2 costs 1.414 * 1.6 = 2.26. Material 2 adds 0.1 and each block of
				// height change adds 0.2.
				var w = (d % 2 == 0 ? 1.0 : Math.sqrt(2.0)) * (1.0 + 1.2 / q.depth)
						+ (q.material == 2 ? 0.1 : 0.0)
						+ 0.2 * Math.abs(q.y - p.y);
				var next = visit.cost + w;
				if (next < costs[q.index]) {
					costs[q.index] = next;
					previous[q.index] = p.index;
					frontier.add(new Visit(q.index, next));
				}
			}
		}
		var path = new ArrayList<Pixel>();
		// Follows predecessors back from the best end; if no end was reached, reached is -1 and
		// the path stays empty.
		for (var j = reached; j != -1; j = previous[j]) {
			path.add(pixels.get(j));
		}
		Collections.reverse(path);
		return path;
	}

	private List<RoadDocument.Route> batch(List<Pixel> pixels) {
		var alive = new boolean[pixels.size()];
		for (var p : pixels) {
			// Edge pixels start dead, so thinning works only on the interior.
			alive[p.index] = p.depth >= 2;
		}
		// Two-phase thinning of the interior surface down to a one-pixel skeleton.
		var remove = new ArrayList<Integer>();
		// Stops early once a whole pass removes nothing; at most 18 passes run.
		for (var iteration = 0; iteration < 18; iteration++) {
			var removed = false;
			for (var phase = 0; phase < 2; phase++) {
				for (var p : pixels) {
					if (!alive[p.index]) {
						continue;
					}
					var mask = 0;
					for (var d = 0; d < 8; d++) {
						if (p.neighbors[d] >= 0 && alive[p.neighbors[d]]) {
							mask |= 1 << d;
						}
					}
					var count = Integer.bitCount(mask);
					// mask << 1 | mask >>> 7 rotates the ring by one direction, so this counts
					// alive directions whose predecessor is dead, which is the number of separate
					// alive runs. With only N and S alive (0x11) there are two runs, so the pixel
					// stays and the line is not split.
					var incoming = Integer.bitCount(mask & ~(mask << 1 | mask >>> 7));
					// Pixels with fewer than two alive neighbours are line ends, and pixels with
					// seven or eight are fully surrounded; both stay.
					if (count < 2 || count > 6 || incoming != 1) {
						continue;
					}
					// Phase 0 keeps a pixel only if N,E,S (0x15) or E,S,W (0x54) are all alive;
					// phase 1 uses N,S,W (0x51) and N,E,W (0x45). Alternating the two sides keeps
					// the thinning symmetric.
					var a = phase == 0 ? 0x15 : 0x51;
					var b = phase == 0 ? 0x54 : 0x45;
					if ((mask & a) != a && (mask & b) != b) {
						remove.add(p.index);
					}
				}
				if (!remove.isEmpty()) {
					removed = true;
				}
				// Applied only after the whole phase is scanned, so every decision in the phase
				// sees the same state.
				for (var p : remove) {
					alive[p] = false;
				}
				remove.clear();
			}
			if (!removed) {
				break;
			}
		}

		var adjacency = new int[pixels.size()][];
		var live = pixels.stream().filter(pixel -> alive[pixel.index]).toList();
		for (var p : live) {
			var adjacent = new int[8];
			var count = 0;
			for (var d = 0; d < 8; d++) {
				var q = p.neighbors[d];
				// Links must be mutual, and a diagonal link is dropped when either flanking
				// cardinal neighbour is alive, so a corner is not joined both directly and through
				// that cardinal pixel.
				if (q >= 0 && alive[q] && pixels.get(q).neighbors[(d + 4) % 8] == p.index
						&& ((d & 1) == 0 || (!living(alive, p.neighbors[d - 1])
						&& !living(alive, p.neighbors[(d + 1) % 8])))) {
					adjacent[count++] = q;
				}
			}
			adjacency[p.index] = Arrays.copyOf(adjacent, count);
		}
		var routes = new ArrayList<RoadDocument.Route>();
		// Undirected edges already walked, keyed by edge, so each branch is emitted from one side
		// only.
		var seen = new HashSet<Long>();
		// The first walks start at ends and junctions (degree other than 2), so branches split
		// there; the second pass over all pixels picks up closed loops made only of degree-2
		// pixels.
		for (var p : live) {
			if (adjacency[p.index].length != 2) {
				collect(p, pixels, adjacency, seen, routes);
			}
		}
		for (var p : live) {
			collect(p, pixels, adjacency, seen, routes);
		}
		return bridgeShortGaps(routes);
	}

	private record Endpoint(int road, TrafficNetwork.Point tip, TrafficNetwork.Point interior, double width) {
	}

	private record Gap(Endpoint from, Endpoint to, double distance) {
	}

	private List<RoadDocument.Route> bridgeShortGaps(List<RoadDocument.Route> routes) {
		// How many route ends sit at each point; only points used by exactly one end count as
		// dangling tips.
		var degree = new HashMap<TrafficNetwork.Point, Integer>();
		var ends = new ArrayList<Endpoint>();
		for (var i = 0; i < routes.size(); i++) {
			var route = routes.get(i);
			var points = route.points();
			var last = points.size() - 1;
			var a = points.get(0);
			var b = points.get(last);
			degree.merge(a, 1, Integer::sum);
			degree.merge(b, 1, Integer::sum);
			// Interior is the next point in, giving the direction the route runs into its tip;
			// toRoute always yields at least two points.
			ends.add(new Endpoint(i, a, points.get(1), route.width()));
			ends.add(new Endpoint(i, b, points.get(last - 1), route.width()));
		}
		var grid = new HashMap<Long, List<Endpoint>>();
		var candidates = new ArrayList<Gap>();
		for (var end : ends) {
			if (degree.get(end.tip) != 1) {
				continue;
			}
			// The 14-unit cells match the largest allowed gap, so any tip in range lies in the
			// surrounding 3 by 3 cells.
			var gx = (int) Math.floor(end.tip.x() / 14.0);
			var gz = (int) Math.floor(end.tip.z() / 14.0);
			for (var dx = -1; dx <= 1; dx++) {
				for (var dz = -1; dz <= 1; dz++) {
					// Only ends inserted earlier are checked, so each pair is tested once, from
					// its later end.
					for (var other : grid.getOrDefault(cellKey(gx + dx, gz + dz), List.of())) {
						var gap = end.tip.distance(other.tip);
						// A bridge must join two different routes, span 1 to 14 units, change
						// height by at most 1 + 0.35 per unit (5.9 over 14), have both tips facing
						// each other and run over paved surface.
						if (end.road == other.road || gap < 1 || gap > 14
								|| Math.abs(end.tip.y() - other.tip.y()) > 1 + gap * 0.35
								|| angle(end, other.tip, gap) < 0.65 || angle(other, end.tip, gap) < 0.65
								|| !supported(end.tip, other.tip, gap)) {
							continue;
						}
						candidates.add(new Gap(end, other, gap));
					}
				}
			}
			grid.computeIfAbsent(cellKey(gx, gz), key -> new ArrayList<>()).add(end);
		}
		// Greedy by distance: the shortest gaps are claimed first and each tip joins at most one
		// bridge.
		candidates.sort(Comparator.comparingDouble(Gap::distance));
		var connected = new ArrayList<>(routes);
		var linked = new HashSet<TrafficNetwork.Point>();
		for (var gap : candidates) {
			if (linked.contains(gap.from.tip) || linked.contains(gap.to.tip)) {
				continue;
			}
			linked.add(gap.from.tip);
			linked.add(gap.to.tip);
			connected.add(RoadDocument.Route.recognized(List.of(gap.from.tip, gap.to.tip),
					Math.min(gap.from.width, gap.to.width)));
		}
		return connected;
	}

	private static long cellKey(int x, int z) {
		// z is masked to 32 bits so a negative z cannot sign-extend over the x half.
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}

	/**
	 * Cosine between the route's direction at the tip (from interior to tip) and the direction
	 * from the tip to the other point; 1 means straight ahead.
	 */
	private static double angle(Endpoint from, TrafficNetwork.Point to, double gap) {
		var dx = from.tip.x() - from.interior.x();
		var dz = from.tip.z() - from.interior.z();
		return (dx * (to.x() - from.tip.x()) + dz * (to.z() - from.tip.z()))
				/ (gap * Math.hypot(dx, dz));
	}

	private boolean supported(TrafficNetwork.Point a, TrafficNetwork.Point b, double gap) {
		var confirmed = 0;
		var absent = 0;
		// Samples run from a to b inclusive, at most one unit apart; gap is at least 1 here, so
		// steps is at least 2 and steps - 1 is never zero.
		var steps = (int) Math.ceil(gap) + 1;
		var dx = b.x() - a.x();
		var dz = b.z() - a.z();
		for (var i = 0; i < steps; i++) {
			var f = (double) i / (steps - 1);
			var y = a.y() + (b.y() - a.y()) * f;
			var paved = false;
			for (var side = -1; side <= 1 && !paved; side++) {
				// (-dz, dx) / gap is a unit vector across the line, so sides -1, 0 and 1 check the
				// line and one block to either side.
				var x = (int) Math.floor(a.x() + dx * f - dz * side / gap);
				var z = (int) Math.floor(a.z() + dz * f + dx * side / gap);
				if (!bounds.contains(x, z)) {
					continue;
				}
				var column = columns.get((z - bounds.top) * bounds.width() + x - bounds.left);
				if (column == null) {
					continue;
				}
				for (var sample : column) {
					if (sample.material >= 2 && Math.abs(sample.y - y) <= 1) {
						paved = true;
						break;
					}
				}
			}
			if (paved) {
				confirmed++;
				absent = 0;
			} else if (++absent >= 4) {
				return false;
			}
		}
		return confirmed * 4 >= steps * 3;
	}

	private static boolean living(boolean[] alive, int p) {
		return p >= 0 && alive[p];
	}

	private void collect(Pixel p, List<Pixel> pixels, int[][] adjacency, Set<Long> seen,
			List<RoadDocument.Route> routes) {
		for (var n : adjacency[p.index]) {
			var previous = p.index;
			var next = n;
			var path = new ArrayList<Pixel>();
			path.add(p);
			// The walk stops on an edge already taken, at a pixel that is not a plain chain link,
			// or on coming back round a loop to p.
			while (seen.add(edge(previous, next))) {
				path.add(pixels.get(next));
				if (adjacency[next].length != 2 || next == p.index) {
					break;
				}
				var forward = adjacency[next][0] == previous ? adjacency[next][1] : adjacency[next][0];
				previous = next;
				next = forward;
			}
			// Chains under 9 pixels, and chains where fewer than a quarter of pixels have material
			// 3 or more, are dropped.
			if (path.size() < 9) {
				continue;
			}
			var proven = path.stream().filter(q -> q.material >= 3).count();
			if (proven * 4 < path.size()) {
				continue;
			}
			var route = toRoute(path);
			// A route must also be at least as long, in pixels, as it is wide.
			if (route != null && path.size() >= Math.max(9, route.width())) {
				routes.add(route);
			}
		}
	}

	private static long edge(int a, int b) {
		// Ordering the pair gives the same key for both walking directions.
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}

	private static RoadDocument.Route toRoute(List<Pixel> path) {
		if (path.size() < 3) {
			return null;
		}
		var depth = path.stream().mapToInt(p -> p.depth).sorted().toArray();
		// Width is twice the median edge distance minus one; depths 3, 4, 3, 3 sort to 3, 3, 3, 4,
		// index 2 gives 3 and the width is 5. For an even count the upper middle is taken.
		var width = depth[depth.length / 2] * 2 - 1;
		// A median depth of 1 or of the cap 24 is rejected, so only depths 2 to 23 give routes.
		if (width < 3 || width > 45) {
			return null;
		}
		var points = new ArrayList<TrafficNetwork.Point>();
		points.add(path.get(0).point());
		var anchor = 0;
		for (var i = 1; i < path.size() - 1; i++) {
			var a = path.get(anchor).point();
			var b = path.get(i).point();
			var c = path.get(i + 1).point();
			// A point is dropped only when it is level with the last kept point and the next one,
			// lies within 0.75 of the line between them, and that stretch is at most 18 long; the
			// first and last points are always kept.
			if (a.y() != b.y() || b.y() != c.y() || segmentDistance(b, a, c) > 0.75 || a.distance(c) > 18) {
				points.add(b);
				anchor = i;
			}
		}
		points.add(path.get(path.size() - 1).point());
		return RoadDocument.Route.recognized(points, width);
	}

	static double segmentDistance(TrafficNetwork.Point p, TrafficNetwork.Point a, TrafficNetwork.Point b) {
		var t = projection(p.x(), p.z(), a, b);
		// Horizontal distance only; y is ignored.
		return Math.hypot(p.x() - a.x() - (b.x() - a.x()) * t, p.z() - a.z() - (b.z() - a.z()) * t);
	}

	static double projection(double x, double z, TrafficNetwork.Point a, TrafficNetwork.Point b) {
		var dx = b.x() - a.x();
		var dz = b.z() - a.z();
		var length = dx * dx + dz * dz;
		if (length == 0) {
			return 0;
		}
		// Clamped to [0, 1] so the nearest point stays on the segment; a zero-length segment
		// projects to its start.
		return Math.max(0, Math.min(1, ((x - a.x()) * dx + (z - a.z()) * dz) / length));
	}
}
