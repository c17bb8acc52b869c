/*
 * Builds data-panel responses from the result of DataAnalysis.run, either as per-column
 * word-frequency summaries or as the records whose chosen column holds a given word. Both paths
 * run the same analysis; dsPanelMatchingRecords narrows the request to the analysis inputs and
 * then filters the records with getValidRecords.
 */
package ambience.dataMixer.editing

import ambience.datablend.DSPanelModel._
import ambience.datablend.proc.Model.Desc
import ambience.datablend.proc.Token
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task

class DSBuilder extends LoggingHelper2 {

  def dsPanel(user: User, request: Request): Task[Response] = {
    DataAnalysis.run(user, request)
      .map { analysis =>
        // Each frequency table becomes one WordFrequency of pairs in descending order, keeping the
        // analysis order of tables.
        val wfs = analysis.wordFrequencies.map(wf =>
          WordFrequency(wf.descending().map(t => WFPair(t._1, t._2)))
        )
        Response(analysis.headers, analysis.rowCount, wfs.toList)
      }
      .onErrorRecoverWith {
        // The failure message is decoded as a list of errors for the response
        case ex: Exception =>
          log.info(s"Error in dsPanel: $ex")
          val msg      = ex.getMessage
          val json     = Json.fromString(msg)
          // If the decode fails, Task.fromEither fails the task with the decoding error instead of
          // producing a Response.
          val jsonTask = Task.fromEither(json.as[List[Error]])
          jsonTask.map(errs => Response(errors = errs))
      }
  }

  /**
   * Returns fixed sample data and ignores both the user and the request.
   */
  def oldDsPanelMatchingRecords(user: User, request: MatchingRecordsRequest): Task[MatchingRecordsState] = {
    val word    = "hat"
    val columns = List("A", "B", "C")
    val records = List(
      Record(0, List("This", "And", "That")),
      Record(1, List("Some", "Other", "Values")),
      Record(2, List("That's", "All", ""))
    )
    Task(MatchingRecordsState(word, columns, records))
  }

  def dsPanelMatchingRecords(user: User, request: MatchingRecordsRequest): Task[MatchingRecordsState] = {
    // The word and column play no part in the analysis; they are applied afterwards.
    val panelRequest = Request(request.dataset, request.columnDefinitions)
    DataAnalysis.run(user, panelRequest)
      .map(matchingRecordsFromAnalysis(request.word, request.column))
  }

  /**
   * Curried so it can be passed partly applied to map.
   */
  def matchingRecordsFromAnalysis(word: String, column: String)(analysis: DataAnalysis): MatchingRecordsState = {
    val validRecords = getValidRecords(word, column, analysis)
    MatchingRecordsState(word, analysis.headers, validRecords)
  }

  def getValidRecords(word: String, column: String, analysis: DataAnalysis): List[Record] = {
    log.info(s"getValidRecords($word,$column) with headers: ${analysis.headers}")
    // An unknown column gives -1, and lift(-1) is None, so no record matches and the list is
    // empty.
    val columnIdx = analysis.headers.indexOf(column)
    val token = {
      // A word such as "42" becomes a Number token, while "hat" or "4.2" become Word tokens, so a
      // record matches only when its set holds a token of that kind.
      if (word.toIntOption.isDefined) Token.Number(word)
      else Token.Word(word)
    }
    def recordContainsToken(rec: Desc) =
      rec.words.lift(columnIdx).exists(set => set.contains(token))
    def composeRecord(desc: Desc) = {
      val descRecord = desc.original
      Record(descRecord.idx, descRecord.values.toList)
    }
    analysis.records.filter(recordContainsToken).map(composeRecord)
  }

}
