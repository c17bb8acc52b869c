/*
 * Builds and runs the row-producing stream for an ad hoc report, returning a Long summed from the
 * temp collection writes. The entry runStream(cxt) fetches distinct group value combinations,
 * turns them into selector documents and consumers, clears the temp collection, then runs them.
 * StandardConsumers all read one shared data stream; MongoDBConsumers execute their own queries in
 * parallel blocks. Every step yields Either[LogMessage, _] wrapped in EitherT, so the first Left
 * skips the remaining steps. Both consumer kinds pass their output through one shared ElxIdxUtil
 * before writing.
 */
package ambience.adhocreport.report.stream

import cats.data.EitherT
import cats.implicits._
import ambience.adhocreport.AdHocReportModule.AdhocReportContext
import ambience.adhocreport.Model.{ColumnProperties, DimField, FieldFunction, FieldName, ReportRequest, Summary}
import ambience.adhocreport.report.Path2
import ambience.adhocreport.report.db.AdhocReportDB
import ambience.adhocreport.report.stream.Consumer.{Context, Field, SSC, WildCard}
import ambience.adhocreport.report.stream.DataHelper.{BatchLimit, fetchUniqueGroupRecords, fetchUniqueGroupRecordsWithSortFields}
import ambience.adhocreport.report.stream.consumers.Count
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.Error
import com.alvator.mongodb.BsonUtils
import monix.reactive.Observable
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

trait StreamProcessor extends ConsumerBuilder with LoggingHelper2{

  /**
   * Entry point; overloads the consumer-list runStream below. If the group fetch returns Left, no
   * consumers are built and the temp collection is left untouched.
   */
  def runStream(cxt: AdhocReportContext): Task[Either[LogMessage, Long]] =
    (
      for {
        _ <- logT("Fetching Unique Groups")
        uniqueGrs <- EitherT(fetchUniqueGroups(cxt))
        _ <- logT("Running stream")
        totalDocs <- EitherT(doRunStream(buildConsumers(uniqueGrs, cxt.request), cxt))
      } yield totalDocs
      ).value

  def fetchUniqueGroups(cxt: AdhocReportContext): Task[Either[LogMessage, List[Document]]] = cxt.request.groups match {
    // Without groups there is nothing to enumerate, so no query is made.
    case Nil => Task(Right(Nil).withLeft[LogMessage])
    case _ => (
      for {
        _ <- logT("Fetching groups")
        // Two queries are made: with and without sort fields. Only the sort-field result is
        // returned, and a size mismatch between them is only warned about.
        uniqueGrs1 <- EitherT(fetchUniqueGroupRecordsWithSortFields(cxt))
        uniqueGrs2 <- EitherT(fetchUniqueGroupRecords(cxt))
        _ <- logT(s"${uniqueGrs1.size} groups found")
        // A mismatch still yields Right, so the stream runs on uniqueGrs1.
        _ <- EitherT(Task.now(if (uniqueGrs1.size != uniqueGrs2.size) {
          val warn = "Problem found with one or more Group Sort Fields. The values of the group and its sort field must give a 1 to 1 mapping."
          log.warn(warn)
          logUniqueGroupMapping(cxt.request, uniqueGrs1)
          Right(()).withLeft[LogMessage]
        } else Right(())))
      } yield uniqueGrs1
      ).value
  }

  // Logs every group field whose values do not map 1 to 1 onto its sort field values
  def logUniqueGroupMapping(request: ReportRequest, uniqueGrs1: List[Document]): Unit = {
    // Flattens each group/sort pair into both key names, so each group document keeps only those
    // keys.
    val fs: List[String] = request.sortFieldMap.flatMap { case (f, sf) => List(f.value, sf.value)}.toList
    val ugs: List[Map[String, String]] = uniqueGrs1.map(_.filterKeys(fs.contains))
      .map(d => d.map{case (f, v) => f -> BsonUtils.asString(v)}.toMap)
    request.sortFieldMap.foreach{
      case (f0, sf0) =>
        val f = f0.value
        val sf = sf0.value
        // Missing keys read as "". Example: group value A seen with sort values 1 and 2 gives A ->
        // (1,2), which fails the size-1 check and is logged.
        val fValues = ugs.map(m => (m.getOrElse(f, ""), m.getOrElse(sf, "")))
          .groupBy(_._1).map(t => t._1 -> t._2.map(_._2).distinct.sorted)
        if (! fValues.forall(_._2.size == 1)) {
          log.warn(s"Field=${f} with SortField=${sf}")
          log.warn(s"Mapping=${fValues.map(m => s"${m._1} -> ${m._2.mkString("(", ",", ")")}").mkString("[", ",", "]")}")
        }
    }
  }

