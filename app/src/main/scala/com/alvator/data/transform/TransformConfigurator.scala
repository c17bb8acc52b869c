package com.alvator.data.transform

import com.alvator.data.Transform

/**
 * Registers the record transforms of this package under their type names; one is built when
 * composite definitions are first used.
 */
class TransformConfigurator {
  Transform.register(ConstantTransform.TypeName, ConstantTransform)
  Transform.register(RenameTransform.TypeName, RenameTransform)
  Transform.register(ReorderTransform.TypeName, ReorderTransform)
  Transform.register(RetainTransform.TypeName, RetainTransform)
  Transform.register(UnpivotTransform.TypeName, UnpivotTransform)
  Transform.register(ProjectionTransform.TypeName, ProjectionTransform)
  Transform.register(ClusterTransform.TypeName, ClusterTransform)
}
