#version 150

in vec4 lampLight;
in float lampTail;
in float lampDepth;

uniform sampler2D lampAlbedo;
uniform sampler2D lampSpecular;
uniform sampler2D tailAlbedo;
uniform sampler2D dhDepth;
uniform vec4 viewport;
uniform int attachedDepth;
uniform int useDh;
uniform int depthReversed;
uniform int zeroDepthMask;

// True when the sampled LOD depth lies in front; an attached LOD depth is tested by the hardware.
bool hidden(float depth) {
    if (useDh == 0 || attachedDepth != 0) return false;
    float stored = texture(dhDepth, (gl_FragCoord.xy - viewport.xy) / viewport.zw).r;
    if (zeroDepthMask != 0 && stored == 0.0) return false;
    return depthReversed != 0 ? stored > depth : stored < depth;
}

out vec4 data0;

void main() {
    if (hidden(lampDepth)) discard;
    vec2 uv = gl_PointCoord;
    float glow = 1.0 - smoothstep(0.0, 1.0, length(uv * 2.0 - 1.0));
    if (glow <= 0.0) discard;
    vec4 base = lampTail > 0.5 ? texture(tailAlbedo, uv) : texture(lampAlbedo, uv);
    vec3 glint = lampTail > 0.5 ? vec3(0.0) : texture(lampSpecular, uv).rgb * glow * glow;
    gl_FragDepth = attachedDepth != 0 ? clamp(lampDepth, 0.0, 1.0) : gl_FragCoord.z;
    data0 = vec4(lampLight.rgb * base.rgb + glint, lampLight.a * base.a * glow);
}
