#version 150

in vec3 relative;
in vec2 texCoord;
in vec4 tint;
in float lampKind;

uniform sampler2D lampAlbedo;
uniform sampler2D lampSpecular;
uniform sampler2D tailAlbedo;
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

// kind 0 is a headlight, 1 a tail lamp and 2 a beam on the road (u along it, v across).
void main() {
    float depth = useDh != 0 ? lodDepth(relative) : 0.0;
    if (hidden(depth)) discard;
    gl_FragDepth = attachedDepth != 0 ? clamp(depth, 0.0, 1.0) : gl_FragCoord.z;
    if (lampKind > 1.5) {
        float across = 1.0 - abs(texCoord.y * 2.0 - 1.0);
        float along = 1.0 - texCoord.x;
        data0 = vec4(tint.rgb, tint.a * across * along * along);
    } else if (lampKind > 0.5) {
        vec4 base = texture(tailAlbedo, texCoord);
        data0 = vec4(tint.rgb * base.rgb, tint.a * base.a);
    } else {
        vec4 base = texture(lampAlbedo, texCoord);
        data0 = vec4(tint.rgb * base.rgb + texture(lampSpecular, texCoord).rgb, tint.a * base.a);
    }
}
