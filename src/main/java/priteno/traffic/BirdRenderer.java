/*
 * Draws procedurally placed bird flocks into a given framebuffer each frame, regenerating every
 * bird's vertices on the CPU from a seed and the elapsed time rather than storing any per-bird
 * state. draw chooses the projection matrix and depth mode, extracts frustum planes, then calls
 * generate. generate walks grid cells around the anchor, derives each flock and bird from mixed
 * seeds through the shared Rng, culls and fades them, and has BirdModels append vertices into a
 * growable buffer. draw then saves the GL state it touches, builds the shader, feather texture
 * array and vertex array the first time, uploads and draws the triangles, and restores the saved
 * state in finally. An exception while drawing sets failed, which disables every later call.
 */
package priteno.traffic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL32C;

final class BirdRenderer {
    /**
     * Hard cap on birds emitted per frame; generate returns as soon as visibleBirds reaches it.
     */
    private static final int MAX_BIRDS = 4096;
    /**
     * Side length in world units of the square grid cells, each holding settings.birdFlockDensity
     * flock slots.
     */
    private static final int CELL_SIZE = 768;
    /**
     * Extra spawn radius beyond birdDistance: a flock can travel up to halfPath (just under 350)
     * from its seeded centre, so centres farther than birdDistance can still fly into range.
     */
    private static final double ROUTE_REACH = 410.0;
    /**
     * Birds closer to the camera than this use the high-detail model.
     */
    private static final double NEAR_LOD = 96.0;
    /**
     * Reused across frames and replaced with a larger buffer by reserve when it runs short;
     * created on the first draw that passes the early checks.
     */
    private FloatBuffer vertices;
    /**
     * Shared generator whose state is reassigned for each flock and each bird, so results depend
     * only on seeds, not on how many values earlier flocks consumed.
     */
    private final Rng rng = new Rng(0L);
    private final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
    /**
     * Float copies sent as shader uniforms; mcMatrix also feeds the frustum planes and the
     * pixel-scale estimate in generate.
     */
    private final float[] dhMatrix = new float[16], mcMatrix = new float[16];
    /**
     * viewport[0] and [1] stay zero and [2], [3] hold the target size; priorViewport keeps the
     * caller's viewport for restoring.
     */
    private final int[] viewport = new int[4], priorViewport = new int[4];
    private final Matrix4f irisLod = new Matrix4f(), irisGame = new Matrix4f(), matrix = new Matrix4f();
    /**
     * Only the first four frustum planes are extracted, so inView tests the sides of the view;
     * distance limits are applied separately in generate.
     */
    private final Vector4f[] planes = {new Vector4f(), new Vector4f(), new Vector4f(), new Vector4f()};
    /**
     * GL object names and uniform locations set by initialize; program == 0 is what makes draw
     * call initialize.
     */
    private int program, vao, vbo, clearDepth, feathers, mcLoc, dhLoc, viewportLoc, attachedLoc, useDhLoc, reversedLoc, dhDepthLoc, zeroDhLoc, hazeLoc;
    /**
     * Counts from the latest draw call, reset to zero at its start.
     */
    private int visibleBirds, visibleFlocks;
    /**
     * failed stops all further drawing after an exception; reported makes the activation log line
     * appear only once.
     */
    private boolean failed, reported;

    int visibleBirds() { return visibleBirds; }

    int visibleFlocks() { return visibleFlocks; }

