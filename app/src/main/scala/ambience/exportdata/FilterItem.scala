/*
 * One filter condition whose name, operator, data type and value are all stored as strings.
 */
package ambience.exportdata

final case class FilterItem(name: String, op: String, dataType: String, value: String)
