#version 450
#extension GL_GOOGLE_include_directive : enable
#include "common.glsl"

layout(location = 0) in vec3 inPosition;
layout(location = 0) out vec3 outColor;

void main() {
  outColor = spatialTint(inPosition);
  gl_Position = vec4(inPosition, 1.0);
}