  def buildConsumers(uniqueGrs: List[Document], request: ReportRequest): List[Consumer] = {
    // Selectors drive the consumers. With no groups and no fields there is a single wildcard on
    // _id. With fields but no groups there is one document with every field set to the wildcard.
    val selectors = (request.groups, request.fields) match {
      case (Nil, Nil) =>
        List(Document("_id" -> BsonString(WildCard)))
      case (Nil, _) =>
        buildSelectorsWithNoGroup(request.fieldsIdHandled)
      case _ => buildSelectors(uniqueGrs, request)
    }
    val sortFieldMap = request.sortFieldMap
    (request.groups, request.fields) match {
      case (Nil, Nil) =>
        buildConsumerNoGroupNoField(selectors, request.cltnName)
      case (_, Nil) =>
        // Groups without fields still need a value column, so a Count on _id is made up.
        val field = DimField(FieldName("_id"), ColumnProperties(), FieldFunction("Count"))
        buildConsumers(buildContext(request, List(field), selectors, sortFieldMap))
      case _ => buildConsumers(buildContext(request, request.fields, selectors, sortFieldMap))
    }
  }

  def buildConsumerNoGroupNoField(selectors: List[Document], cltnName: String): List[Consumer] = {
    // Uses the first selector, or an empty document when there is none.
    val sc: SSC = Count(Field("_id"), selectors.headOption.getOrElse(Document()), RowType.AllHeader)
    val consumer = sc(Context(0, Nil, Nil, cltnName, Nil))
    List(consumer)
  }

  def buildSelectorsWithNoGroup(fields: List[DimField]): List[Document] =
    List(fields.foldLeft(Document())((doc, field) => doc.updated(field.name, BsonString(WildCard))))

  def buildSelectors(docs: List[Document], request: ReportRequest): List[Document] = {
    def getSortField(request: ReportRequest, group: List[String]): List[String] =
      group.flatMap(g => request.sortFieldMap.get(FieldName(g)).map(_.value))

    val groups = request.groupNamesIdHandled
    // Prefixes of the group list: groups [a,b,c] give [a], [a,b], [a,b,c]. Each unique document is
    // projected onto every prefix plus its sort fields. distinct then folds repeats, so two
    // documents sharing a give one [a] selector.
    val groupsPaths = (1 to groups.size).map(n => groups.take(n)).toList
    val newDocs = for {
      doc <- docs
      groups <- groupsPaths
    } yield {
      val paths = groups ++ getSortField(request, groups)
      doc.filterKeys(paths.contains)
    }
    newDocs.distinct
  }

  def doRunStream(consumers: List[Consumer], cxt: AdhocReportContext): Task[Either[LogMessage, Long]] =
    for {
      // Cleared first so rows from an earlier run don't mix with the new ones.
      _ <- AdhocReportDB.clearTempCltn(cxt.request.cltnName)
      stream <- runStream(consumers, cxt)
    } yield stream

  def runStream(consumers: List[Consumer], cxt: AdhocReportContext): Task[Either[LogMessage, Long]] = {

    // Shared by both streams so all written documents pass through one instance.
    val elxIdxUtil = new ElxIdxUtil

    (
      for {
        _ <- logT(s"runStream called with ${consumers.size} Consumers")
        // Standard consumers run first; MongoDB consumers start only if that returns Right.
        s1 <- EitherT(runStandardStream(cxt, consumers.collect{case x: StandardConsumer => x}, elxIdxUtil))
        s2 <- EitherT(runMongoDBStream(cxt.request, consumers.collect{case x: MongoDBConsumer => x}, elxIdxUtil))
      } yield s1 + s2
      ).value
  }

