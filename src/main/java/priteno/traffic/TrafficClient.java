/*
 * Keeps the client-side traffic state for the currently loaded world. Each tick it works out the
 * world folder, switches to and polls that world's export file, and swaps in a TrafficNetwork once
 * a background load finishes. Static hooks called during rendering go to the single `active`
 * instance in a fixed order. `beginWorldFrame` opens a frame and advances the clocks, the capture
 * methods may supply a depth source, and `drawAfterWorldComposite` draws lamps, vehicles and birds
 * and then closes the frame. Node adjustment moves the player on the server thread, passes the
 * result back to the client thread, and `nodeAdjustmentKey` either finishes or cancels it.
 */
package priteno.traffic;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_5218;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrafficClient {
	static final Logger LOG = LoggerFactory.getLogger("Distant Traffic");

	/**
	 * Fingerprint of the export file. `load` compares it with the last known one and skips
	 * rereading when modification time, size and file key all match, using record equality, so two
	 * null keys also match.
	 */
	private record Revision(long modified, long size, Object key) {}

	/**
	 * Result of one background load. A null network with a null error means the file was
	 * unchanged. A non-null error means the load failed. A missing file gives a null revision and
	 * the EMPTY network.
	 */
	private record LoadResult(Path path, Revision revision, TrafficNetwork network, String error) {}
	private final NavigationMap navigation = new NavigationMap();
	private final TrafficManual manual = new TrafficManual();

	void drawMapHud(final class_332 graphics) {
		this.navigation.hud(class_310.method_1551(), graphics, this.settings.minimap);
	}

	private record DhDepth(DhApiRenderParam frame, int texture) {}
	/**
	 * Describes one pending node move. The client-thread callback compares instances by identity,
	 * so a newer adjustment or a cleared one makes an older server reply stale.
	 */
	private record NodeAdjustment(RoadEditorScreen screen, String world, Consumer<TrafficNetwork.Point> apply) {}
	private NodeAdjustment nodeAdjustment;
	/**
	 * Stays false while the server-side move is in flight. Enter and Escape pressed during that
	 * time are consumed without doing anything.
	 */
	private boolean adjustmentReady;

	/**
	 * Goes ahead only when a server and a player exist and `world` matches the loaded world
	 * folder; otherwise it returns silently. It closes the current screen first, runs the move on
	 * the server thread, and posts the outcome back to the client thread.
	 */
	void beginNodeAdjustment(
		final RoadEditorScreen screen,
		final String world,
		final TrafficNetwork.Point node,
		final Consumer<TrafficNetwork.Point> apply
	) {
		final class_310 minecraft = class_310.method_1551();
		final class_1132 server = minecraft.method_1576();
		if (server == null || minecraft.field_1724 == null || !world.equals(TrafficClient.worldFolder(minecraft))) {
			return;
		}
		// The UUID is read on the client thread so the server task can look up its own player
		// object by it.
		final UUID player = minecraft.field_1724.method_5667();
		final var adjustment = new NodeAdjustment(screen, world, apply);
		this.nodeAdjustment = adjustment;
		this.adjustmentReady = false;
		minecraft.method_1507(null);
		server.execute(() -> {
			final class_3222 serverPlayer = server.method_3760().method_14602(player);
			// The move is tried only when the server player is in the same level (method_30002)
			// that `moveNearNode` searches.
			final boolean moved = serverPlayer != null
				&& serverPlayer.method_37908() == server.method_30002()
				&& TrafficClient.moveNearNode(server.method_30002(), serverPlayer, node);
			minecraft.execute(() -> {
				// Drops the reply if another adjustment has started, or if this one was cleared by
				// a world change in `tick` or by a key press, before the server answered.
				if (this.nodeAdjustment == adjustment) {
					if (moved) {
						this.adjustmentReady = true;
						minecraft.field_1705.method_1758(RoadEditorScreen.tr("traffic.node.aim"), false);
					} else {
						this.nodeAdjustment = null;
						// On failure the editor screen is reopened with a message, so the player
						// is not left without a screen.
						screen.adjustmentMessage("traffic.node.no_safe_spot");
						minecraft.method_1507(screen);
					}
				}
			});
		});
	}

	// Looks for a safe standing spot around the node and teleports the player there, facing the node.
	private static boolean moveNearNode(
		final class_3218 level,
		final class_3222 player,
		final TrafficNetwork.Point node
	) {
		// If method_11952 rejects the node's block position, the search stops without moving the
		// player.
		final class_2338 center = class_2338.method_49637(node.x(), node.y(), node.z());
		if (!level.method_8621().method_11952(center)) {
			return false;
		}
		// Distances are tried in the order 2, 3, 4 and then 1, so a spot right next to the node is
		// the last resort. Every direction in field_11062 is tried at one distance before moving
		// to the next.
		for (final int distance : new int[]{2, 3, 4, 1}) {
			for (final class_2350 direction : class_2350.class_2353.field_11062) {
				final class_2338 around = center.method_10079(direction, distance);
				if (!level.method_8621().method_11952(around)) {
					continue;
				}
				// Chunk coordinates are block coordinates shifted right by 4; for example x = 37
				// gives chunk 2. The chunk is fetched before any of its block states are read.
				level.method_8497(around.method_10263() >> 4, around.method_10260() >> 4);
				// Heights are tried nearest first: the same level, one up, one down, then two up
				// and two down.
				for (final int y : new int[]{0, 1, -1, 2, -2}) {
					final class_2338 feet = around.method_10086(y);
					final class_2680 floor = level.method_8320(feet);
					// Skips any block with a non-empty fluid state and either of the two excluded
					// block types.
					if (!floor.method_26227().method_15769()
						|| floor.method_27852(class_2246.field_10092)
						|| floor.method_27852(class_2246.field_10029)) {
						continue;
					}
					final class_265 shape = floor.method_26220(level, feet);
					// Reads the standing height from the collision shape at the block's horizontal
					// centre. A non-finite value means that column has nothing to stand on.
					final double surface = shape.method_1102(class_2350.class_2351.field_11052, 0.5, 0.5);
					if (!Double.isFinite(surface)) {
						continue;
					}
					final double x = feet.method_10263() + 0.5;
					final double z = feet.method_10260() + 0.5;
					final double feetY = feet.method_10264() + surface;
					// Box 0.62 wide and 1.85 tall starting at feet height. The spot is rejected if
					// method_8587 reports a collision for the player or method_22345 returns true.
					final class_238 box = new class_238(x - 0.31, feetY, z - 0.31, x + 0.31, feetY + 1.85, z + 0.31);
					if (!level.method_8587(player, box) || level.method_22345(box)) {
						continue;
					}
					// Yaw from atan2(x - node.x, node.z - z). For a spot 2 blocks along +x from
					// the node with equal z this is atan2(2, 0) = 90 degrees.
					final float yaw = (float)Math.toDegrees(Math.atan2(x - node.x(), node.z() - z));
					// Compares an eye height of 1.62 above the feet with a target one block below
					// node.y. With feetY equal to node.y and a horizontal distance of 2, this
					// gives atan2(0.62, 2), about 17.2 degrees.
					final float pitch = (float)Math.toDegrees(Math.atan2(
						feetY + 1.62 - node.y() - 1.0,
						Math.hypot(node.x() - x, node.z() - z)
					));
					player.method_5848();
					player.field_13987.method_14363(x, feetY, z, yaw, pitch);
					// After the position and rotation are sent, motion is zeroed and field_6017 is
					// set to 0, so the player starts at rest.
					player.method_18800(0.0, 0.0, 0.0);
					player.field_6017 = 0.0F;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the key is consumed. It acts only on Enter or Escape, only while an
	 * adjustment exists, no screen is open and the world still matches. Escape, or an accepted
	 * Enter, clears the adjustment and reopens the editor. An Enter without a usable target, or a
	 * rejected point, keeps the adjustment waiting.
	 */
	public static boolean nodeAdjustmentKey(final int key) {
		if (active == null || active.nodeAdjustment == null
			|| key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_ESCAPE) {
			return false;
		}
		final class_310 minecraft = class_310.method_1551();
		final NodeAdjustment adjustment = active.nodeAdjustment;
		if (minecraft.field_1755 != null || !adjustment.world.equals(TrafficClient.worldFolder(minecraft))) {
			return false;
		}
		if (!active.adjustmentReady) {
			return true;
		}
		if (key == GLFW.GLFW_KEY_ENTER) {
			// Enter needs the crosshair target to be a block hit of type field_1332. Anything else
			// shows a hint.
			if (!(minecraft.field_1765 instanceof final class_3965 hit)
				|| hit.method_17783() != class_239.class_240.field_1332) {
				minecraft.field_1705.method_1758(RoadEditorScreen.tr("traffic.node.target"), false);
				return true;
			}
			final class_2338 position = hit.method_17777();
			final class_265 shape = minecraft.field_1687.method_8320(position)
				.method_26220(minecraft.field_1687, position);
			// A non-finite or non-positive top of the block's shape is treated as no usable
			// target.
			final double surface = shape.method_1105(class_2350.class_2351.field_11052);
			if (!Double.isFinite(surface) || surface <= 0.0) {
				minecraft.field_1705.method_1758(RoadEditorScreen.tr("traffic.node.target"), false);
				return true;
			}
			try {
				// Puts the node at the block's horizontal centre at y + top - 1.0. A full block at
				// y = 64 with top 1.0 gives 64.0; a shape whose top is 0.5 gives 63.5.
				adjustment.apply.accept(new TrafficNetwork.Point(
					position.method_10263() + 0.5,
					position.method_10264() + surface - 1.0,
					position.method_10260() + 0.5
				));
			} catch (final IllegalArgumentException error) {
				minecraft.field_1705.method_1758(RoadEditorScreen.tr("traffic.error.geometry"), false);
				return true;
			}
		}
		active.nodeAdjustment = null;
		minecraft.method_1507(adjustment.screen);
		return true;
	}

	private final NearTraffic nearTraffic = new NearTraffic();
	private final RoadPedestrians roadPedestrians = new RoadPedestrians();
	public static final String TEMPORARY_DRIVER = "priteno_traffic_temporary_driver";

	/**
	 * False unless there is an active instance that can draw; after that NearTraffic decides.
	 */
	public static boolean takeVehicle() {
		return active != null && active.canDraw() && active.nearTraffic.takeVehicle(class_310.method_1551());
	}

	/**
	 * Returns the movement unchanged when there is no active instance or method_7325 is true.
	 * class_746 entities are clipped by NearTraffic using their bounding box, entities in a
	 * class_3218 level go through `keepOnRoof`, and all others pass through unchanged.
	 */
	public static class_243 clipPlayer(final class_1297 entity, final class_243 movement) {
		if (active == null || entity.method_7325()) {
			return movement;
		}
		if (entity instanceof class_746) {
			return active.nearTraffic.clip(entity.method_5829(), movement);
		}
		if (entity.method_37908() instanceof class_3218) {
			return active.nearTraffic.keepOnRoof(entity, movement);
		}
		return movement;
	}
	private final AmbientAudio ambientAudio = new AmbientAudio();
	private final LampRenderer renderer = new LampRenderer();
	final BirdRenderer birdRenderer = new BirdRenderer();
	private final WorldVehicleRenderer worldVehicles = new WorldVehicleRenderer();
	final HelianVehicles helianVehicles = new HelianVehicles();
	private final TrafficClock renderClock = new TrafficClock();
	private final TrafficClock birdClock = new TrafficClock();
	/**
	 * Sampled once in `beginFrame` and shared by every draw call in the same frame.
	 */
	private double frameSeconds;
	private double birdSeconds;
	/**
	 * Level the bird clock was started for. When the level changes, that clock is reset.
	 */
	private class_638 birdLevel;
	boolean previewLights;
	/**
	 * Set by `initialize`; every static hook checks it for null first.
	 */
	static TrafficClient active;
	final TrafficFiles.Settings settings = new TrafficFiles.Settings();
	private String loadError;
	private TrafficNetwork network = TrafficNetwork.EMPTY;

	private LodBackend backend = LodBackend.VANILLA;
	/**
	 * Depth source for the current frame. It is cleared when a frame opens and when it closes, and
	 * set only while `worldFrameOpen` is true.
	 */
	private LodDepth drawDepth;
	private boolean worldFrameOpen;
	private final Matrix4f worldMatrix = new Matrix4f();

	void initialize() {
		// Assigned before anything else so the static hooks can reach this instance while loading
		// continues.
		active = this;
		this.settings.load();
		CustomVehicles.load();
		this.backend = LoaderAccess.backend();
		if (this.backend == LodBackend.CONFLICT) {
			LOG.warn("Distant Horizons and Voxy are both installed. Distant Traffic is using vanilla depth; choose one LOD renderer for depth integration.");
		} else {
			LOG.info("Distant Traffic LOD backend: {}", this.backend);
		}
		// Only the DH backend needs binding. A CONFLICT falls back to vanilla depth through
		// `trafficRange`'s default case.
		if (this.backend == LodBackend.DH) {
			DhBackend.bind(this);
		}
	}

	void tick(final class_310 minecraft, final class_304 manage, final class_304 map) {
		final String world = TrafficClient.worldFolder(minecraft);
		// Leaving the world an adjustment belongs to abandons it, so its later server reply is
		// ignored.
		if (this.nodeAdjustment != null && !this.nodeAdjustment.world.equals(world)) {
			this.nodeAdjustment = null;
		}
		this.ambientAudio.tick(minecraft, world);
		this.manual.tick(minecraft, world);
		if (world != null) {
			this.nearTraffic.tickImpacts(minecraft, this.canDraw());
		}
		// `switchPath` runs before `refresh` so a new path starts with an empty network and no
		// stale pending load. The path depends on the `editor` setting.
		this.switchPath(world == null ? null : TrafficFiles.sourcePath(world, this.settings.editor));
		if (this.currentPath != null) {
			this.refresh(this.currentPath, world);
		}
		this.navigation.tick(minecraft, world, this.network);
		// Every queued press is drained even when no screen opens, so presses do not pile up.
		while (map.method_1436()) {
			if (world != null && minecraft.field_1755 == null && this.nodeAdjustment == null) {
				minecraft.method_1507(new NavigationScreen(this.navigation, map));
			}
		}
		while (manage.method_1436()) {
			if (this.nodeAdjustment == null
				&& !(minecraft.field_1755 instanceof TrafficScreen)
				&& !(minecraft.field_1755 instanceof RoadEditorScreen)
				&& !(minecraft.field_1755 instanceof CustomVehicleScreen)) {
				minecraft.method_1507(new TrafficScreen(minecraft.field_1755));
			}
		}
	}

	void beginFrame(final Matrix4f projection, final Matrix4f modelView) {
		this.drawDepth = null;
		this.worldFrameOpen = true;
		this.worldVehicles.beginFrame();
		this.helianVehicles.beginFrame();
		final class_310 minecraft = class_310.method_1551();
		if (this.birdLevel != minecraft.field_1687) {
			this.birdLevel = minecraft.field_1687;
			this.birdClock.reset();
		}
		if (minecraft.field_1687 != null) {
			final long now = System.nanoTime();
			this.frameSeconds = this.renderClock.sample(now, minecraft.field_1687.method_8510(), minecraft.method_1493());
			// Spawn range is the smaller of startChunks * 16 and method_38521() * 16 - 8. For
			// example, 8 and 12 give min(128, 184) = 128. The share drops to 0 when drawing is
			// disabled.
			this.nearTraffic.update(
				minecraft,
				this.network,
				this.frameSeconds,
				this.canDraw() ? this.settings.percent / 100.0 : 0.0,
				Math.min(this.settings.startChunks * 16.0, minecraft.field_1690.method_38521() * 16.0 - 8.0)
			);
			this.birdSeconds = this.birdClock.sample(now, minecraft.field_1687.method_8510(), minecraft.method_1493());
		}
		// Combined projection × model-view matrix, reused by the lamp and bird renderers for this
		// frame.
		this.worldMatrix.set(projection).mul(modelView);
	}

	void drawWorldVehicles(final VehicleRenderContext context, final class_4184 camera) {
		if (!this.canDraw()) {
			return;
		}
		final class_310 minecraft = class_310.method_1551();
		final class_243 p = camera.method_19326();
		this.roadPedestrians.draw(context, this.network, p, this.frameSeconds, this.settings.pedestrianClearance * 0.5);
		this.worldVehicles.draw(
			context,
			this.network,
			new TrafficNetwork.Point(p.field_1352, p.field_1351, p.field_1350),
			this.frameSeconds,
			this.settings.percent / 100.0,
			this.settings.startChunks * 16.0,
			minecraft.field_1690.method_38521() * 16.0
		);
	}

	void reloadAssets() {
		this.renderer.invalidateAssets();
		this.worldVehicles.reload();
		this.roadPedestrians.reload();
		RoadDriverRenderer.reload();
		this.helianVehicles.reload();
	}

	public static void beginWorldFrame(final Matrix4f projection, final Matrix4f modelView) {
		// Skipped during a shadow pass so shadow rendering does not reset frame state or advance
		// the clocks.
		if (active != null && !IrisDepth.shadowPass()) {
			active.beginFrame(projection, modelView);
		}
	}

	public static void drawAfterWorldComposite() {
		if (active == null || !active.worldFrameOpen || IrisDepth.shadowPass()) {
			return;
		}
		// The finally block closes the frame and drops its depth even if drawing throws, so a
		// second call in the same frame does nothing.
		try {
			active.draw();
		} finally {
			active.worldFrameOpen = false;
			active.drawDepth = null;
		}
	}

	private void draw() {
		final class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1687 == null) {
			return;
		}
		// Birds are drawn even when traffic cannot be.
		if (!this.canDraw()) {
			this.drawBirds(minecraft);
			return;
		}
		final float night = TrafficClient.nightFactor(minecraft.field_1687.method_8532());
		final class_243 p = minecraft.field_1773.method_19418().method_19326();
		final double vanillaRange = minecraft.field_1690.method_38521() * 16.0;
		final class_638 level = minecraft.field_1687;
		final class_2338.class_2339 lightPos = new class_2338.class_2339();
		this.renderer.draw(
			this.network,
			this.drawDepth,
			minecraft.method_1522(),
			this.worldMatrix,
			this.frameSeconds,
			new TrafficNetwork.Point(p.field_1352, p.field_1351, p.field_1350),
			night,
			this.previewLights ? 1.0F : night,
			this.settings.percent / 100.0,
			this.settings.startChunks * 16.0,
			this.trafficRange(vanillaRange),
			(x, y, z) -> {
				// Samples light 0.6 above the point, dims sky light by up to 89% at night, and
				// maps the brighter value into 0.25..1.0. With sky 15, block 0 and night 1, sky
				// becomes 1.65 and the result is 0.25 + 0.75 * 0.11 = 0.3325.
				lightPos.method_10102(x, y + 0.6, z);
				final float sky = level.method_8314(class_1944.field_9284, lightPos) * (1.0F - night * 0.89F);
				final float block = level.method_8314(class_1944.field_9282, lightPos);
				return 0.25F + 0.75F * Math.max(sky, block) / 15.0F;
			},
			this.worldVehicles
		);
		this.drawBirds(minecraft);
	}

	private void drawBirds(final class_310 minecraft) {
		// Birds are drawn only in the level whose key equals field_25179.
		if (!class_1937.field_25179.equals(minecraft.field_1687.method_27983())) {
			return;
		}
		final class_243 p = minecraft.field_1773.method_19418().method_19326();
		final class_746 player = minecraft.field_1724;
		this.birdRenderer.draw(
			this.drawDepth,
			minecraft.method_1522(),
			this.worldMatrix,
			this.birdSeconds,
			new TrafficNetwork.Point(p.field_1352, p.field_1351, p.field_1350),
			player == null
				? new TrafficNetwork.Point(p.field_1352, p.field_1351, p.field_1350)
				: new TrafficNetwork.Point(player.method_23317(), player.method_23318(), player.method_23321()),
			TrafficClient.nightFactor(minecraft.field_1687.method_8532()),
			minecraft.field_1687.method_8430(1.0F),
			this.settings,
			BirdRenderer.worldSeed(minecraft)
		);
	}

	/**
	 * Lets the active LOD backend widen the draw range. Voxy also receives the captured depth.
	 */
	private double trafficRange(final double vanillaRange) {
		return switch (this.backend) {
			case DH -> DhBackend.range(vanillaRange);
			case VOXY -> VoxyBackend.range(vanillaRange, this.drawDepth);
			default -> vanillaRange;
		};
	}

	public static void captureVoxyDepth(final Object renderer, final Object matrices) {
		final TrafficClient traffic = active;
		// Ignored outside an open frame, under another backend, or in a shadow pass. A null
		// capture leaves any existing depth in place.
		if (traffic == null || !traffic.worldFrameOpen || traffic.backend != LodBackend.VOXY || IrisDepth.shadowPass()) {
			return;
		}
		final class_243 camera = class_310.method_1551().field_1773.method_19418().method_19326();
		final LodDepth captured = VoxyBackend.capture(renderer, matrices, camera);
		if (captured != null) {
			traffic.captureDepth(captured);
		}
	}

	void captureDepth(final LodDepth depth) {
		// Depth that arrives outside an open frame is dropped, so it cannot leak into the next
		// frame.
		if (this.worldFrameOpen) {
			this.drawDepth = depth;
		}
	}

	void drawDhVehicles() {
		final class_310 minecraft = class_310.method_1551();
		// Needs an open frame, so it only draws between `beginWorldFrame` and
		// `drawAfterWorldComposite`.
		if (!this.worldFrameOpen || !this.canDraw() || minecraft.field_1687 == null) {
			return;
		}
		final class_243 p = minecraft.field_1773.method_19418().method_19326();
		this.helianVehicles.draw(
			this.network,
			new TrafficNetwork.Point(p.field_1352, p.field_1351, p.field_1350),
			this.frameSeconds,
			this.settings.percent / 100.0,
			this.settings.startChunks * 16.0,
			this.trafficRange(minecraft.field_1690.method_38521() * 16.0),
			TrafficClient.nightFactor(minecraft.field_1687.method_8532())
		);
	}

	private boolean canDraw() {
		// Drawing needs a source path, the enabled setting, a percent above zero and at least one
		// loaded stream.
		return this.currentPath != null && this.settings.enabled && this.settings.percent > 0 && !this.network.streams.isEmpty();
	}

	private Path currentPath;
	private Revision revision;
	private long nextCheck;
	private CompletableFuture<LoadResult> pending;

	/**
	 * Ramps from 0 to 1 between ticks 12300 and 13400, stays at 1 until 22850, and falls back to 0
	 * at 23700. For example, 12850 and 23275 both give 0.5. floorMod folds negative or multi-day
	 * times into one day.
	 */
	static float nightFactor(final long dayTime) {
		final double time = Math.floorMod(dayTime, 24_000L);
		return (float)Math.max(0.0, Math.min(1.0, Math.min((time - 12_300.0) / 1_100.0, (23_700.0 - time) / 850.0)));
	}

	static String worldFolder(final class_310 minecraft) {
		// Null unless a level and a server exist and the level key equals field_25179. Elsewhere
		// this turns off loading, adjustment and the map.
		if (minecraft.field_1687 == null || minecraft.method_1576() == null || !class_1937.field_25179.equals(minecraft.field_1687.method_27983())) {
			return null;
		}
		final Path root = minecraft.method_1576()
			.method_27050(class_5218.field_24188)
			.normalize();
		// normalize drops a trailing "." element, so a root ending in "MyWorld/." still returns
		// "MyWorld".
		return root.getFileName().toString();
	}

	NavigationMap navigation() {
		return this.navigation;
	}

	Path currentFile() {
		return this.currentPath;
	}

	int loadedRoads() {
		return this.network.roadCount;
	}

	boolean loading() {
		return this.pending != null;
	}

	String lastError() {
		return this.loadError;
	}

	/**
	 * Saves the setting before switching. If saving fails, the old flag is restored and the error
	 * rethrown, so memory and file stay consistent.
	 */
	void changeSource(final boolean editor) throws IOException {
		final boolean previous = this.settings.editor;
		this.settings.editor = editor;
		try {
			this.settings.save();
		} catch (final IOException error) {
			this.settings.editor = previous;
			throw error;
		}
		final String world = TrafficClient.worldFolder(class_310.method_1551());
		this.switchPath(world == null ? null : TrafficFiles.sourcePath(world, editor));
		this.reload();
	}

	void reload() {
		// Clearing the revision forces the next load to reread the file even if it is unchanged.
		this.revision = null;
		this.nextCheck = 0;
		if (this.pending != null) {
			this.pending.cancel(false);
			this.pending = null;
		}
		if (this.currentPath != null) {
			this.refresh(this.currentPath, TrafficClient.worldFolder(class_310.method_1551()));
		}
	}

	private void switchPath(final Path file) {
		// The same path, including null to null, keeps the loaded network. Any other path drops
		// the pending load, the network, the clock and the error.
		if (Objects.equals(this.currentPath, file)) {
			return;
		}
		if (this.pending != null) {
			this.pending.cancel(false);
			this.pending = null;
		}
		this.currentPath = file;
		this.renderClock.reset();
		this.network = TrafficNetwork.EMPTY;
		this.revision = null;
		this.nextCheck = 0;
		this.loadError = null;
	}

	private void refresh(final Path path, final String folder) {
		// First collects a finished load without blocking, since `isDone` is checked before
		// `join`.
		if (this.pending != null && this.pending.isDone()) {
			final LoadResult loaded = this.pending.join();
			this.pending = null;
			// A result for a path that has since been switched away from is discarded.
			if (loaded.path.equals(this.currentPath)) {
				this.revision = loaded.revision;
				// An unchanged-file result carries neither network nor error, so the previous
				// error message stays in place.
				if (loaded.network != null || loaded.error != null) {
					this.loadError = loaded.error;
				}
				if (loaded.error != null) {
					TrafficClient.LOG.warn("Traffic export {}: {}", loaded.path, loaded.error);
				} else if (loaded.network != null) {
					// Reference comparison: the log line appears only when a new network object
					// arrived.
					final boolean changed = this.network != loaded.network;
					this.network = loaded.network;
					if (changed) {
						TrafficClient.LOG.info("Loaded {} traffic streams for {}", this.network.streams.size(), folder);
					}
				}
			}
		}
		// Check the export file for changes at most every two seconds.
		final long now = System.nanoTime();
		if (this.pending != null || now < this.nextCheck) {
			return;
		}
		this.nextCheck = now + 2_000_000_000L;
		final Revision known = this.revision;
		// Passing the known revision lets the background task skip parsing an unchanged file. Only
		// one load runs at a time.
		this.pending = CompletableFuture.supplyAsync(() -> TrafficClient.load(path, folder, known));
	}

	/**
	 * Reports every IOException or RuntimeException as an error string, using the message or, if
	 * that is null, toString, instead of throwing.
	 */
	private static LoadResult load(final Path path, final String folder, final Revision known) {
		Revision current = null;
		try {
			if (!Files.exists(path)) {
				return new LoadResult(path, null, TrafficNetwork.EMPTY, null);
			}
			final BasicFileAttributes info = Files.readAttributes(path, BasicFileAttributes.class);
			current = new Revision(info.lastModifiedTime().toMillis(), info.size(), info.fileKey());
			if (current.equals(known)) {
				return new LoadResult(path, current, null, null);
			}
			return new LoadResult(path, current, TrafficNetwork.read(path, folder), null);
		} catch (final IOException | RuntimeException e) {
			return new LoadResult(path, current, null, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}
}
