// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: only what the mod calls.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11C;

public final class RenderSystem {
    private static boolean glReady;
    private static boolean blend;

    private RenderSystem() {
    }

    public static void setGlReady(boolean ready) {
        glReady = ready;
    }

    public static boolean blendEnabled() {
        return blend;
    }

    /**
     * Unlike Minecraft's RenderSystem, no GL call happens here until setGlReady(true); only the
     * flag changes.
     */
    public static void enableBlend() {
        blend = true;
        if (glReady) {
            GL11C.glEnable(GL11C.GL_BLEND);
        }
    }

    public static void disableBlend() {
        blend = false;
        if (glReady) {
            GL11C.glDisable(GL11C.GL_BLEND);
        }
    }

    public static void defaultBlendFunc() {
        if (glReady) {
            GL11C.glBlendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA);
        }
    }
}
