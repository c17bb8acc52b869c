/*
 * Identifies an item and the one item it depends on.
 */
package ambience.task

trait Dependent:
  def _id: String
  def dependsOnId: String
