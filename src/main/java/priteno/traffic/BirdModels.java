/*
 * Builds small box-model birds in five looks, each as a near mesh (body, head, beak, tail, two
 * wings) and a far mesh (body, two wings) in five wing poses, and precomputes them in a static
 * block. emit places a stored mesh in the world and writes STRIDE floats per vertex. texture
 * builds a stack of 16×16 RGBA layers, one per look, part and face, in the same order as the layer
 * index box writes, colored from each look's palette with hashed noise.
 */
package priteno.traffic;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;

final class BirdModels {
	/**
	 * Floats per emitted vertex: position (3), RGBA color (4), u, v and layer.
	 */
	static final int STRIDE = 10;
	/**
	 * Six boxes of 36 vertices (6 faces × 2 triangles) for near meshes, three for far meshes.
	 */
	static final int NEAR_VERTICES = 216;
	static final int FAR_VERTICES = 108;
	static final int PIXELS = 16;
	private static final int PARTS = 6;
	enum Look {
		BUNTING(.86f, 0xEADFD4, 0xF8F4EA, 0x474754, 0xF2E8DD, 0x32303C, 0x46414A), SPARROW(.73f, 0xB08B70, 0x935B42, 0x664630, 0xE3CBB3, 0x312525, 0x69605B), BLUE_FINCH(.81f, 0xB1B4B3, 0x718B9C, 0x3A5063, 0xCED3D1, 0x252C3E, 0x99908A), PIGEON(1.15f, 0x947680, 0x818D9D, 0x5D596C, 0xAF9693, 0x3B3949, 0x45404A), GOLDFINCH(.77f, 0xC2A06A, 0x453039, 0x514137, 0xE4CCA7, 0xEEC34F, 0xC69267);
		final float size;
		final int belly, cap, wing, cheek, accent, beak;
		Look(float size, int belly, int cap, int wing, int cheek, int accent, int beak) {
			this.size = size;
			this.belly = belly;
			this.cap = cap;
			this.wing = wing;
			this.cheek = cheek;
			this.accent = accent;
			this.beak = beak;
		}
	}
	static final Look[] LOOKS = Look.values();
	static final int LAYERS = LOOKS.length * PARTS * 6;
	/**
	 * Wing rotation in radians for each pose index passed to emit.
	 */
	private static final float[] ANGLES = {-.730f, -.380f, .030f, .430f, .820f};
	private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};
	/**
	 * Corner bits: 1 selects max x, 2 max z, 4 max y. Faces 0-1 are bottom and top, 2-3 face along
	 * z, 4-5 face along x.
	 */
	private static final int[][] FACES = {
		{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4},
		{2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}
	};
	private static final float[] SHADE = {.72f, 1f, .94f, .82f, .88f, .88f};
	/**
	 * Indexed by look, detail level (0 near, 1 far) and pose.
	 */
	private static final float[][][][] MESHES = new float[LOOKS.length][2][ANGLES.length][];

	static {
		for (var look : LOOKS) {
			for (int lod = 0; lod < 2; lod++) {
				for (int pose = 0; pose < ANGLES.length; pose++) {
					MESHES[look.ordinal()][lod][pose] = mesh(look, lod == 0, ANGLES[pose]);
				}
			}
		}
	}

	// Mesh vertices hold 7 floats: position, texture u/v, layer and shade
	private static float[] mesh(Look look, boolean near, float angle) {
		var output = FloatBuffer.allocate((near ? NEAR_VERTICES : FAR_VERTICES) * 7);
		if (near) {
			box(output, look, 0, -.112f, -.105f, -.210f, .112f, .102f, .190f, 0);
			box(output, look, 1, -.081f, .028f, .090f, .081f, .177f, .265f, 0);
			box(output, look, 2, -.034f, .070f, .260f, .034f, .112f, .317f, 0);
			box(output, look, 3, -.071f, -.005f, -.390f, .071f, .035f, -.170f, 0);
		} else {
			box(output, look, 0, -.101f, -.090f, -.340f, .101f, .114f, .280f, 0);
		}
		float span = look == Look.PIGEON ? .490f : .450f;
		// The two wings turn by opposite angles, so they mirror each other.
		box(output, look, 4, -.095f - span, -.013f, -.165f, -.095f, .026f, .096f, -angle);
		box(output, look, 5, .095f, -.013f, -.165f, .095f + span, .026f, .096f, angle);
		return output.array();
	}

	/**
	 * Wings rotate in the x-y plane about their inner edge (x1 for part 4, x0 otherwise); with
	 * angle 0 the pivot cancels out. Texture u/v span only the box's own texel count out of 16: a
	 * 0.224 body at size .86 gets round(3.08)=3 texels, so u tops out at 3/16. Part 4 flips u on
	 * its non-side faces.
	 */
	private static void box(FloatBuffer output, Look look, int part, float x0, float y0, float z0, float x1, float y1, float z1, float wingAngle) {
		float pivot = part == 4 ? x1 : x0;
		float cosine = (float)Math.cos(wingAngle), sine = (float)Math.sin(wingAngle);
		for (int face = 0; face < FACES.length; face++) {
			for (int corner : TRIANGLES) {
				int bits = FACES[face][corner];
				float x = ((bits & 1) == 0 ? x0 : x1) - pivot;
				float y = (bits & 4) == 0 ? y0 : y1;
				float z = (bits & 2) == 0 ? z0 : z1;
				int bx = bits & 1, by = (bits >> 2) & 1, bz = (bits >> 1) & 1;
				boolean top = face < 2, side = face >= 4;
				int u = side ? bz : bx, v = top ? bz : by;
				if (part == 4 && !side) u = 1 - u;
				int w = texels(side ? z1 - z0 : x1 - x0, look), h = texels(top ? z1 - z0 : y1 - y0, look);
				output.put((pivot + x * cosine - y * sine) * look.size).put((x * sine + y * cosine) * look.size).put(z * look.size)
					.put(u * w / (float)PIXELS).put(v * h / (float)PIXELS).put((look.ordinal() * PARTS + part) * 6 + face).put(SHADE[face]);
			}
		}
	}

	/**
	 * Local z runs along (facingX, facingZ) and local x along (-facingZ, facingX); facing (1,0)
	 * maps local z to world +x and local x to world +z. Color is shade×brightness in RGB plus the
	 * given alpha.
	 */
	static void emit(FloatBuffer output, Look look, boolean near, int pose, double originX, double originY, double originZ, double facingX, double facingZ, float scale, float brightness, float alpha) {
		float[] source = MESHES[look.ordinal()][near ? 0 : 1][pose];
		for (int i = 0; i < source.length; i += 7) {
			float localX = source[i] * scale, localZ = source[i + 2] * scale, shade = source[i + 6] * brightness;
			output.put((float)(originX - facingZ * localX + facingX * localZ)).put((float)(originY + source[i + 1] * scale))
				.put((float)(originZ + facingX * localX + facingZ * localZ)).put(shade).put(shade).put(shade).put(alpha)
				.put(source[i + 3]).put(source[i + 4]).put(source[i + 5]);
		}
	}

	private static int texels(float length, Look look) {
		return Math.max(1, Math.round(length * look.size * PIXELS));
	}

	static ByteBuffer texture() {
		var output = BufferUtils.createByteBuffer(PIXELS * PIXELS * LAYERS * 4);
		for (var look : LOOKS) {
			for (int part = 0; part < PARTS; part++) {
				float[][] dimensions = {
					{.224f, .207f, .400f}, {.162f, .149f, .175f},
					{.068f, .042f, .057f}, {.142f, .040f, .220f},
					{look == Look.PIGEON ? .490f : .450f, .039f, .261f},
					{look == Look.PIGEON ? .490f : .450f, .039f, .261f}
				};
				float[] size = dimensions[part];
				for (int face = 0; face < 6; face++) {
					int w = texels(size[face >= 4 ? 2 : 0], look);
					int h = texels(size[face < 2 ? 2 : 1], look);
					for (int y = 0; y < PIXELS; y++) {
						for (int x = 0; x < PIXELS; x++) {
							// Pixels beyond the face's w×h repeat its last texel; the pattern is
							// sampled at texel centers on a 0..15 scale, so w=3 samples 2, 8 and
							// 13.
							int col = Math.min(x, w - 1), row = Math.min(y, h - 1);
							int color = texel(look, part, (2 * col + 1) * 8 / w, (2 * row + 1) * 8 / h);
							if (part == 1) {
								if (face == 1) color = look.cap;
								if (face == 0) color = look.cheek;
								// Head side faces get one dark eye pixel two-thirds across and
								// halfway down.
								if (face >= 4 && col == w * 2 / 3 && row == h / 2) color = 0x231D26;
							}
							// Adds grain from -4 to 4 to each channel, clamped by channel.
							int grain = noise(look, part, col, row) % 9 - 4;
							output.put(channel(color >> 16, grain)).put(channel(color >> 8, grain)).put(channel(color, grain)).put((byte)255);
						}
					}
				}
			}
		}
		return output.flip();
	}

	/**
	 * Body darkens toward the cheek color below y=8, head shifts from cheek to cap near y=5.5
	 * along a jittered edge, beak is flat, tail streaks wing with accent, and wings get a band
	 * near y=11 that fades out toward the x edges.
	 */
	private static int texel(Look look, int part, int x, int y) {
		float jitter = noise(look, part, x, y) % 101 / 100f;
		if (part == 0) return blend(look.belly, look.cheek, Math.max(0, (y - 8) / 12f) * (.45f + .55f * jitter));
		if (part == 1) return blend(look.cheek, look.cap, Math.max(0, Math.min(1, (y - 5.5f + (jitter - .5f) * 3) / 4f)));
		if (part == 2) return look.beak;
		if (part == 3) return blend(look.wing, look.accent, .18f + .42f * jitter + .15f * (float)Math.sin(x * 1.7 + y * .3));
		float band = Math.max(0, 1 - Math.abs(y - 11 + (jitter - .5f) * 2) / 2.5f);
		float edge = Math.min(1, Math.min(x, 15 - x) / 3f);
		int base = blend(look.wing, look.cap, .12f + .30f * jitter);
		return blend(base, look == Look.BUNTING ? look.cheek : look.accent, band * edge * .8f);
	}

	/**
	 * Integer hash of its inputs; masking the sign bit keeps the % results non-negative.
	 */
	private static int noise(Look look, int part, int x, int y) {
		int hash = x * 374761393 + y * 668265263 + part * 1442695041 + look.ordinal() * 326648991;
		hash = (hash ^ hash >>> 13) * 1274126177;
		return (hash ^ hash >>> 16) & Integer.MAX_VALUE;
	}

	/**
	 * Blends each of the low three bytes linearly with t clamped to 0..1; blending 0x00 and 0xFF
	 * at 0.5 rounds 127.5 up to 0x80.
	 */
	private static int blend(int a, int b, float amount) {
		float t = Math.max(0, Math.min(1, amount));
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int from = (a >>> shift) & 255, to = (b >>> shift) & 255;
			result |= Math.round(from + (to - from) * t) << shift;
		}
		return result;
	}

	private static byte channel(int color, int grain) {
		return (byte)Math.max(0, Math.min(255, (color & 255) + grain));
	}
}
