#version 150

in vec3 relative;
in vec2 texCoord;
in vec3 worldNormal;

uniform sampler2D body;
uniform float light;
uniform int detailed;
uniform int helian;
uniform mat4 view;
uniform sampler2D dhDepth;
uniform mat4 dhMatrix;
uniform vec4 viewport;
uniform int attachedDepth;
uniform int useDh;
uniform int depthReversed;
uniform int zeroDepthMask;
uniform vec2 dhDepthTransform;

// Depth of a camera-relative position in the LOD depth buffer.
float lodDepth(vec3 position) {
    vec4 clip = dhMatrix * vec4(position, 1.0);
    return clip.z / clip.w * dhDepthTransform.x + dhDepthTransform.y;
}

// True when the sampled LOD depth lies in front; an attached LOD depth is tested by the hardware.
bool hidden(float depth) {
    if (useDh == 0 || attachedDepth != 0) return false;
    float stored = texture(dhDepth, (gl_FragCoord.xy - viewport.xy) / viewport.zw).r;
    if (zeroDepthMask != 0 && stored == 0.0) return false;
    return depthReversed != 0 ? stored > depth : stored < depth;
}

out vec4 data0;
out vec4 data1;
out vec4 data2;

void main() {
    float depth = useDh != 0 ? lodDepth(relative) : 0.0;
    if (hidden(depth)) discard;
    // Distant bodies sample one mip level coarser so they do not shimmer.
    vec4 albedo = texture(body, texCoord, detailed != 0 ? 0.0 : 1.0);
    if (albedo.a < 0.1) discard;
    vec3 normal = normalize(worldNormal);
    gl_FragDepth = attachedDepth != 0 ? clamp(depth, 0.0, 1.0) : gl_FragCoord.z;
    if (helian != 0) {
        // Terrain buffers take the unlit colour, the view-space normal and the light.
        data0 = vec4(albedo.rgb, 1.0);
        data1 = vec4(normalize(mat3(view) * normal) * 0.5 + 0.5, 1.0);
        data2 = vec4(light, 1.0, 0.0, 1.0);
    } else {
        float shade = 0.55 + 0.45 * max(dot(normal, normalize(vec3(0.3, 1.0, 0.4))), 0.0);
        data0 = vec4(albedo.rgb * light * shade, 1.0);
        data1 = data0;
        data2 = data0;
    }
}
