#version 450
#extension GL_GOOGLE_include_directive : enable
#include "common.glsl"

layout(location = 0) in vec3 inColor;
layout(location = 0) out vec4 outFragColor;

void main() {
  outFragColor = vec4(spatialTint(inColor), 1.0);
}