  def runStandardStream(cxt: AdhocReportContext, consumers: List[StandardConsumer], elxIdxUtil: ElxIdxUtil): Task[Either[LogMessage, Long]] = {
    val res: Observable[Either[LogMessage, Long]] = (
      for {
        _ <- logO(s"running ${consumers.size} StandardConsumer with batch=${BatchLimit}")
        l <- EitherT(
          DataHelper.getData(cxt).publishSelector{ hot =>
            val ss: List[Observable[Document]] = consumers.map(_.run(hot))
            Observable.apply(ss:_*).mergeMap(identity)
          }
            .map(elxIdxUtil.docInsertElxId)
            .bufferTumbling(BatchLimit)
            .flatMap(AdhocReportDB.writeToTempCltnO(cxt.request.cltnName))
        )
      } yield l
      ).value

    // Every result is collected. Any Left turns the whole outcome into one merged error; otherwise
    // the counts are summed.
    res.toListL.map(_.separate).map{
      case (Nil, rights) => Right(rights.foldLeft(0L)(_+_)).withLeft
      case (lefts, _) => Left(LogMessage.merge(lefts))
    }
  }

  def runMongoDBStream(request: ReportRequest, consumers: List[MongoDBConsumer], elxIdxUtil: ElxIdxUtil): Task[Either[LogMessage, Long]] = {

    val batch = calcBatchCount(consumers)

    def execute(): List[Task[Either[LogMessage, Long]]] =
      // sliding(batch, batch) cuts non-overlapping blocks. Each block's queries run in parallel,
      // and their documents are written together.
      consumers.map(_.execute()).sliding(batch, batch).map(block => {
        Task.parSequence(block).flatMap { eithers =>
          val (lefts, rights) = eithers.separate
          lefts match {
            case Nil =>
              val docs2: List[Document] = rights.map(elxIdxUtil.docInsertElxId)
              AdhocReportDB.writeToTempCltnT(request.cltnName)(docs2)
            // A failure anywhere in a block skips that block's write.
            case _ => Task.now(Left(LogMessage.merge(lefts.map(Error(_)))))
          }
        }
      }).toList

    (
      for {
        _ <- logT(s"Running ${consumers.size} MongoDBConsumers with batch=${batch}")
        count <- EitherT(for {
          // Task.sequence runs the blocks one after another, not in parallel.
          eithers <- Task.sequence(execute())
        } yield {
        val (lefts, rights) = eithers.separate
        lefts match {
          case Nil =>
            Right(rights.foldLeft(0L)(_ + _)).withLeft[LogMessage]
          case _ => Left(LogMessage.merge(lefts))
          }
        })
        _ <- EitherT(request.layoutType match {
          // For Summary layout, group rows are deleted once the MongoDB results are written, but
          // only if such consumers ran.
          case Summary if consumers.nonEmpty => AdhocReportDB.deleteGroupRowsT(request.cltnName)
          case _ => Task(Right(()))
        })
      } yield count
      ).value
  }

  def calcBatchCount(consumers: List[MongoDBConsumer]): Int = {
    val total = consumers.map(_.callCount).foldLeft(0)(_ + _)
    // With total 0 (no consumers) this returns BatchLimit and never divides by zero. Example:
    // total 250, BatchLimit 100 gives round(250 / 2.5) = 100.
    if (total < BatchLimit) BatchLimit else Math.round(total.toFloat/(total.toFloat/BatchLimit.toFloat))
  }

  def buildContext(request: ReportRequest, fields: List[DimField], selectors: List[Document], sortFieldMap: Map[FieldName, FieldName]): ConsumerBuildContext =
    ConsumerBuildContext(new IndexManager(), selectors, request.groupNamesIdHandled, fields, request.cltnName,
      request.layoutType, sortFieldMap, request.derivatives)

  def docToPath(groups: List[String])(doc: Document): String =
    Path2(doc, groups).toString

  def logO(msg: String): EitherT[Observable, LogMessage, Unit] =
    EitherT(Observable.now(Right(log.info(msg)).withLeft[LogMessage]))

  /**
   * Task.now is strict, so log.info runs when logT is called, not when the Task runs. Inside a
   * for-comprehension that is still in step order.
   */
  def logT(msg: String): EitherT[Task, LogMessage, Unit] =
    EitherT(Task.now(Right(log.info(msg)).withLeft[LogMessage]))
}
