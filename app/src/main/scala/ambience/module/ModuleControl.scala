package ambience.module

/** Which product this server runs as (`ambience.product-id`): "ambience" or "repertoire". */
class ModuleControl(val productId: String) {
  def isAmbience: Boolean   = productId == "ambience"
  def isRepertoire: Boolean = productId == "repertoire"
}
