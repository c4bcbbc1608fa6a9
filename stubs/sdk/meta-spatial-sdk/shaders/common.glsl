// Shared declarations of the SDK's shaders.
#define SPATIAL_PI 3.14159265
vec3 spatialTint(vec3 color) { return color * 0.5 + 0.5; }
