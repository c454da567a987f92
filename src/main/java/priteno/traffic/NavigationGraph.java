/*
 * Builds a road graph from split road legs and plans routes over it. The constructor gives each
 * distinct endpoint a node index and fills three structures: edges, directed links that respect
 * one-way roads, and undirected adjacency. plan() snaps start and finish to their nearest edges.
 * It then runs Dijkstra from the ends of the start edge and stops at whichever end of the finish
 * edge gives the lowest total. The result is a connected route, or a straight two-point route
 * marked not connected when no end is reachable. junctions() reports nodes with more than two
 * distinct neighbours.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

final class NavigationGraph {
    record Edge(int from, int to, TrafficNetwork.Point a, TrafficNetwork.Point b, double length, boolean oneWay, double width) {
    }

    record Snap(Edge edge, TrafficNetwork.Point point, double fraction, double distance) {
    }

    record Route(List<TrafficNetwork.Point> points, boolean connected) {
    }

    private record Arc(int to, double distance) {
    }

    private record Step(int node, double cost) {
    }

    final List<Edge> edges = new ArrayList<>();
    /**
     * nodes, links and undirected are indexed by node id and always grow together in add(), so
     * every id has a list in each.
     */
    private final List<TrafficNetwork.Point> nodes = new ArrayList<>();
    private final List<List<Arc>> links = new ArrayList<>();
    private final List<List<Arc>> undirected = new ArrayList<>();

    NavigationGraph(List<TrafficNetwork.Road> roads) {
        HashMap<TrafficNetwork.Node, Integer> ids = new HashMap<>();
        for (RoadTopology.Leg leg : RoadTopology.split(roads)) {
            var a = leg.a();
            var b = leg.b();
            var road = leg.road();
            // Endpoints are keyed by TrafficNetwork.Node.of, so legs meeting at one node share an
            // index. add() runs only for unseen keys.
            int from = ids.computeIfAbsent(TrafficNetwork.Node.of(a), key -> add(a));
            int to = ids.computeIfAbsent(TrafficNetwork.Node.of(b), key -> add(b));
            double length = a.distance(b);
            // A leg whose ends map to the same node is dropped, although its node stays
            // registered.
            if (from == to) continue;
            edges.add(new Edge(from, to, a, b, length, road.oneWay(), road.width()));
            links.get(from).add(new Arc(to, length));
            undirected.get(from).add(new Arc(to, length));
            undirected.get(to).add(new Arc(from, length));
            // A two-way road gets arcs in both directions in links, while undirected always gets
            // both.
            if (!road.oneWay()) links.get(to).add(new Arc(from, length));
        }
    }

    List<TrafficNetwork.Point> junctions() {
        HashMap<Integer, Set<Integer>> neighbors = new HashMap<>();
        for (Edge edge : edges) {
            neighbors.computeIfAbsent(edge.from, key -> new HashSet<>()).add(edge.to);
            neighbors.computeIfAbsent(edge.to, key -> new HashSet<>()).add(edge.from);
        }
        // Neighbours form a set, so parallel edges between the same pair count once. A node with
        // exactly two neighbours, such as a bend in one road, is not a junction.
        return neighbors.entrySet().stream().filter(entry -> entry.getValue().size() > 2)
                .map(entry -> nodes.get(entry.getKey())).toList();
    }

    private int add(TrafficNetwork.Point p) {
        int index = nodes.size();
        nodes.add(p);
        links.add(new ArrayList<>());
        undirected.add(new ArrayList<>());
        return index;
    }

    /**
     * p is projected onto each edge in the x-z plane, and the closest projection is kept. The
     * result is null when the graph has no edges.
     */
    private Snap nearest(TrafficNetwork.Point p, boolean useHeight) {
        Snap closest = null;
        for (Edge e : edges) {
            var dx = e.b.x() - e.a.x();
            var dz = e.b.z() - e.a.z();
            double fraction = Math.max(0, Math.min(1,
                    ((p.x() - e.a.x()) * dx + (p.z() - e.a.z()) * dz) / (e.length * e.length)));
            var q = new TrafficNetwork.Point(e.a.x() + fraction * dx, e.a.y() + fraction * (e.b.y() - e.a.y()),
                    e.a.z() + fraction * dz);
            // With useHeight, p.y - q.y - 1 is added as a second component, so a point exactly one
            // unit above the road adds nothing.
            double distance = useHeight ? Math.hypot(p.distance(q), p.y() - q.y() - 1) : p.distance(q);
            if (closest == null || distance < closest.distance) closest = new Snap(e, q, fraction, distance);
        }
        return closest;
    }

    Route plan(TrafficNetwork.Point start, TrafficNetwork.Point finish) {
        return plan(start, finish, true);
    }

    Route plan(TrafficNetwork.Point start, TrafficNetwork.Point finish, boolean directed) {
        var a = nearest(start, directed);
        var b = nearest(finish, false);
        if (a == null || b == null) return direct(start, finish);
        // If both points snap to one edge, the route is a direct hop unless the edge is one-way
        // and directed and the start lies past the finish.
        if (a.edge == b.edge && (!directed || !a.edge.oneWay || a.fraction <= b.fraction)) {
            return new Route(List.of(start, a.point, b.point, finish), true);
        }
        double[] costs = new double[nodes.size()];
        Arrays.fill(costs, Double.POSITIVE_INFINITY);
        int[] prev = new int[nodes.size()];
        Arrays.fill(prev, -1);
        var queue = new PriorityQueue<Step>(Comparator.comparingDouble(step -> step.cost));
        // The start edge's ends are seeded with their partial distances. Fraction 0.25 on an edge
        // of length 8 costs 6 to reach to and 2 to reach from.
        offer(queue, costs, prev, a.edge.to, (1 - a.fraction) * a.edge.length, -1);
        // On a one-way edge, from may be seeded only when the start sits at its very beginning.
        if (!directed || !a.edge.oneWay || a.fraction < .00000001) {
            offer(queue, costs, prev, a.edge.from, a.fraction * a.edge.length, -1);
        }
        double best = Double.POSITIVE_INFINITY;
        int tail = -1;
        while (!queue.isEmpty()) {
            var step = queue.remove();
            // Entries superseded by a cheaper offer are stale and skipped.
            if (step.cost != costs[step.node]) continue;
            // Costs leave the queue in increasing order, so once one reaches best, no later node
            // can improve the result.
            if (step.cost >= best) break;
            double remaining = Double.POSITIVE_INFINITY;
            if (step.node == b.edge.from) remaining = b.fraction * b.edge.length;
            // On a one-way edge the finish is reachable through to only when it sits at the very
            // end.
            if (step.node == b.edge.to && (!directed || !b.edge.oneWay || b.fraction > .99999999))
                remaining = (1 - b.fraction) * b.edge.length;
            if (step.cost + remaining < best) {
                tail = step.node;
                best = step.cost + remaining;
            }
            for (Arc arc : directed ? links.get(step.node) : undirected.get(step.node)) {
                offer(queue, costs, prev, arc.to, step.cost + arc.distance, step.node);
            }
        }
        // tail stays -1 when neither end of the finish edge was reached.
        if (tail < 0) return direct(start, finish);
        var points = new ArrayList<TrafficNetwork.Point>();
        points.add(finish);
        points.add(b.point);
        // The walk follows prev back from tail. The seeds have prev -1, which ends it, and the
        // list is reversed afterwards.
        for (int node = tail; node >= 0; node = prev[node]) points.add(nodes.get(node));
        points.add(a.point);
        points.add(start);
        Collections.reverse(points);
        return new Route(List.copyOf(points), true);
    }

    private static Route direct(TrafficNetwork.Point start, TrafficNetwork.Point finish) {
        return new Route(List.of(start, finish), false);
    }

    private static void offer(PriorityQueue<Step> queue, double[] costs, int[] prev, int to, double cost, int from) {
        // Only strictly cheaper costs are recorded, so among equal-cost paths the first one found
        // is kept.
        if (cost >= costs[to]) return;
        costs[to] = cost;
        prev[to] = from;
        queue.add(new Step(to, cost));
    }
}
