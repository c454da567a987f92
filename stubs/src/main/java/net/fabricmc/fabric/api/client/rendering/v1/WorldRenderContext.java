// Stand-in for Fabric API's WorldRenderContext: only what the mod reads.
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;

public interface WorldRenderContext {
    Matrix4f projectionMatrix();

    class_4587 matrixStack();

    class_4597 consumers();

    class_638 world();

    class_4604 frustum();

    class_4184 camera();
}
