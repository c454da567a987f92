#version 150

in vec3 position;
in vec2 uv;
in vec3 normal;

uniform mat4 mcMatrix;
uniform mat4 model;

out vec3 relative;
out vec2 texCoord;
out vec3 worldNormal;

void main() {
    vec4 world = model * vec4(position, 1.0);
    relative = world.xyz;
    texCoord = uv;
    worldNormal = mat3(model) * normal;
    gl_Position = mcMatrix * world;
}
