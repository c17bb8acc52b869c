/*
 * Exports one dashboard and the data behind it into a zip file in a fresh temporary directory.
 * run() looks the dashboard up by id and writes its JSON, then decodes its pages into views and
 * writes each view's Datasets document. Each dataset is then followed to its data: a MongoDB
 * dataset contributes every record of its collection, and an ETL dataset contributes its ChainSets
 * document. Every database lookup blocks for at most ten seconds, and the `seen` set shared by the
 * load methods keeps a collection or chainset from being written twice. The companion object holds
 * the JSON shapes, the MongoDB handle and a listing of all dashboards.
 */
package ambience.developer

import ambience.developer.DBUtils.getCollection
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.BsonUtils.toByteArray
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.generic.auto._, io.circe.parser.{decode, parse}
import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Projections}
import org.mongodb.scala.{Document, ObservableFuture}
import scala.collection.mutable.HashSet
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.{FiniteDuration, SECONDS}

/**
 * Construct with a dashboard `_id`, call run() once, and read the returned file.
 */
class ExportDashboard(dashboardId: String) {
  import ExportDashboard._

  /**
   * Each instance gets its own directory under java.io.tmpdir, so two exports of the same
   * dashboard never write to the same path.
   */
  private val tmpDir  = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath, "dashboard-").toFile
  private val tmpFile = new File(tmpDir, s"""dashboard-$dashboardId.zip""")
  /**
   * The zip file is created and opened when `run()` first writes to it, and `run()` closes it, so
   * each instance serves a single export.
   */
  private lazy val zipFile = new ZipOutputStream(new FileOutputStream(tmpFile))

  /**
   * MongoDB datasets are compared by case-class equality, ETL datasets by chainset. Views that share a database and collection (or a
   * chainset) are written to the zip only once.
   */
  private val seen = new HashSet[ExportDashboard.Dataset]

  /**
   * Yields Left when the dashboard is missing or any dataset lookup reports an error, and Right
   * with the finished zip otherwise. A thrown exception, such as a timeout or unparsable JSON,
   * fails the Task instead.
   */
  def run(): Task[Either[LogMessage, File]] = {
    val dashboards = new RichMongoCollection(mongoDB.database.getCollection("Dashboards"))

    dashboards.findO(Filters.eq("_id", BsonString(dashboardId))).firstOptionL
      .map {
        case Some(dash) => {
          val name = dash.get[BsonString]("name").getOrElse("<Missing Name>")

          // The dashboard itself goes in first, pretty-printed, under Dashboards/<id>.
          zipFile.putNextEntry(new ZipEntry(s"""Dashboards/$dashboardId"""))
          zipFile.write(getBytes(dash))
          zipFile.closeEntry()

          // The zip is closed on both branches, so even on Left the file is a complete archive of
          // everything written before the error.
          run(dash) match {
            case LogMessage.None => {
              zipFile.close()
              log.info(s"""Finished building $name ${tmpFile.getAbsolutePath()}""")
              Right(tmpFile)
            }
            case err => {
              zipFile.close()
              log.info(s"""Failed building $name ${tmpFile.getAbsolutePath()}""")
              log(err)
              Left(err)
            }
          }
        }
        case None => Left(LogMessage.Error(s"""Dashboard $dashboardId not found"""))
      }
      .doOnFinish {
        // This case is a failure, where the stream may still be open. It is closed here, and any
        // error from that close is dropped so the Task reports the original failure.
        case Some(_) => Task(zipFile.close()).attempt.map(_ => ())
        case None    => Task.unit
      }
  }

  def run(dashboard: Document): LogMessage =
    decode[Dashboard](dashboard.toJson()) match {
      case  Right(dash) => {
        // Views are gathered from all pages into a set, so a dataset and subset pair shown on
        // several pages is handled once.
        val allViews = dash.pages.values.flatMap(_.views.map(_.view)).toSet

        runViews(allViews)
        runViewDS(allViews)
      }
      case Left(err) => LogMessage.Error(err.getMessage())
    }

  def runViews(views: Set[DashboardViewJson]): LogMessage = {
    log.info(s"""runViews with ${views.size} views""")
    val datasets = mongoDB.database.getCollection("Datasets")
    val msgs = views
      .map(view => {
        val name =
          // The Datasets name joins dataset and subset with a colon, while the zip entry uses a
          // tilde. For example, view ("sales", "east") looks up "sales:east" and is stored as
          // Datasets/sales~east. With an empty subset, both are just "sales".
          if (view.subsetName != "") s"${view.datasetName}:${view.subsetName}"
          else view.datasetName

        await(datasets.find(Filters.eq("name", BsonString(name))).toFuture()) match {
          case ds if !ds.isEmpty => {
            val zipName =
              if (view.subsetName != "") s"${view.datasetName}~${view.subsetName}"
              else view.datasetName
            zipFile.putNextEntry(new ZipEntry(s"""Datasets/$zipName"""))
            zipFile.write(getBytes(ds.head))
            zipFile.closeEntry()
            LogMessage.None
          }
          case _ => LogMessage.Error(s"""Dataset $name not found""")
        }
      })
    LogMessage.merge(msgs.toList)
  }

  /**
   * Looks up the same Datasets documents again, this time to export the data they point to. A view
   * whose dataset and subset names are both empty is skipped rather than reported.
   */
  def runViewDS(views: Set[DashboardViewJson]): LogMessage = {
    log.info(s"""runViewDS with ${views.size} views""")
    val datasets = mongoDB.database.getCollection("Datasets")
    val msgs = views
      .map(view => {
        val name =
          if (view.subsetName != "") s"${view.datasetName}:${view.subsetName}"
          else view.datasetName

        if (name.nonEmpty) {
          await(datasets.find(Filters.eq("name", BsonString(name))).toFuture()) match {
            case ds if !ds.isEmpty => runDS(ds.head)
            case _ => LogMessage.Error(s"""Dataset $name not found""")
          }
        } else LogMessage.None
      })

    LogMessage.merge(msgs.toList)
  }

  def runDS(ds: Document): LogMessage = {
    // A document without a string datasetType is treated as MongoDB.
    val datasetType = ds.get[BsonString]("datasetType").map(_.getValue).getOrElse("MongoDB")

    datasetType match {
      case "MongoDB" => {
        decode[MongoDBDataset](ds.toJson) match {
          case Right(mdb) => load(mdb)
          case Left(err) => LogMessage.Error(s"""Can't decode MongoDB dataset from ${ds.toJson()}: $err""")
        }
      }
      case "ETL" => {
        decode[ETLDataset](ds.toJson) match {
          case Right(etl) => load(etl)
          case Left(err) => LogMessage.Error(s"""Can't decode ETL dataset from ${ds.toJson()}: $err""")
        }
      }
      case x => LogMessage.Error(s"""Unexpected datasetType: $x""")
    }
  }

  def load(mdb: MongoDBDataset): LogMessage = {
    // A dataset missing its database or collection name contributes nothing and still counts as
    // success.
    if (!mdb.database.isEmpty && !mdb.collection.isEmpty && !seen.contains(mdb)) {
      log.info(s"""Loading Collection ${mdb.database} ${mdb.collection}""")
      seen += mdb

      val cltn = getCollection(mdb.database, mdb.collection)
      // The whole collection is read in one query and written as a single entry,
      // MongoDB/<database>/<collection>.
      val records = await(cltn.find().toFuture())
      val zipName = s"""MongoDB/${mdb.database}/${mdb.collection}"""

      zipFile.putNextEntry(new ZipEntry(zipName))
      zipFile.write(toByteArray(records))
      zipFile.closeEntry()
    }
    LogMessage.None
  }

  def load(etl: ETLDataset): LogMessage = {
    // Chainsets are matched by name alone, so ETL datasets that differ only in chain share one
    // entry.
    if (!etl.chainset.isEmpty && !seen.exists { case ETLDataset(_, cs, _) => cs == etl.chainset; case _ => false }) {
      // Recorded before the lookup, so a missing chainset is reported only for the first dataset
      // that names it.
      seen += etl
      log.info(s"""Loading Chainset ${etl.chainset}""")

      val cltn = mongoDB.database.getCollection("ChainSets")

      await(cltn.find(Filters.eq("name", BsonString(etl.chainset))).toFuture()) match {
        case cs if !cs.isEmpty => {
          zipFile.putNextEntry(new ZipEntry(s"""ChainSets/${etl.chainset}"""))
          zipFile.write(getBytes(cs.head))
          zipFile.closeEntry()
          LogMessage.None
        }
        case _ => LogMessage.Error(s"""Chainset ${etl.chainset} not found""")
      }
    } else
      LogMessage.None
  }

  /**
   * Round-trips the document's JSON through circe to store it indented by two spaces in UTF-8.
   * JSON that the parser rejects throws an exception, which fails the export.
   */
  def getBytes(doc: Document): Array[Byte] =
    parse(doc.toJson()) match {
      case Right(json) => json.spaces2.getBytes("UTF-8")
      case Left(err) => {
        val msg = s"""Can't parse json from doc: ${doc.toJson()}: $err"""
        throw new RuntimeException(msg)
      }
    }

  /**
   * Blocks the calling thread. A query that takes longer than ten seconds throws a
   * TimeoutException out of the current step.
   */
  def await[T](f: Future[T]): T = Await.result(f, FiniteDuration(10L, SECONDS))
}

