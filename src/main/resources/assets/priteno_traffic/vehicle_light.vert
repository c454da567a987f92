#version 150

in vec3 position;
in vec2 uv;
in vec4 color;
in float kind;

uniform mat4 mcMatrix;

out vec3 relative;
out vec2 texCoord;
out vec4 tint;
out float lampKind;

void main() {
    relative = position;
    texCoord = uv;
    tint = color;
    lampKind = kind;
    gl_Position = mcMatrix * vec4(position, 1.0);
}
