/*
 * An ETL step that passes each incoming record's binary "bytes" field, with its filename and MIME
 * type, to UploadHelper.upload under the step's settings and the job owner's account, then emits
 * one summary record. build decodes the step JSON into Info and hands back a flow bound to run,
 * while buildPanel and savePanel convert the same Info to and from an editor panel. run resolves
 * the owner once, folds the extracted ByteInfo values through write into a State accumulator, and
 * buildResult turns the final State into file details, download links, totals and elapsed time.
 */
package ambience.ud.etl.upload

import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Flow}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.panel.Panel
import ambience.panel.Panel.CheckboxGroupChoice
import ambience.framework.UserRoleInfo2
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.ud.UploadManager
import cats.implicits.*
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.Error
import com.alvator.json.JsonLens.*
import com.alvator.mongodb.MongoDB
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monocle.Optional
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString, BsonValue}
import org.mongodb.scala.MongoCollection
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.collection.immutable.Document
import org.owasp.encoder.Encode

import scala.concurrent.ExecutionContext

object Upload extends PanelBuilder with LoggingHelper2:

  /**
   * Reads the string _id from the JSON returned by an upload; when it is absent, write records an
   * empty id.
   */
  val Id: Optional[Json, String] = root._id.string

  val clock: Clock = Elixir.get[Clock]
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  implicit val exeCxt: ExecutionContext  = mongoDB.sysConfig.exeCxt
  lazy val usersDB: MongoCollection[Document] = mongoDB.admin.getCollection("Users")

  lazy val docManager = new UploadManager()

  final case class ByteInfo(filename: String, mimeType: String, bin: BsonBinary)
  /**
   * start is taken from the clock when State() is constructed in run, so elapsedTime covers the
   * uploads and not the lookup of the user.
   */
  final case class State(files: List[FileInfo] = Nil, start: Long = clock.now, count: Long = 0, length: Long = 0)
  final case class FileInfo(id: String, filename: String, mimeType: String, length: Long)
  final case class Info(category: String = "", description: String = "", overwrite: Boolean = false, roles: List[String] = Nil)

  val stepType: ETLStepType = ETLStepType("upload.Upload")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step, _),
      info => from => run(cxt)(info)(from)
    )

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    UserRoleInfo2.load.flatMap(urInfo => {
      // A step whose JSON does not decode opens with blank defaults instead of failing the panel.
      val info = step.json.as[Info].toOption.getOrElse(Info())
      import PanelItem.*
      val category = text      ("category",    "Category",    info.category   )
      val desc     = text      ("description", "Description", info.description)
      val overwrite= checkbox  ("overwrite",   "Overwrite",   info.overwrite  )
      val choices  = urInfo.roles.map(r => CheckboxGroupChoice(r._2.name, r._2.id)).toList.sortBy(_.label)
      val roles    = checkboxgroup("roles",    "Roles",       info.roles, choices, 2)
      Task(Panel(category::desc::overwrite::roles::Nil))
    })

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    val close: Task[Unit] = Task { log.info("Finished uploading file") }

    // A missing or disabled owner fails the stream before any input is consumed.
    Observable.fromTask(getUser(cxt.credentials.owner)).flatMap {
      case Left(err) => Observable.raiseError(new Exception(err.msg))
      // foldLeft only chains flatMaps onto one Observable[State]; uploads run one at a time, in
      // input order, once buildResult's flatMap subscribes after all input is read. With no files,
      // State() is emitted and the summary has count 0.
      case Right(user) => getByteInfo(from)
        .foldLeft(Observable(State()))(write(user, info))
        .flatMap(buildResult(info))
        .doOnComplete(close)
    }
  }

  /**
   * Records without a BsonBinary "bytes" value are dropped silently, and a missing filename or
   * mimeType becomes "".
   */
  val getByteInfo: Flow[ETLRecord, ByteInfo] = _.flatMap(doc => doc.get[BsonValue]("bytes") match {
    case Some(bin: BsonBinary) =>
      val mimeType: String = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("")
      val filename: String = doc.get[BsonString]("filename").map(_.getValue).getOrElse("")
      Observable.now(ByteInfo(filename, mimeType, bin))
    case _ => Observable.empty
  })

  def write(user: User, info: Info)(s: Observable[State], byteInfo: ByteInfo): Observable[State] =
    s.flatMap(state => {
      Observable.fromTask(UploadHelper.upload(info, byteInfo, user)).flatMap {
        // One failed upload ends the whole stream with an error, so no summary record is produced.
        case Left(err) => Observable.raiseError(new Exception(err.msg))
        case Right(json) =>
          // The filename is trimmed only for the summary. For example, a 1024-byte file adds 1 to
          // count and 1024 to length.
          val fi = FileInfo(Id.getOption(json).getOrElse(""), byteInfo.filename.trim, byteInfo.mimeType, byteInfo.bin.getData.length)
          Observable.now(state.copy(
            files = state.files ++ List(fi),
            count = state.count + 1,
            length = state.length + byteInfo.bin.getData.length
          ))
      }
  })

  def buildResult(info: Info)(fs: Observable[State]): Observable[ETLRecord] =
    fs.map(s => {
      val elapsedTime = clock.now - s.start

      val files = s.files.map(f => ETLRecord(
        "filename" -> f.filename,
        "mimeType" -> f.mimeType,
        "length"   -> BsonInt64(f.length))
      )

      val hyperlinks = s.files.map(f => {
        // For filename "a b.pdf" and category "x", the url is
        // "download/file?name=a%20b.pdf&category=x&inline=true"; an empty category omits that
        // parameter.
        val cat = if (info.category.nonEmpty) s"&category=${encode(info.category)}" else ""
        val url = s"download/file?name=${encode(f.filename)}$cat&inline=true"
        ETLRecord("name" -> f.filename, "url" -> url)
      })

      ETLRecord(
        "hyperlinks"  -> hyperlinks,
        "files"       -> files,
        "count"       -> BsonInt64(s.count),
        "length"      -> BsonInt64(s.length),
        "elapsedTime" -> BsonInt64(elapsedTime)
      )

    })

  def encode(s: String): String = Encode.forUriComponent(s)

  def getUser(name: String): Task[Either[LogMessage, User]] =
    // filterEnabled makes a disabled user look the same as an unknown one: both give "user not
    // found " followed by the name.
    UserDB.filterEnabled(Elixir.get[UserDB].getUserByName(name)).map(_.toRight(Error("user not found " + name)))
