#version 150

in vec3 relativePosition;
in vec4 light;
in float radius;
in float tail;

uniform mat4 mcMatrix;
uniform mat4 dhMatrix;
uniform vec4 viewport;
uniform int useDh;
uniform vec2 dhDepthTransform;

out vec4 lampLight;
out float lampTail;
out float lampDepth;

void main() {
    vec4 clip = mcMatrix * vec4(relativePosition, 1.0);
    gl_Position = clip;
    // A glow radius blocks wide at its distance, kept between 2 and 64 pixels across.
    float scale = length(vec3(mcMatrix[0][1], mcMatrix[1][1], mcMatrix[2][1]));
    gl_PointSize = clamp(radius * scale * viewport.w / max(clip.w, 0.001), 2.0, 64.0);
    lampLight = light;
    lampTail = tail;
    lampDepth = 0.0;
    if (useDh != 0) {
        vec4 lod = dhMatrix * vec4(relativePosition, 1.0);
        lampDepth = lod.z / lod.w * dhDepthTransform.x + dhDepthTransform.y;
    }
}
