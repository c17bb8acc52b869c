/*
 * Holds the starting text for each kind of canvas element, one string constant per kind.
 */
package com.alvator.ensemble.canvas

object InitialText {
  val CacheGO = "Cache"
  val ConcatGO = "Concat"
  val CubeGO = "Cube"
  val DataDropGO = "DataDrop"
  val DataSourceGO = "DataSource"
  val DataStoreGO = "DataStore"
  val DerivativeGO = "Derivative"
  val FilterGO = "Filter"
  val InputGO = "Input"
  val JoinGO = "Join"
  val NoteGO = "Note"
  val OutputGO = "Output"
  /**
   * ParametersGO starts with the text "Lookup", not "Parameters".
   */
  val ParametersGO = "Lookup"
  val ProcessorGO = "Processor"
  val ResultGO = "Result"
  val SortGO = "Sort"
  val SubFlowGO = "SubFlow"
}
