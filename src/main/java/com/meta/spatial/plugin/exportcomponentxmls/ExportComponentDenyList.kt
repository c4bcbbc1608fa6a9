package com.meta.spatial.plugin.exportcomponentxmls

/*
 Files blocked from being exported from a dependency's components/ folder into
 the generated components directory, keyed by (library name, xmlFileName).
*/
val COMPONENT_DENY_LIST =
    setOf(
        "meta-spatial-sdk-toolkit" to "Transform.xml",
        "meta-spatial-sdk-toolkit" to "TransformParent.xml",
        "meta-spatial-sdk-toolkit" to "Mesh.xml",
        "meta-spatial-sdk-toolkit" to "Scale.xml",
        "meta-spatial-sdk-toolkit" to "Named.xml",
        "meta-spatial-sdk-toolkit" to "GLXF.xml",
        "meta-spatial-sdk-toolkit" to "GLXFRoot.xml",
        "meta-spatial-sdk-toolkit" to "MeshMaterialOverrides.xml",
        "meta-spatial-sdk-toolkit" to "Material.xml",
        "meta-spatial-sdk-toolkit" to "LoadScene.xml",
        "meta-spatial-sdk-toolkit" to "Anchor.xml",
        "meta-spatial-sdk-mruk" to "MRUKAnchor.xml",
        "meta-spatial-sdk-mruk" to "MRUKPlane.xml",
        "meta-spatial-sdk-mruk" to "MRUKVolume.xml",
        "meta-spatial-sdk-mruk" to "AnchorProcMeshInfo.xml",
    )
