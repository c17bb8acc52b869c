/*
 * Runs the messages module: it defines the send and delete privileges and the JavaScript launcher
 * templates, registers the message API instances, and on the first Ready event runs the data patch
 * once. Every route except the code loader's is wrapped in withModUser(id) before its handler
 * runs. Sending reads form items into a Message and passes it to the sender. Attachments are read
 * in two steps: first the stored message, then the attachment inside its store. The database
 * classes, managers and routes are lazy vals built on the one shared MongoDB handle.
 */
package ambience
package messages

import java.io.File
import java.util.UUID

import scala.util.Try

import com.alvator.arch.DataBytes
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.DefaultCodeLoader
import com.alvator.webserver.I18N.getAcceptLanguage
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonBinary
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.api.Messages
import ambience.api.Messages2
import ambience.framework.EventBus
import ambience.framework.HtmlResponseBuilder
import ambience.gravity.GravityHelper._
import ambience.messages.MessagesModel.Attachment
import ambience.messages.MessagesModel.Message
import ambience.messages.db.InboxMongoDB
import ambience.messages.db.MessagesMongoDB
import ambience.messages.db.UserDBHelper
import ambience.messages.patch.RunPatch
import ambience.messages.store.AttachmentsStore
import ambience.module.KernelConstants
import ambience.module.Module
import ambience.module.PrivilegeSupplier
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.ProjectConfig
import ambience.module.RouteHelper
import ambience.module.RouteHelper._
import ambience.module.UserDB

object MessagesModule {
  /**
   * The name strings must stay equal to the literal checked in canSend and to the "mod-" + id +
   * "-send" string given to messagesDocumentRoute, since those compare plain strings.
   */
  val ModMessagesSend   = Privilege("mod-messages-send", "Allowed to send Messages")
  val ModMessagesDelete = Privilege("mod-messages-delete", "Allowed to delete Messages")

  /**
   * The margin bars are kept here because LogicBase is pasted into the templates below, whose own
   * stripMargin call removes them.
   */
  val LogicBase: String = """
                    |elx = {};
                    |elx.i18n = ${i18n:ui,messages};
                    |elx.parameters = ${elx-parameters};
                    |elx.messages = {};
                    |"""

  /**
   * Inside the s-interpolator "$$" gives a literal "$", so "$${openMessage}" becomes the Template
   * placeholder "${openMessage}" and "$$(document)" becomes jQuery's "$(document)".
   */
  val Logic: Template = Template(s"""
      $LogicBase
      |elx.messages.open = "$${openMessage}";
      |elx.messages.maxContentLengthStr = "$${maxContentLength}";
      |$$(document).ready(function() { new Messages(); } );
      |""".stripMargin)

  val ComposeMessageLogic = Template(s"""
      $LogicBase
      |elx.messages.maxContentLengthStr = "$${maxContentLength}";
      |$$(document).ready(function() { ComposeMessageFrame.init("$${path}"); } );
      |""".stripMargin)

  val ReadInboxMessageLogic = Template(s"""
      $LogicBase
      |$$(document).ready(function() { ReadInboxMessageFrame.init("$${path}"); } );
      |""".stripMargin)

  val ReadSentMessageLogic = Template(s"""
      $LogicBase
      |$$(document).ready(function() { ReadSentMessageFrame.init("$${path}"); } );
      |""".stripMargin)
}