object ExportDashboard extends LoggingHelper2 {
  /**
   * These are the shapes circe's automatic derivation decodes from dashboard JSON. A missing
   * field, such as a view without subsetName, makes decoding fail, and run(dashboard) then returns
   * an Error.
   */
  final case class Dashboard(pages: Map[String, DashboardPage])
  final case class DashboardPage(name: String, views: List[DashboardView])
  final case class DashboardView(view: DashboardViewJson)
  final case class DashboardViewJson(datasetName: String, subsetName: String)

  /**
   * These are the two dataset kinds that runDS decodes, and they are also what `seen` stores.
   */
  sealed trait Dataset
  final case class MongoDBDataset(datasetType: String, database: String, collection: String) extends Dataset
  final case class ETLDataset(datasetType: String, chainset: String, chain: String) extends Dataset

  /**
   * Resolved on first use and shared by all instances.
   */
  lazy val mongoDB = Elixir.get[MongoDB]

  /**
   * Maps each dashboard's name to its `_id`. Documents whose `_id` or name is not a string are
   * left out, and when names repeat only one id is kept.
   */
  def getDashboards(): Task[Map[String, String]] = {
    val dashboards = mongoDB.database.getCollection("Dashboards")
    Task.fromFuture(dashboards.find().projection(Projections.include("_id", "name")).toFuture())
      .map { docs =>
        docs.flatMap{ doc =>
          for {
            id   <- doc.get[BsonString]("_id").map(_.getValue)
            name <- doc.get[BsonString]("name").map(_.getValue)
          } yield (name, id)
        }.toMap
      }
  }
}
