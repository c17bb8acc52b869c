package ambience
package a4migration

/**
 * Codes are plain distinct Ints, so callers compare by value.
 */
object Action {

  // Kinds of results from checking whether we can modify a path.
  val Error      = 0 // a fatal error
  val CanUpdate  = 1 // update ownership
  val ACLPresent = 2 // can't update; it already has custom ACEs
  val NotFound   = 3 // the path wasn't found
  val IsFile     = 4 // the path is a file, not a folder

}