class MessagesModule(projectConfig: ProjectConfig, val mongoDB: MongoDB) extends Module
                                                                            with PrivilegeSupplier
                                                                            with LoggingHelper2
{
  import ambience.messages.MessagesModule._

  /**
   * id sets the url, the inbox privilege string "mod-messages" and the client script path
   * "js/elx-messages-client-fastopt.js".
   */
  val id   = "messages"
  val name = "Messages"
  val url  = s"$id/index.html"

  /**
   * This scheduler runs the patch stream below and the Task.runAsyncAndForget call.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  val oldAPI = new MessagesAPI(this)
  Elixir.registerInstance[Messages](oldAPI)
  Elixir.registerInstance[Messages2](new MessagesAPI2(this))

  // on Ready, once the start has stored the modules' privileges, which the patch looks up
  EventBus.events(_.eventType == KernelConstants.Ready).take(1).mapEval(_ => RunPatch.run()).completedL.runAsyncAndForget

  /**
   * The options tell the code loader which compiled client script to serve and from which web
   * root.
   */
  lazy val codeLoaderOptions = new Options {
    def WebScript: String = s"js/elx-$id-client-fastopt.js"
    def WebRootDir: File  = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  lazy val messagesManager       = new MessagesDocumentManager(mongoDB)
  /**
   * The sent-messages route is built with "mod-messages-send", the inbox route with
   * "mod-messages".
   */
  lazy val messagesDocumentRoute = new MessagesDocumentRoute(this, messagesManager, s"mod-$id-send")

  lazy val inboxMessagesManager = new InboxDocumentManager(mongoDB)
  lazy val inboxDocumentRoute   = new InboxDocumentRoute(this, inboxMessagesManager, s"mod-$id")

  lazy val messagesDB = new MessagesMongoDB(mongoDB)
  lazy val inboxDB    = new InboxMongoDB(mongoDB)
  lazy val sender     = new DefaultMessagesSender(messagesDB, inboxDB)

  /**
   * getBytes accepts size strings, so "10M" gives 10485760. A missing key or a bad value falls
   * back to DefaultBytes. The val must stay lazy: DefaultBytes is set at the end of the
   * constructor, and a strict read here would see 0.
   */
  lazy val MaxContentLength: Long = Try {
    projectConfig.config.getBytes("ambience.modules.messages.max-attachment-content-length").toLong
  } getOrElse DefaultBytes

  lazy val route: Handler = fromRoutes(routes)

  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("index.html",                 withModUser(id) { buildIndexHtml }),
    GravityRoute.pathOnly(GET, "elx-launcher.js",   withModUser(id) { indexLauncher(Logic) }),
    GravityRoute.pathOnly(POST, "send",             withModUser(id) { send }),
    GravityRoute.pathPrefix("attachment",           withModUser(id) { attachment }),
    GravityRoute.path("users",                      withModUser(id) { getUsers }),

    GravityRoute.pathPrefix("inbox", withModUser(id)(user => inboxDocumentRoute.route(user).handler)),
    GravityRoute.pathPrefix("msgs",  withModUser(id)(user => messagesDocumentRoute.route(user).handler)),

    GravityRoute.path("message-compose/*/index.html",                 withModUser(id) { buildHtml("_compose.html") }),
    GravityRoute.pathOnly(GET, "message-compose/*/elx-launcher.js",    withModUser(id) { launcher(ComposeMessageLogic) }),
    GravityRoute.path("inbox-message-read/*/index.html",              withModUser(id) { buildHtml("_inbox-read.html") }),
    GravityRoute.pathOnly(GET, "inbox-message-read/*/elx-launcher.js", withModUser(id) { launcher(ReadInboxMessageLogic) }),
    GravityRoute.path("sent-message-read/*/index.html",               withModUser(id) { buildHtml("_sent-read.html") }),
    GravityRoute.pathOnly(GET, "sent-message-read/*/elx-launcher.js",  withModUser(id) { launcher(ReadSentMessageLogic) }),
    GravityRoute.path("inbox-mark-read/*",                            withModUser(id) { SetStatus.markRead }),
    GravityRoute.path("inbox-mark-unread/*",                          withModUser(id) { SetStatus.markUnread }),
    GravityRoute.pathOnly(POST, "inbox-mark-allread",                  withModUser(id) { SetStatus.markAllRead }),
    GravityRoute.pathOnly(POST, "inbox-mark-allunread",                withModUser(id) { SetStatus.markAllUnread }),
    codeLoader.route
  )

  /**
   * With no "open" parameter, "test" is passed to the page as openMessage.
   */
  def buildIndexHtml(user: UserDB.User): Handler = request => {
    val open   = request.parameter("open") getOrElse "test"
    val extras = Map("openMessage" -> open)

    RouteHelper.buildIndexHtml(codeLoader, id, extras, user)(request)
  }

  /**
   * The data path mapping is tried before the user lookup. If the template cannot be built, the
   * request gets NotFoundResponse.
   */
  def buildHtml(name: String)(user: UserDB.User): Handler = request => { val lookup = RouteHelper.lookup(codeLoader, user, request)
    path { idMap => request =>
      Task {
        webReply.buildHtml(s"messages/$name", getAcceptLanguage(request), idMap orElse lookup) map
        HtmlResponseBuilder.apply getOrElse NotFoundResponse
      }
    }(request)
  }

  // Exposes the first path segment to the handler as "path"
  def path(fn: PartialFunction[String, String] => Handler): Handler = seg1 { segment =>
    // The Map serves as the PartialFunction, so "path" is the only key it defines.
    fn(Map("path" -> segment.value))
  } // seg1

  /**
   * Here the code loader lookup comes first, so it overrides openMessage and maxContentLength for
   * any key it defines. launcher uses the opposite order.
   */
  def indexLauncher(template: Template)(user: UserDB.User): Handler = request => {
    val open     = request.parameter("open") getOrElse ""
    val function = lookup(codeLoader, user, request)
    val extras   = function orElse Map(
      "openMessage"      -> open,
      "maxContentLength" -> MaxContentLength.toString
    )
    Task(GravityResponse.javascript(template.substitute(extras.lift)))
  }

  /**
   * The segment from seg1 becomes "path". For example, segment "abc" makes the template's
   * init("${path}") into init("abc").
   */
  def launcher(template: Template)(user: UserDB.User): Handler = seg1 { segment => request =>
    val f       = Map("path" -> segment.value, "maxContentLength" -> MaxContentLength.toString)
    val lookup  = f orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(template.substitute(lookup.lift)))
  } // launcher

  /**
   * Without the send privilege the request is answered as unauthorized, and the form is never
   * read.
   */
  def send(user: UserDB.User): Handler = request => if (canSend(user)) {
    // Only attribute items are kept, so a file upload sent under "to", "cc", "bcc" or "fa" is
    // dropped.
    val to                   = request.formItems.getAll("to") collect { case a: AttributeItem => a.value }
    val cc                   = request.formItems.getAll("cc") collect { case a: AttributeItem => a.value }
    val bcc                  = request.formItems.getAll("bcc") collect { case a: AttributeItem => a.value }
    val subject              = request.formParameter("subject") getOrElse "No Subject"
    val message              = request.formParameter("message") getOrElse ""
    val forwardedAttachments = request.formItems.getAll("fa") collect { case a: AttributeItem => a.value }

    log.debug {
      val toText            = to.mkString("[", ",", "]")
      val ccText            = cc.mkString("[", ",", "]")
      val bccText           = bcc.mkString("[", ",", "]")
      val subjectAndMessage = s"$subject, $message"

      s"parameters: $toText, $ccText,$bccText, $subjectAndMessage"
    }

    // Each uploaded file becomes an Attachment. A missing content type becomes
    // application/octet-stream.
    val attachments = request.formItems.getAll("file") collect
                      { case f: FileUploadItem => f } map
                      { a => Attachment(a.filename, a.data.bytes, a.optContentType getOrElse "application/octet-stream", a.length)}

    val msg = {
      // One fresh UUID fills both of the first two Message fields.
      val id = UUID.randomUUID().toString
      Message(id, id, user.id, to.toSet, cc.toSet, bcc.toSet, subject, message, attachments, forwardedAttachments)
    }

    // LogMessage.None means the send succeeded and gives an empty response. Any other LogMessage
    // gives a bad request carrying its text.
    sender.send(msg) map {
      case LogMessage.None  => GravityResponse()
      case msg: LogMessage  => BadRequestResponse(msg.msg)
    }
  }
  else
    UnauthorizedResponseT

  /**
   * seg2 supplies the message id and the attachment uuid. The "inline" parameter is required:
   * "true" shows the file inline, and any other value makes it a download.
   */
  def attachment(user: UserDB.User): Handler = seg2 { (msgId, uuid) => request =>
    request parameter "inline" map { inlineFlag =>
      loadAttachment(msgId.value, uuid.value) map {
        case Right(doc) =>
          val opt = for {
            name        <- doc.get[BsonString]("name")
            contentType <- doc.get[BsonString]("contentType")
            bytes       <- doc.get[BsonBinary]("bytes")
          } yield (name.getValue, contentType.getValue, bytes.getData)
          
          opt match {
            // This case is reached when any of name, contentType or bytes is absent or has another
            // BSON type.
            case None => BadRequestResponse("Problem building attachment response")
            case Some((name, contentType, bytes)) =>
              val cd      = if (inlineFlag == "true") ContentDisposition.inline(name) else ContentDisposition.attachment(name)
              val headers = Headers(cd, Header.ContentType(contentType))
              GravityResponse(headers = headers, body = DataBytes(bytes))
          }

        // A failed load is logged and answered as not found, so the log text never reaches the
        // client.
        case Left(msg)  =>
          log.error(msg)
          NotFoundResponse
      }
    } getOrElse BadRequestResponseT("Missing parameter 'inline'")
  }

  /**
   * If the message load fails, its error is returned and the attachment store is not touched.
   * Otherwise the store info is read from the message JSON and the uuid is looked up there.
   */
  def loadAttachment(msgId: String, uuid: String): Task[Either[LogMessage, Document]] = messagesDB.load(msgId) flatMap {
    case Left(msg)   => Task.now(Left(msg))
    case Right(json) => AttachmentsStore.load(AttachmentsStore.getStoreInfo(json), uuid)
  }

  /**
   * The calling user is ignored here. The full user list is returned as JSON, or a bad request if
   * it fails.
   */
  def getUsers(user: UserDB.User): Handler = _ => UserDBHelper.userJsonArrayT map {
    case Left(msg)   => BadRequestResponse(s"List users failed: $msg}")
    case Right(json) => GravityResponse.json(json)
  }

  /*-PrivilegeSupplier-*/
  def requiredPrivileges: List[Privilege] = List(ModMessagesSend, ModMessagesDelete)

  /**
   * The check is a plain string match against the user's privilege names.
   */
  def canSend(user: UserDB.User): Boolean = user.privileges contains "mod-messages-send"

  /**
   * 150 × 1024 × 1024 gives 157286400 bytes, used when the config gives no usable size.
   */
  private val DefaultBytes = 150L * 1024 * 1024
}