    /**
     * Renders this frame's birds. frame may be null; its depth texture is used only when it names
     * a live GL texture, otherwise the fallback matrix and forward depth mode apply. Returns
     * without changing GL state when disabled, when no bird survives generation, or when the
     * framebuffer has no area.
     */
    void draw(LodDepth frame, class_276 framebuffer, Matrix4f fallbackMatrix, double seconds, TrafficNetwork.Point cameraOffset,
              TrafficNetwork.Point anchor, float night, float rain, TrafficFiles.Settings settings, long seed) {
        visibleBirds = 0;
        visibleFlocks = 0;
        // Zero or negative density or distance disables the effect, leaving both counts at zero.
        if (failed || !settings.birdsEnabled || settings.birdFlockDensity <= 0 || settings.birdDistance <= 0) return;
        int frameDepth = frame == null ? 0 : frame.texture();
        // worldDh needs both a positive texture name and GL still recognising that name as a
        // texture.
        boolean worldDh = frameDepth > 0 && GL32C.glIsTexture(frameDepth);
        LodDepth.Mode mode = worldDh ? frame.mode() : LodDepth.Mode.FORWARD;
        // frame.matrices fills both dhMatrix and mcMatrix; without a usable frame only mcMatrix is
        // taken from fallbackMatrix.
        if (worldDh) frame.matrices(irisLod, irisGame, fallbackMatrix, dhMatrix, mcMatrix);
        else fallbackMatrix.get(mcMatrix);
        matrix.set(mcMatrix);
        // Planes must be extracted before generate, because its inView test reads them.
        for (int i = 0; i < planes.length; i++) matrix.frustumPlane(i, planes[i]);
        if (vertices == null) vertices = BufferUtils.createFloatBuffer(69120);
        vertices.clear();
        // framebuffer.field_1477 is passed as the framebuffer height, the same value used for
        // viewport[3] below.
        generate(seconds, cameraOffset, anchor, night, settings, seed, framebuffer.field_1477);
        // Nothing was emitted, so the GL state is left untouched.
        if (vertices.position() == 0) return;
        // flip sets the limit to the written length so remaining() below counts only this frame's
        // floats.
        vertices.flip();
        viewport[2] = framebuffer.field_1480;
        viewport[3] = framebuffer.field_1477;
        if (viewport[2] < 1 || viewport[3] < 1) return;
        // Every piece of state changed inside try is captured first so finally can put it back
        // exactly.
        GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, priorViewport);
        int oldProgram = GL32C.glGetInteger(GL32C.GL_CURRENT_PROGRAM), oldVao = GL32C.glGetInteger(GL32C.GL_VERTEX_ARRAY_BINDING);
        int oldBuffer = GL32C.glGetInteger(GL32C.GL_ARRAY_BUFFER_BINDING), oldActive = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
        // Texture bindings are per unit, so each unit is selected to read its binding and the
        // caller's active unit is reselected afterwards.
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        int oldTexture = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
        int oldArray = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D_ARRAY);
        GL32C.glActiveTexture(oldActive);
        boolean oldBlend = GL32C.glIsEnabled(GL32C.GL_BLEND), oldDepth = GL32C.glIsEnabled(GL32C.GL_DEPTH_TEST);
        boolean oldMask = GL32C.glGetBoolean(GL32C.GL_DEPTH_WRITEMASK), oldCull = GL32C.glIsEnabled(GL32C.GL_CULL_FACE);
        int sRGB = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_RGB), dRGB = GL32C.glGetInteger(GL32C.GL_BLEND_DST_RGB);
        int sAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_ALPHA), dAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_DST_ALPHA);
        int eqRGB = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_RGB), eqAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_ALPHA);
        int oldDepthFunc = GL32C.glGetInteger(GL32C.GL_DEPTH_FUNC), oldCullFace = GL32C.glGetInteger(GL32C.GL_CULL_FACE_MODE);
        int oldFront = GL32C.glGetInteger(GL32C.GL_FRONT_FACE), oldFramebuffer = GL32C.glGetInteger(GL32C.GL_FRAMEBUFFER_BINDING);
        boolean oldScissor = GL32C.glIsEnabled(GL32C.GL_SCISSOR_TEST);
        GL32C.glGetBooleanv(GL32C.GL_COLOR_WRITEMASK, colorMask);
        try {
            // Initialization sits inside try so a shader or texture load failure is caught and
            // disables the renderer.
            if (program == 0) initialize();
            GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, framebuffer.field_1476);
            GL32C.glViewport(0, 0, viewport[2], viewport[3]);
            // attached is true when the draw framebuffer's depth attachment is the very texture
            // the frame reported. Then the depth test already compares against it and unit 0 gets
            // clearDepth; when not attached, the frame's depth texture is bound on unit 0 for the
            // shader to sample instead.
            boolean attached = worldDh && framebuffer.field_1476 != 0 && GL32C.glGetFramebufferAttachmentParameteri(GL32C.GL_DRAW_FRAMEBUFFER, GL32C.GL_DEPTH_ATTACHMENT, GL32C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL32C.GL_TEXTURE
                && GL32C.glGetFramebufferAttachmentParameteri(GL32C.GL_DRAW_FRAMEBUFFER, GL32C.GL_DEPTH_ATTACHMENT, GL32C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == frameDepth;
            GL32C.glDisable(GL32C.GL_SCISSOR_TEST);
            GL32C.glColorMask(true, true, true, true);
            GL32C.glBlendEquationSeparate(GL32C.GL_FUNC_ADD, GL32C.GL_FUNC_ADD);
            // Ordinary alpha blending for color, while destination alpha accumulates with a source
            // factor of ONE.
            GL32C.glBlendFuncSeparate(GL32C.GL_SRC_ALPHA, GL32C.GL_ONE_MINUS_SRC_ALPHA, GL32C.GL_ONE, GL32C.GL_ONE_MINUS_SRC_ALPHA);
            GL32C.glEnable(GL32C.GL_BLEND);
            GL32C.glEnable(GL32C.GL_DEPTH_TEST);
            GL32C.glDepthMask(true);
            // A reversed depth mode flips the comparison only when the frame's depth texture is
            // the attachment being tested.
            GL32C.glDepthFunc(attached && mode.reversed() ? GL32C.GL_GEQUAL : GL32C.GL_LEQUAL);
            GL32C.glEnable(GL32C.GL_CULL_FACE);
            GL32C.glCullFace(GL32C.GL_BACK);
            GL32C.glFrontFace(GL32C.GL_CCW);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, worldDh && !attached ? frameDepth : clearDepth);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D_ARRAY, feathers);
            GL32C.glUseProgram(program);
            GL32C.glUniformMatrix4fv(mcLoc, false, mcMatrix);
            GL32C.glUniformMatrix4fv(dhLoc, false, dhMatrix);
            GL32C.glUniform4f(viewportLoc, viewport[0], viewport[1], viewport[2], viewport[3]);
            GL32C.glUniform1i(attachedLoc, attached ? 1 : 0);
            GL32C.glUniform1i(useDhLoc, worldDh ? 1 : 0);
            GL32C.glUniform1i(reversedLoc, mode.reversed() ? 1 : 0);
            GL32C.glUniform2f(dhDepthLoc, mode.scale(), mode.bias());
            GL32C.glUniform1i(zeroDhLoc, worldDh && !frame.irisDh() ? 1 : 0);
            // Haze distance is 52% of birdDistance clamped to 270..1250, then reduced by up to 55%
            // in full rain; e.g. birdDistance 1000 gives 520, and rain 1.0 turns that into 234.
            float fade = Math.max(270.0f, Math.min(1250.0f, settings.birdDistance * 0.52f));
            GL32C.glUniform1f(hazeLoc, fade * (1.0f - 0.55f * rain));
            GL32C.glBindVertexArray(vao);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
            // The whole buffer is re-uploaded every frame because all vertices are regenerated
            // from the current time.
            GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, vertices, GL32C.GL_STREAM_DRAW);
            // STRIDE is floats per vertex; initialize lays attributes out at float offsets 0, 3
            // and 7 within it.
            int vertexCount = vertices.remaining() / BirdModels.STRIDE;
            GL32C.glDrawArrays(GL32C.GL_TRIANGLES, 0, vertexCount);
            if (!reported) {
                reported = true;
                TrafficClient.LOG.info("Procedural bird flocks active (5 appearances, discrete wing states)");
            }
        } catch (IOException | RuntimeException error) {
            // Once failed is set, every later draw returns at its first check.
            failed = true;
            TrafficClient.LOG.error("Bird renderer could not draw", error);
        } finally {
            // Restoration runs even after an exception, handing the caller back its framebuffer,
            // viewport, masks, bindings and blend, depth and cull settings.
            GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, oldFramebuffer);
            GL32C.glViewport(priorViewport[0], priorViewport[1], priorViewport[2], priorViewport[3]);
            GL32C.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, colorMask.get(3) != 0);
            restore(GL32C.GL_SCISSOR_TEST, oldScissor);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, oldBuffer);
            GL32C.glBindVertexArray(oldVao);
            GL32C.glUseProgram(oldProgram);
            // Units are restored in the same order they were read, ending with the caller's active
            // unit.
            GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D_ARRAY, oldArray);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, oldTexture);
            GL32C.glBlendFuncSeparate(sRGB, dRGB, sAlpha, dAlpha);
            GL32C.glBlendEquationSeparate(eqRGB, eqAlpha);
            GL32C.glDepthFunc(oldDepthFunc);
            GL32C.glDepthMask(oldMask);
            restore(GL32C.GL_BLEND, oldBlend);
            restore(GL32C.GL_DEPTH_TEST, oldDepth);
            GL32C.glCullFace(oldCullFace);
            GL32C.glFrontFace(oldFront);
            restore(GL32C.GL_CULL_FACE, oldCull);
            GL32C.glActiveTexture(oldActive);
        }
    }

    /**
     * Appends every visible bird for this moment to vertices and updates visibleBirds and
     * visibleFlocks. Positions are relative to cameraOffset, while the distance cut-offs are
     * measured from anchor, whose grid cell is the centre of the search.
     */
    private void generate(double time, TrafficNetwork.Point cameraOffset, TrafficNetwork.Point anchor, float night,
                          TrafficFiles.Settings settings, long seed, int framebufferHeight) {
        int minimumAltitude = settings.birdAltitudeMin;
        int maximumAltitude = settings.birdAltitudeMax;
        // Enough rings of cells to cover birdDistance plus ROUTE_REACH; e.g. birdDistance 1000
        // gives ceil(1410 / 768) = 2.
        int cells = (int) Math.ceil((settings.birdDistance + ROUTE_REACH) / CELL_SIZE);
        // floor keeps negative coordinates in the correct cell, e.g. x = -10 falls in cell -1, not
        // 0.
        long centerX = (long) Math.floor(anchor.x() / CELL_SIZE);
        long centerZ = (long) Math.floor(anchor.z() / CELL_SIZE);
        double relativeX = anchor.x() - cameraOffset.x(), relativeY = anchor.y() - cameraOffset.y(), relativeZ = anchor.z() - cameraOffset.z();
        double spawnLimit = settings.birdDistance + ROUTE_REACH, maximumDistanceSqr = (double) settings.birdDistance * settings.birdDistance;
        // Brightness runs from 1.0 at night 0 down to 0.42 at night 1.
        float lighting = 0.42f + 0.58f * (1.0f - night);
        // mcMatrix[5] is the projection's vertical scale, so this gives roughly pixels per radian
        // near the view centre; e.g. a scale of 1.0 at 1080 pixels high gives 540.
        double pixelsPerRadian = Math.abs(mcMatrix[5]) * framebufferHeight * 0.5;
        // Width of the fade band before the distance limit: a quarter of birdDistance, capped at
        // 512.
        double fadeRadius = Math.min(512.0, settings.birdDistance * 0.25);
        // Cells are visited ring by ring outward from the anchor, so nearer flocks are emitted before the bird cap is hit.
        for (int ring = 0; ring <= cells; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Skips interior cells so each ring visits only its border, and every cell is
                    // visited once.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    long cellX = centerX + dx, cellZ = centerZ + dz;
                    // The cell seed depends only on the world seed and cell coordinates, so a cell
                    // yields the same flocks on every frame.
                    long cellSeed = mix(seed ^ mix(cellX) ^ Long.rotateLeft(mix(cellZ), 31));
                    for (int slot = 0; slot < settings.birdFlockDensity; slot++) {
                        // Resetting rng to a per-flock seed makes each flock come out identical
                        // every frame, so the random values below must keep being drawn in the
                        // same order.
                        long flockSeed = mix(cellSeed + slot * 0x9E3779B97F4A7C15L);
                        rng.state = flockSeed;
                        double centerRelativeX = (cellX + rng.nextDouble()) * CELL_SIZE - cameraOffset.x();
                        double centerRelativeZ = (cellZ + rng.nextDouble()) * CELL_SIZE - cameraOffset.z();
                        // Cheap rejection of far flocks before their route is computed.
                        if (squared(centerRelativeX - relativeX, centerRelativeZ - relativeZ) > spawnLimit * spawnLimit) continue;
                        double angle = rng.nextDouble() * Math.PI * 2.0;
                        double headingX = Math.cos(angle), headingZ = Math.sin(angle);
                        double halfPath = 180.0 + 170.0 * rng.nextDouble();
                        // Route progress loops once per 2 * halfPath units flown at a speed of 8
                        // to 14 units per second, with a random start offset; e.g. halfPath 200 at
                        // speed 10 repeats every 40 seconds.
                        double wrappedTime = time * (8.0 + 6.0 * rng.nextDouble()) / (2.0 * halfPath) + rng.nextDouble();
                        double route = wrappedTime - Math.floor(wrappedTime);
                        // route 0..1 moves the flock from -halfPath to +halfPath along its
                        // heading, after which it jumps back.
                        centerRelativeX += headingX * (route * 2.0 - 1.0) * halfPath;
                        centerRelativeZ += headingZ * (route * 2.0 - 1.0) * halfPath;
                        // Fades in over the first and out over the last 10% of the route, hiding
                        // the jump; at route 0.05 the mask is smooth(0.5) = 0.5.
                        double routeMask = smooth(Math.min(route, 1.0 - route) / 0.10);
                        if (routeMask < 0.003) continue;
                        // Base altitude lies in the middle 80% of the configured band, plus a
                        // swell of at most 2.5 units (or 5% of the band if smaller) over each
                        // route cycle.
                        double flockAltitude = minimumAltitude + (maximumAltitude - minimumAltitude) * (0.10 + 0.80 * rng.nextDouble())
                            + Math.min(2.5, (maximumAltitude - minimumAltitude) * 0.05) * Math.sin(route * Math.PI * 2.0);
                        double flockRelativeY = flockAltitude - cameraOffset.y();
                        // Padding lets a flock whose centre lies up to 33 units outside a side
                        // plane still be drawn, since its birds spread around that centre.
                        if (!inView(centerRelativeX, flockRelativeY, centerRelativeZ, 33.0)) continue;
                        BirdModels.Look look = BirdModels.LOOKS[rng.nextInt(BirdModels.LOOKS.length)];
                        int precedingBirds = visibleBirds;
                        TrafficFiles.Settings.FlockSize size = settings.birdFlockSize;
                        int range = size.max - size.min + 1;
                        // Summing two draws makes middle sizes likelier, and the extra 0 or 1
                        // rounds the halved sum up half the time; e.g. min 4, max 10: draws 3 and
                        // 5 plus 1 give 4 + 9 / 2 = 8, and the largest result is exactly 10.
                        int flockSize = size.min + (rng.nextInt(range) + rng.nextInt(range) + rng.nextInt(2)) / 2;
                        for (int index = 0; index < flockSize; index++) {
                            // Each bird is seeded from the flock seed and its index, so its
                            // offsets do not depend on the other birds.
                            rng.state = mix(flockSeed + 137L * index + 0x4CL);
                            double birdPhase = rng.nextDouble() * Math.PI * 2.0;
                            // Alternating sides with square-root spacing spread the birds behind
                            // index 0, with fixed jitter and a slow sway.
                            double sideDistance = ((index % 2 == 0) ? -1.0 : 1.0) * 1.65 * Math.sqrt(index)
                                + (rng.nextDouble() - 0.5) * 2.5 + Math.sin(time * 0.62 + birdPhase) * 1.25;
                            double rearDistance = -index * 0.82 + (rng.nextDouble() - 0.5) * 2.8 + Math.cos(time * 0.46 + birdPhase);
                            double verticalOffset = (rng.nextDouble() - 0.5) * 3.2 + Math.sin(time * 0.93 + birdPhase) * 0.72;
                            // Rotates the side and rear offsets into world axes, with side
                            // perpendicular to the heading.
                            double birdX = centerRelativeX - headingZ * sideDistance + headingX * rearDistance;
                            double birdZ = centerRelativeZ + headingX * sideDistance + headingZ * rearDistance;
                            // Clamped so no bird leaves the configured altitude band.
                            double birdY = Math.max(minimumAltitude, Math.min(maximumAltitude, flockAltitude + verticalOffset)) - cameraOffset.y();
                            double deltaY = birdY - relativeY;
                            double distanceSqr = squared(birdX - relativeX, birdZ - relativeZ) + deltaY * deltaY;
                            // Distance from the anchor, not the camera, decides the cut-off.
                            if (distanceSqr >= maximumDistanceSqr) continue;
                            // Alpha is the route fade times a fade across the last fadeRadius
                            // before birdDistance.
                            float alpha = (float) (routeMask * smooth((settings.birdDistance - Math.sqrt(distanceSqr)) / fadeRadius));
                            if (alpha < 0.003f) continue;
                            // An eight-step wing cycle folded back onto five poses.
                            int wingPhase = (int) Math.floor((time * (9.0 + 3.0 * rng.nextDouble()) + birdPhase) % 8.0);
                            // Phases 5, 6 and 7 map to layers 3, 2 and 1, so layers climb 0 to 4
                            // and fall back to 1 before repeating.
                            int layer = wingPhase <= 4 ? wingPhase : 8 - wingPhase;
                            // This distance is from the camera, the origin of camera-relative
                            // space, unlike the anchor distance above.
                            double distance = Math.sqrt(squared(birdX, birdZ) + birdY * birdY);
                            boolean highDetail = distance < NEAR_LOD;
                            // Apparent-size estimate clamped to 1..4.5; e.g. 300 units away at 540
                            // pixels per radian gives about 0.56, raised to 1.
                            float targetRadius = (float) Math.max(1.0, Math.min(4.5, distance / Math.max(1.0, pixelsPerRadian)));
                            // Capacity must be ensured before emit writes into the buffer.
                            reserve(highDetail ? BirdModels.NEAR_VERTICES : BirdModels.FAR_VERTICES);
                            BirdModels.emit(vertices, look, highDetail, layer, birdX, birdY, birdZ, headingX, headingZ, targetRadius, lighting, alpha);
                            visibleBirds++;
                            // Reaching the cap ends generation at once, so the current flock is
                            // counted here; the count after the loop is never reached.
                            if (visibleBirds >= MAX_BIRDS) { visibleFlocks++; return; }
                        }
                        // A flock counts only if at least one of its birds was emitted.
                        if (visibleBirds > precedingBirds) visibleFlocks++;
                    }
                }
            }
        }
    }

    /**
     * Grows vertices to at least double its capacity, copying the floats written so far; the new
     * buffer's position ends after them, so appending continues seamlessly.
     */
    private void reserve(int additionalVertices) {
        int extra = additionalVertices * BirdModels.STRIDE;
        if (vertices.remaining() >= extra) return;
        FloatBuffer larger = BufferUtils.createFloatBuffer(Math.max(vertices.position() + extra, vertices.capacity() * 2));
        larger.put(vertices.flip());
        vertices = larger;
    }
    private static double squared(double a, double b) { return a * a + b * b; }

    /**
     * True unless the point lies more than padding on the outside of any of the four side planes.
     */
    private boolean inView(double x, double y, double z, double padding) {
        for (Vector4f plane : planes) {
            if (plane.x * x + plane.y * y + plane.z * z + plane.w < -padding) return false;
        }
        return true;
    }

    /**
     * Smoothstep on the value clamped to 0..1: 0 at or below 0, 1 at or above 1, 0.5 at 0.5, with
     * flat slopes at both ends.
     */
    private static double smooth(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Builds the shader, points its samplers at unit 0 for depth and unit 1 for feathers, uploads
     * the 16 by 16 feather array with mipmaps and sets up the vertex layout. It leaves its own
     * bindings in place; draw rebinds what it needs and restores the caller's state in finally.
     */
    private void initialize() throws IOException {
        program = LampRenderer.programWithAttributes("bird", "color", "featherUv");
        mcLoc = GL32C.glGetUniformLocation(program, "mcMatrix");
        dhLoc = GL32C.glGetUniformLocation(program, "dhMatrix");
        viewportLoc = GL32C.glGetUniformLocation(program, "viewport");
        attachedLoc = GL32C.glGetUniformLocation(program, "attachedDepth");
        useDhLoc = GL32C.glGetUniformLocation(program, "useDh");
        reversedLoc = GL32C.glGetUniformLocation(program, "depthReversed");
        dhDepthLoc = GL32C.glGetUniformLocation(program, "dhDepthTransform");
        zeroDhLoc = GL32C.glGetUniformLocation(program, "zeroDepthMask");
        hazeLoc = GL32C.glGetUniformLocation(program, "hazeDistance");
        GL32C.glUseProgram(program);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "dhDepth"), 0);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "feathers"), 1);
        feathers = GL32C.glGenTextures();
        GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D_ARRAY, feathers);
        GL32C.glTexImage3D(GL32C.GL_TEXTURE_2D_ARRAY, 0, GL32C.GL_RGBA8, 16, 16, BirdModels.LAYERS, 0, GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, BirdModels.texture());
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D_ARRAY, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_NEAREST);
        // Texels stay nearest-filtered within a level while the mipmap levels generated below are
        // blended for distant birds.
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D_ARRAY, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_NEAREST_MIPMAP_LINEAR);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D_ARRAY, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_CLAMP_TO_EDGE);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D_ARRAY, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_CLAMP_TO_EDGE);
        GL32C.glGenerateMipmap(GL32C.GL_TEXTURE_2D_ARRAY);
        vao = GL32C.glGenVertexArrays();
        vbo = GL32C.glGenBuffers();
        GL32C.glBindVertexArray(vao);
        GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        LampRenderer.attribute(GL32C.glGetAttribLocation(program, "position"), 3, 0, BirdModels.STRIDE);
        LampRenderer.attribute(GL32C.glGetAttribLocation(program, "color"), 4, 3, BirdModels.STRIDE);
        LampRenderer.attribute(GL32C.glGetAttribLocation(program, "featherUv"), 3, 7, BirdModels.STRIDE);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        // White pixel texture from LampRenderer.pixel, bound on unit 0 whenever the frame's depth
        // texture is not to be sampled.
        clearDepth = LampRenderer.pixel(255, 255, 255, 255);
    }

    /**
     * When method_1576 returns a value, its seed is used directly. Otherwise a seed is built from
     * a fixed constant, the string hash of method_29177 and the high 64 bits of the UUID from
     * method_5667, each only if present, then mixed.
     */
    static long worldSeed(class_310 client) {
        if (client.method_1576() != null) return client.method_1576().method_30002().method_8412();
        long local = 0x6A09E667F3BCC909L;
        if (client.field_1687 != null) local ^= client.field_1687.method_27983().method_29177().toString().hashCode() * 0x9E3779B97F4A7C15L;
        if (client.field_1724 != null) local ^= client.field_1724.method_5667().getMostSignificantBits();
        return mix(local);
    }

    /**
     * Scrambles all 64 bits so nearby inputs such as adjacent cells or state and state + 1 give
     * unrelated outputs, while equal inputs always give equal outputs.
     */
    private static long mix(long value) {
        long mixed = value + 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Counter-based generator: each call mixes the current state and then increments it, so the
     * sequence depends only on the state last assigned.
     */
    private static final class Rng {
        private long state;

        Rng(long state) { this.state = state; }

        long nextLong() { return mix(state++); }

        /**
         * The top 53 bits scaled into [0, 1).
         */
        double nextDouble() { return (nextLong() >>> 11) * 0x1.0p-53; }

        /**
         * floorMod keeps the result in 0..bound - 1 even for negative longs; bound must be
         * positive.
         */
        int nextInt(int bound) { return Math.floorMod(nextLong(), bound); }
    }

    /**
     * Puts a capability back to the enabled flag saved before drawing.
     */
    private static void restore(int capability, boolean enabled) {
        if (enabled) GL32C.glEnable(capability);
        else GL32C.glDisable(capability);
    }
}
