/*
 * Maps HTTP method names to the matching operation field of a PathItem by giving each method a
 * monocle Optional that reads and replaces that field. Callers pass a method string, which from
 * resolves case-insensitively to a Type. getOperation and updateOperation then go through that
 * Type's lens. An unrecognised string gives None, or leaves the PathItem unchanged.
 */
package ambience.apieditor

import ambience.apieditor.oas.{Operation, PathItem}
import monocle.Optional

object HTMLMethods {
  sealed trait Type {
    def value: String
    /**
     * The getter wraps the field in Option, so getOption yields Some of the field's own Option, or
     * None only if the field is null. The setter copies the PathItem with only that field
     * replaced, and replacing with None empties it.
     */
    def lens: Optional[PathItem, Option[Operation]] = Optional((p: PathItem) => {
      this match {
        case Get     => Option(p.get)
        case Put     => Option(p.put)
        case Post    => Option(p.post)
        case Delete  => Option(p.delete)
        case Options => Option(p.options)
        case Head    => Option(p.head)
        case Patch   => Option(p.patch)
        case Trace   => Option(p.trace)
      }
    })( op => pathItem =>
      this match {
        case Get     => pathItem.copy(get = op)
        case Put     => pathItem.copy(put = op)
        case Post    => pathItem.copy(post = op)
        case Delete  => pathItem.copy(delete = op)
        case Options => pathItem.copy(options = op)
        case Head    => pathItem.copy(head = op)
        case Patch   => pathItem.copy(patch = op)
        case Trace   => pathItem.copy(trace = op)
      }
    )
  }
  case object Get     extends Type {override val value: String = "get"}
  case object Put     extends Type {override val value: String = "put"}
  case object Post    extends Type {override val value: String = "post"}
  case object Delete  extends Type {override val value: String = "delete"}
  case object Options extends Type {override val value: String = "options"}
  case object Head    extends Type {override val value: String = "head"}
  case object Patch   extends Type {override val value: String = "patch"}
  case object Trace   extends Type {override val value: String = "trace"}

  def from(methodString: String): Option[Type] = {
    // Lowercasing makes "GET" and "Get" both resolve to Get. Each case label is a stable
    // identifier, so it matches by equality with that object's value.
    methodString.toLowerCase match {
      case Get.value => Some(Get)
      case Put.value => Some(Put)
      case Post.value => Some(Post)
      case Delete.value => Some(Delete)
      case Options.value => Some(Options)
      case Head.value => Some(Head)
      case Patch.value => Some(Patch)
      case Trace.value => Some(Trace)
      case _ => None
    }
  }

  def getOperation(pathItem: PathItem, methodString: String): Option[Operation] = {
    from(methodString) match {
      // flatten merges the lens's outer Option with the field's Option, so an absent operation
      // gives None.
      case Some(method) => method.lens.getOption(pathItem).flatten
      case None => None
    }
  }

  def updateOperation(pathItem: PathItem, methodString: String, value: Option[Operation]): PathItem = {
    from(methodString) match {
      case Some(method) => method.lens.replace(value)(pathItem)
      case None => pathItem
    }
  }

  val methods: Seq[String] = Seq(Get.value, Put.value, Post.value, Delete.value, Options.value, Head.value, Patch.value, Trace.value)
}
