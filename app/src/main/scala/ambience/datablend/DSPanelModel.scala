/*
 * Immutable case classes carry a dataset request with column definitions, the response's columns,
 * row count, word frequencies and line-numbered errors, and a word-match request with its
 * resulting records.
 */
package ambience.datablend

object DSPanelModel {
  final case class Request(dataset : String, columnDefinitions: String)
  /**
   * With no arguments, columns, word frequencies and errors are empty lists and rows is -1.
   */
  final case class Response(columns : List[String] = List.empty, rows : Int    = -1
                                                               , wfs     : List[WordFrequency] = List.empty
                                                               , errors  : List[Error] = List.empty)
  final case class WordFrequency(pairs : List[WFPair])
  final case class WFPair(word : String, count : Int)
  final case class MatchingRecordsRequest(dataset : String, word: String, column: String, columnDefinitions: String)
  final case class MatchingRecordsState(word : String, columns : List[String], records : List[Record])
  final case class Record(idx: Int, values : List[String])
  case class Error(line : Int, msg : String)
}
