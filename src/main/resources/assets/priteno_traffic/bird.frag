#version 150

in vec3 relative;
in vec4 tint;
in vec3 feather;

uniform sampler2DArray feathers;
uniform float hazeDistance;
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

void main() {
    float depth = useDh != 0 ? lodDepth(relative) : 0.0;
    if (hidden(depth)) discard;
    vec4 texel = texture(feathers, feather);
    // Birds thin out into the haze with distance.
    float haze = length(relative) / max(hazeDistance, 1.0);
    float alpha = tint.a * texel.a * exp(-haze * haze);
    if (alpha < 0.003) discard;
    gl_FragDepth = attachedDepth != 0 ? clamp(depth, 0.0, 1.0) : gl_FragCoord.z;
    data0 = vec4(texel.rgb * tint.rgb, alpha);
}
