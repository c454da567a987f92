#version 150

in vec3 position;
in vec4 color;
in vec3 featherUv;

uniform mat4 mcMatrix;

out vec3 relative;
out vec4 tint;
out vec3 feather;

void main() {
    relative = position;
    tint = color;
    feather = featherUv;
    gl_Position = mcMatrix * vec4(position, 1.0);
}
