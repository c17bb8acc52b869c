package ambience.adhocreport.report.stream

import ambience.adhocreport.report.stream.Consumer.Context
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Runs the standard consumers of a report over the same records and emits their rows in the order the
 * report shows them, which is the order their elxIdx is given in: the report's header rows, then per
 * group path its header rows, its data rows (in the records' order, already sorted by group) and its
 * footer rows, deepest group first, then the report's footer rows. The header and footer rows of one
 * path come in field order, the order in which the renderer merges them into one row.
 */
final class OrderedConsumers(consumers: List[StandardConsumer], val cxt: Context) extends StandardConsumer {
  val selector: Document           = Document()
  val rowType: RowType.RowType     = RowType.Unknown

  private val groupNames = cxt.groups.map(_.value)
  private val fieldNames = cxt.fields.map(_.value)

  def consumer(docs: Observable[Document]): Observable[Document] =
    Observable.fromIterable(consumers)
      .mergeMap(_.run(docs))
      .foldLeft(Vector.empty[Document])(_ :+ _)
      .flatMap(all => Observable.fromIterable(order(all)))

  private def typeOf(doc: Document): RowType.RowType =
    doc.get[org.bson.BsonString]("type").map(t => RowType.toRowType(t.getValue)).getOrElse(RowType.Unknown)

  private def levelOf(doc: Document): Int =
    doc.get[org.bson.BsonInt32]("level").map(_.getValue).getOrElse(-1)

  private def path(doc: Document, depth: Int): List[Option[BsonValue]] =
    groupNames.take(depth).map(g => doc.get[BsonValue](g))

  private def fieldIdx(doc: Document): Int =
    doc.get[org.bson.BsonString]("field").map(f => fieldNames.indexOf(f.getValue)).getOrElse(-1)

  def order(all: Vector[Document]): List[Document] = {
    val (rows, fnRows) = all.partition(d => typeOf(d) == RowType.Row)
    var left = fnRows.sortBy(fieldIdx).toList
    def take(p: Document => Boolean): List[Document] = {
      val (taken, rest) = left.partition(p)
      left = rest
      taken
    }
    def bands(rowType: RowType.RowType, p: List[Option[BsonValue]]): List[Document] =
      take(d => typeOf(d) == rowType && levelOf(d) == p.size && path(d, p.size) == p)

    val out = List.newBuilder[Document]
    out ++= take(d => typeOf(d) == RowType.AllHeader)
    val depth = groupNames.size
    var prev: Option[List[Option[BsonValue]]] = None
    rows.foreach { row =>
      val p      = path(row, depth)
      val common = prev.map(q => q.zip(p).takeWhile { case (a, b) => a == b }.size).getOrElse(0)
      prev.foreach(q => if (common < depth) (depth to common + 1 by -1).foreach(l => out ++= bands(RowType.Footer, q.take(l))))
      if (prev.isEmpty || common < depth) (common + 1 to depth).foreach(l => out ++= bands(RowType.Header, p.take(l)))
      out += row
      prev = Some(p)
    }
    prev.foreach(q => (depth to 1 by -1).foreach(l => out ++= bands(RowType.Footer, q.take(l))))
    val allFooters = take(d => typeOf(d) == RowType.AllFooter)
    // without groups the footers stand below all rows; any band without rows keeps its field order
    out ++= left
    out ++= allFooters
    out.result()
  }
}
