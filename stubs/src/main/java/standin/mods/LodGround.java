// Host side of the LOD renderer stand-ins: draws the flat world's ground as LOD terrain into a depth texture of its own, with GL.
package standin.mods;

import java.nio.ByteBuffer;

import net.minecraft.class_1937;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL32C;

final class LodGround {
    private static final String VERTEX = "#version 150 core\nin vec3 position;\nuniform mat4 matrix;\n"
            + "void main() { gl_Position = matrix * vec4(position, 1.0); }\n";
    private static final String FRAGMENT = "#version 150 core\nout vec4 colour;\nvoid main() { colour = vec4(1.0); }\n";

    final int width;
    final int height;
    final int framebuffer;
    final int depth;
    private final int program;
    private final int matrixUniform;
    private final int vao;
    private final int vbo;
    private final float[] matrix = new float[16];

    LodGround(int width, int height) {
        this.width = width;
        this.height = height;
        depth = GL32C.glGenTextures();
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, depth);
        GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_DEPTH_COMPONENT32F, width, height, 0, GL32C.GL_DEPTH_COMPONENT, GL32C.GL_FLOAT, (ByteBuffer) null);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_NEAREST);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_NEAREST);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, 0);
        int previous = GL32C.glGetInteger(GL32C.GL_FRAMEBUFFER_BINDING);
        framebuffer = GL32C.glGenFramebuffers();
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, framebuffer);
        GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER, GL32C.GL_DEPTH_ATTACHMENT, GL32C.GL_TEXTURE_2D, depth, 0);
        GL32C.glDrawBuffer(GL32C.GL_NONE);
        GL32C.glReadBuffer(GL32C.GL_NONE);
        int status = GL32C.glCheckFramebufferStatus(GL32C.GL_FRAMEBUFFER);
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, previous);
        if (status != GL32C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("LOD framebuffer incomplete: 0x" + Integer.toHexString(status));
        program = GL32C.glCreateProgram();
        GL32C.glAttachShader(program, shader(GL32C.GL_VERTEX_SHADER, VERTEX));
        GL32C.glAttachShader(program, shader(GL32C.GL_FRAGMENT_SHADER, FRAGMENT));
        GL32C.glBindAttribLocation(program, 0, "position");
        GL32C.glLinkProgram(program);
        if (GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL32C.glGetProgramInfoLog(program));
        matrixUniform = GL32C.glGetUniformLocation(program, "matrix");
        vao = GL32C.glGenVertexArrays();
        vbo = GL32C.glGenBuffers();
    }

    private static int shader(int type, String source) {
        int shader = GL32C.glCreateShader(type);
        GL32C.glShaderSource(shader, source);
        GL32C.glCompileShader(shader);
        if (GL32C.glGetShaderi(shader, GL32C.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL32C.glGetShaderInfoLog(shader));
        return shader;
    }

    /** Clears the depth and draws the ground (top of the flat terrain) out to radius blocks around the camera; view is camera-relative. */
    void draw(Matrix4fc projection, Matrix4fc view, double eyeY, double radius) {
        int previousFramebuffer = GL32C.glGetInteger(GL32C.GL_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, viewport);
        int previousProgram = GL32C.glGetInteger(GL32C.GL_CURRENT_PROGRAM);
        int previousVao = GL32C.glGetInteger(GL32C.GL_VERTEX_ARRAY_BINDING);
        int previousVbo = GL32C.glGetInteger(GL32C.GL_ARRAY_BUFFER_BINDING);
        boolean depthTest = GL32C.glIsEnabled(GL32C.GL_DEPTH_TEST);
        boolean depthMask = GL32C.glGetBoolean(GL32C.GL_DEPTH_WRITEMASK);
        int depthFunc = GL32C.glGetInteger(GL32C.GL_DEPTH_FUNC);
        boolean cull = GL32C.glIsEnabled(GL32C.GL_CULL_FACE), scissor = GL32C.glIsEnabled(GL32C.GL_SCISSOR_TEST);
        try {
            GL32C.glDisable(GL32C.GL_CULL_FACE);
            GL32C.glDisable(GL32C.GL_SCISSOR_TEST);
            GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, framebuffer);
            GL32C.glViewport(0, 0, width, height);
            GL32C.glDepthMask(true);
            GL32C.glClearDepth(1.0);
            GL32C.glClear(GL32C.GL_DEPTH_BUFFER_BIT);
            GL32C.glEnable(GL32C.GL_DEPTH_TEST);
            GL32C.glDepthFunc(GL32C.GL_LESS);
            float y = (float) (class_1937.Store.GROUND + 1 - eyeY), r = (float) radius;
            float[] ground = {-r, y, -r, r, y, -r, r, y, r, -r, y, -r, r, y, r, -r, y, r};
            GL32C.glUseProgram(program);
            new Matrix4f(projection).mul(view).get(matrix);
            GL32C.glUniformMatrix4fv(matrixUniform, false, matrix);
            GL32C.glBindVertexArray(vao);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
            GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, ground, GL32C.GL_STREAM_DRAW);
            GL32C.glEnableVertexAttribArray(0);
            GL32C.glVertexAttribPointer(0, 3, GL32C.GL_FLOAT, false, 12, 0L);
            GL32C.glDrawArrays(GL32C.GL_TRIANGLES, 0, 6);
        } finally {
            GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, previousFramebuffer);
            GL32C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL32C.glUseProgram(previousProgram);
            GL32C.glBindVertexArray(previousVao);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, previousVbo);
            if (depthTest) GL32C.glEnable(GL32C.GL_DEPTH_TEST); else GL32C.glDisable(GL32C.GL_DEPTH_TEST);
            GL32C.glDepthMask(depthMask);
            GL32C.glDepthFunc(depthFunc);
            if (cull) GL32C.glEnable(GL32C.GL_CULL_FACE);
            if (scissor) GL32C.glEnable(GL32C.GL_SCISSOR_TEST);
        }
    }

    /** How much of the view the LOD ground covers: pixels with depth nearer than the far plane. */
    int covered() {
        int previous = GL32C.glGetInteger(GL32C.GL_READ_FRAMEBUFFER_BINDING);
        GL32C.glBindFramebuffer(GL32C.GL_READ_FRAMEBUFFER, framebuffer);
        float[] values = new float[width * height];
        GL32C.glReadPixels(0, 0, width, height, GL32C.GL_DEPTH_COMPONENT, GL32C.GL_FLOAT, values);
        GL32C.glBindFramebuffer(GL32C.GL_READ_FRAMEBUFFER, previous);
        int covered = 0;
        for (float value : values) if (value < 1.0F) covered++;
        return covered;
    }

    static Matrix4f projection(int width, int height, double distance) {
        return new Matrix4f().setPerspective((float) Math.toRadians(70.0), (float) width / height, 1.0F, (float) Math.max(512.0, distance * 1.5));
    }
}
