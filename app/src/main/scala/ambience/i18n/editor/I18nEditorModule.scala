/*
 * Serves a web editor for internationalisation masters and their translations. GET routes return
 * the editor page, a JavaScript launcher, master and translation JSON, the translations that exist
 * for a master, and the list of known languages. POST routes decode a request body with
 * ActionHandler.decode and hand the result to a matching do* method that changes or exports data.
 * Multi-step changes chain TELM steps through EitherTELM, so the first Left skips every later step
 * and asResponse turns the outcome into a response. Masters live in i18nCltn and translations in
 * i18nTranslationCltn, linked by each translation's masterId field.
 */
package ambience.i18n.editor

import java.io.File
import java.util.UUID

import ambience.arch.EitherTELM
import ambience.framework.URFilter2.getAccessFilter
import ambience.gravity.GravityHelper.{seg1, seg2}
import ambience.i18n.common._
import ambience.i18n.editor.ActionHandler._
import ambience.i18n.editor.DocLoader._
import ambience.form.designer.I18NLanguages.{availableLanguages, localeMap}
import ambience.i18n.editor.ImportHandler.postImportSetting
import ambience.module.Module
import ambience.module.NoModPrivilege
import ambience.module.ProjectConfig
import ambience.module.RouteHelper.{lookup, withModUser, buildIndexHtml => buildHtml}
import ambience.module.UserDB.User
import com.alvator.arch.param.Template
import com.alvator.arch.{DataBytes, LogMessage, LoggingHelper2}
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.DynamicCodeLoader
import com.alvator.gravity.GravityResponse.{ContentDisposition, Html}
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.FindOptions
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => mongoEq, in}
import org.mongodb.scala.model.Projections.include
import org.mongodb.scala.model.Updates.{combine, currentDate, push}

/**
 * projectConfig is read only for the web root directory that the code loader serves the client
 * script from.
 */
class I18nEditorModule(projectConfig : ProjectConfig)
  extends Module with NoModPrivilege with LoggingHelper2 {

  /**
   * id is passed to buildHtml as the page id, while modId is the name every route hands to
   * withModUser.
   */
  val id = "i18n-editor"
  val name = "Internationalisation Editor"
  val url = ""
  val modId = "i18n"

  /**
   * The Left side carries a LogMessage that stops an EitherTELM for-comprehension at the first
   * failing step.
   */
  type TELM[T] = Task[Either[LogMessage, T]]

  implicit val scheduler : Scheduler = Scheduler.global

  /**
   * The script path is relative to WebRootDir, which comes from projectConfig on first use because
   * this value is lazy.
   */
  lazy val codeLoaderOptions : Options = new Options {
    override def WebScript : String = "js/elx-i18n-client-fastopt.js"

    override def WebRootDir : File = projectConfig.WebRootDir
  }

  lazy val uploadHandler : UploadHandler = new UploadHandler(this)
  lazy val codeLoader : DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * The ${...} placeholders are filled in by buildLauncher: i18nId comes from its extras map and
   * the remaining keys come from RouteHelper.lookup.
   */
  val JSLogic : Template =
    Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,i18n};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new EditorJSLauncher("${i18nId}"); } );
      |""".stripMargin
    )

  /**
   * Both values are lazy, so route can refer to routes even though routes is declared after it.
   */
  lazy val route : Gravity.Handler = GravitySystem.fromRoutes(routes)
  /**
   * Each * segment supplies the value that the handler reads through seg1 or seg2. The codeLoader
   * route is appended last so the loader's own paths are served too.
   */
  lazy val routes : List[GravityRoute] = List(                      // Defines the module routes here.
    GravityRoute.path       (Gravity.GET,  "*/index.html",            withModUser(modId, buildIndexHtml)),
    GravityRoute.pathOnly   (Gravity.GET,  "*/elx-launcher.js",       withModUser(modId, buildLauncher)),
    GravityRoute.path       (Gravity.GET,  "master/*",                withModUser(modId, getMaster)),
    GravityRoute.path       (Gravity.GET,  "translation/*/*",         withModUser(modId, getTranslation)),
    GravityRoute.path       (Gravity.GET,  "available/*",             withModUser(modId, getAvailable)),
    GravityRoute.path       (Gravity.GET,  "languages",               withModUser(modId, getLanguageList)),
    GravityRoute.path       (Gravity.POST, "add-property",            withModUser(modId, addProperty)),
    GravityRoute.path       (Gravity.POST, "rename-property",         withModUser(modId, renameProperty)),
    GravityRoute.path       (Gravity.POST, "delete-properties",       withModUser(modId, deleteProperties)),
    GravityRoute.path       (Gravity.POST, "add-language",            withModUser(modId, addLanguage)),
    GravityRoute.path       (Gravity.POST, "delete-languages",        withModUser(modId, deleteLanguages)),
    GravityRoute.path       (Gravity.POST, "export-translations",     withModUser(modId, exportData)),
    GravityRoute.path       (Gravity.POST, "import-translations",     withModUser(modId, importTranslations)),
    GravityRoute.path       (Gravity.POST, "proceed-import",          withModUser(modId, postImportSetting)),
    GravityRoute.path       (Gravity.POST, "edits",                   withModUser(modId, EditHandler.postEdits)),
    codeLoader.route
  )

  /**
   * Builds the index.html page for this module.
   * @return the built index.html page.
   */
  def buildIndexHtml(user : User) : Gravity.Handler = seg1 { i18nId => request =>

    // The cleaned id is used both for the validity check and as the value injected into the page.
    val safe : String = safeId(i18nId.value)

    // When the master is not valid, a 404 is returned and the page is never built.
    isValidMaster(safe).flatMap(isValid => if (isValid)
      buildHtml(codeLoader, id, Map("i18nId" -> safe), user)(request)
    else
      Gravity.NotFoundResponseT)
  }

  /**
    * Builds the launcher for this module.
    * @return the built launcher.
    */
  def buildLauncher(user : User) : Gravity.Handler = seg1 { i18nId => request =>
    // extras is consulted first through orElse, so its i18nId replaces any same-named key that
    // lookup supplies.
    val extras = Map("i18nId" -> safeId(i18nId.value))
    val lookup2 = extras.orElse(lookup(codeLoader, user, request))

    // lift turns the partial lookup into a String => Option function, which is the form substitute
    // takes.
    Task.now(GravityResponse.javascript(JSLogic.substitute(lookup2.lift)))
  }

  // Keeps only letters, digits and '-'.
  private def safeId(s : String) : String = s.filter(ch => ch.isLetterOrDigit || ch == '-')

  /**
   * Gets the list of available languages.
   * @return the language list.
   */
  def getLanguageList(user : User) : Gravity.Handler = { _ =>
    // The user and request are ignored, so every caller gets the same list.
    Task.now(GravityResponse.json(availableLanguages))
  }

  /**
   * Gets master information.
   * @return the master information.
   */
  def getMaster(user : User) : Gravity.Handler = seg1 { i18nId => _ =>
    // A Left is logged and its message is sent back in a 404 body.
    loadMaster(user, i18nId.value).map {
      case Right(mi) => GravityResponse.json(mi.asJson)
      case Left(msg) => log(msg); Gravity.NotFoundResponse(msg.msg)
    }
  }

  /**
   * Gets translation information.
   * @return the translation information.
   */
  def getTranslation(user : User) : Gravity.Handler = seg2 { (i18nId, languageCode) => _ =>
    // Both path segments, the master id and the language code, are passed by name to
    // loadTranslation.
    loadTranslation(user = user, i18nId = i18nId.value, languageCode = languageCode.value).map {
      case Right(ti) => GravityResponse.json(ti.asJson)
      case Left(msg) => log(msg); Gravity.NotFoundResponse(msg.msg)
    }
  }

  /***
   * Returns available translations.
   * @return a list of translations.
   */
  def getAvailable(user : User) : Gravity.Handler = seg1 { i18nId => _ =>
    // The projection limits each translation document to its language code and name, which is all
    // buildLanguage needs.
    val filter = mongoEq("masterId", BsonString(i18nId.value))
    val options = FindOptions.projections(include("languageCode", "languageName"))

    // Loading the master first acts as the access check: translations are only queried when the
    // master loads for this user.
    loadMaster(user, i18nId.value).flatMap[GravityResponse] {
      case Right(_) =>
        i18nTranslationCltn.findO(filter, options).toListL.map { list =>
            // flatMap drops every document for which buildLanguage yields nothing.
            GravityResponse.json(list.flatMap(doc => buildLanguage(doc)).asJson)
        }
      case Left(msg) => log(msg); Task.now(Gravity.NotFoundResponse(msg.msg))
    }
  }

  /***
    * Add a new property.
    */
  def addProperty(user : User) : Gravity.Handler = request =>
    ActionHandler.decode[AddProperty]("AddProperty", request)(ap => doAddProperty(user, ap))

  /**
   * The user's access filter is combined with the id, so a master this user cannot reach matches
   * nothing and counts as a failed update.
   */
  def doAddProperty(user : User, ap : AddProperty) : Task[GravityResponse] = getAccessFilter(user).flatMap { userFilter =>
    val filter = and(userFilter, mongoEq("_id", BsonString(ap.id)))

    // The update sets lastModified to the current date and appends one {key, value} entry, built
    // from the request's name and master text, to the master array.
    val optUpdates = for {
      lastModified <- Some(currentDate("lastModified"))
      property <- Some(push("master", Document("key" -> BsonString(ap.name), "value" -> BsonString(ap.master))))
    } yield combine(lastModified, property)

    optUpdates match {
      case Some(updates) => i18nCltn.updateOneT(filter, updates).map { result =>
        // Success requires exactly one modified document; a missing or unreachable master gives 0
        // and a 400.
        if (result.getModifiedCount == 1) Gravity.OkResponse else Gravity.BadRequestResponse("Master update failed")
      }

      case _ =>
        Task(Gravity.BadRequestResponse("Master update failed"))
    }
  }

  /***
   * Rename a property.
   */
  def renameProperty(user : User) : Gravity.Handler = request =>
    decode[RenameProperty]("RenameProperty", request)(dp => doRenameProperty(user, dp))

  /**
   * The master is renamed first; if that step returns Left, the translations are left untouched.
   */
  def doRenameProperty(user : User, rp : RenameProperty) : Task[GravityResponse] =
    (
      for {
        _ <- EitherTELM(doRenameMaster(user, rp))
        _ <- EitherTELM(doRenameTranslations(user, rp))
      }
      yield ()
    ).value.map(asResponse)

  def doRenameMaster(user : User, rp : RenameProperty) : TELM[Unit] =
    updateMaster(user, rp.id)(_.renameProperty(rp.propertyName, rp.newName))

  def doRenameTranslations(user : User, rp : RenameProperty) : TELM[Unit] =
    // The same rename is applied to every translation stored under this master id.
    updateTranslations(user = user, i18nId = rp.id)(_.renameProperty(rp.propertyName, rp.newName))

  /***
   * Delete a property.
   */
  def deleteProperties(user : User) : Gravity.Handler = request =>
    decode[DeleteProperties]("DeleteProperties", request)(dp => doDeleteProperties(user, dp))

  /**
   * Properties are removed from the master first and then from every translation of that master.
   */
  def doDeleteProperties(user : User, dp : DeleteProperties) : Task[GravityResponse] =
    (
      for {
        _ <- EitherTELM(doDeleteMasterProperties(user, dp))
        _ <- EitherTELM(doDeletePropertiesTranslation(user, dp))
      }
      yield ()
    ).value.map(asResponse)

  def doDeleteMasterProperties(user : User, dp : DeleteProperties) : TELM[Unit] =
    updateMaster(user, dp.id)(_.removeProperties(dp.propertyNames))

  def doDeletePropertiesTranslation(user : User, dp : DeleteProperties) : TELM[Unit] =
    updateTranslations(user, dp.id)(_.removeProperties(dp.propertyNames))

  /***
   * Add a new language.
   */
  def addLanguage(user : User) : Gravity.Handler = request =>
    decode[AddLanguage]("AddLanguage", request)(al => doAddLanguage(user, al))

  /**
   * The steps run in this order: the language code must be known, the master must load, and no
   * translation may exist for the code. After that the copy source is loaded, the master's
   * lastModified is updated and the new record is inserted.
   */
  def doAddLanguage(user : User, al : AddLanguage) : Task[GravityResponse] =
    (
      for {
        languageName <- EitherTELM(Task(lookupLanguageName(al.languageCode)))
        _ <- EitherTELM(loadMaster(user, al.id))
        // swap inverts the load result: an existing translation becomes the Left "Translation
        // already exists", and any Left from the load is treated as absent and lets the add go on.
        _ <- EitherTELM(loadTranslation(user, al.id, al.languageCode).map(_.map(_ =>
          LogMessage.Error("Translation already exists")).swap))
        copyFrom <- EitherTELM(loadCopyFrom(user, al))
        _ <- EitherTELM(updateMasterLastModified(user, al.id))
        _ <- EitherTELM(addLanguageRecord(al.id, Language(al.languageCode, languageName), copyFrom.translation))
      }
      yield ()
    ).value.map(asResponse)

  /**
   * An empty copyFrom starts the new language with no entries; otherwise that translation's
   * entries are copied, and a failure to load it stops the add.
   */
  def loadCopyFrom(user : User, al : AddLanguage) : TELM[TranslationInfo] = if (al.copyFrom.isEmpty)
    Task.now(Right(TranslationInfo()))
  else
    loadTranslation(user, al.id, al.copyFrom)

  def lookupLanguageName(code : String) : Either[LogMessage, String] =
    // For example, a code absent from localeMap yields Left "Unknown language code: <code>".
    localeMap.get(code).toRight(LogMessage.Error(s"Unknown language code: $code"))

  def addLanguageRecord(masterId : String, language : Language,
                        initialTranslation : Map[String, String]) : TELM[Unit] = {

    // A random UUID string becomes the new document's _id.
    val uuid = UUID.randomUUID().toString
    val newTranslationDoc =
      Document(
        "_id" -> uuid,
        "masterId" -> masterId,
        "languageCode" -> language.languageCode,
        "languageName" -> language.languageName,
        "translation" ->
          BsonArray.fromIterable(initialTranslation.map(t => BsonDocument("key" -> t._1, "value" -> t._2)))
      )

    // The insert result is discarded and replaced by Right(()).
    i18nTranslationCltn.insertOneT(newTranslationDoc).as(Right(()))
  }

  /***
   * Delete a language.
   */
  def deleteLanguages(user : User) : Gravity.Handler = request =>
    decode[DeleteLanguages]("DeleteLanguages", request)(dl => doDeleteLanguages(user, dl))

  def doDeleteLanguages(user : User, dl : DeleteLanguages) : Task[GravityResponse] =
    (
      for {
        // The language records are deleted before the master's lastModified is updated.
        _ <- EitherTELM(doDeleteLanguageRecord(user, dl))
        _ <- EitherTELM(updateMasterLastModified(user, dl.id))
      }
        yield ()
      ).value.map(asResponse)

  def doDeleteLanguageRecord(user : User, dl : DeleteLanguages) : TELM[Unit] = {
    val codes = dl.languageCodes.toList.map(BsonString.apply)
    // The filter carries no user restriction of its own; access is checked by the loadMaster call
    // below. An empty list of codes makes $in match no documents.
    val filter : Bson = and(mongoEq("masterId", BsonString(dl.id)), in("languageCode", codes : _*))
    loadMaster(user, dl.id).flatMap[Either[LogMessage, Unit]] {
      case Right(_) => i18nTranslationCltn.deleteManyT(filter).as(Right(()))
      case Left(msg) => Task.now(Left(msg))
    }
  }

  /**
   * Exports data.
   */
  def exportData(user : User) : Gravity.Handler = request =>
    decode[ExportInfo]("ExportInfo", request)(el =>
      if (el.isMaster) doExportMaster(user, el) else doExportTranslations(user, el))

  /**
   * For JSON, the top-level _id and owner fields are removed. Any format other than "json"
   * produces a properties file.
   */
  def doExportMaster(user : User, el : ExportInfo) : Task[GravityResponse] = ActionHandler.getMaster(user, el.id).map { mi =>
    val (filename, file) = el.format match {
      case "json" =>
        val stripped = mi.asJson.mapObject(_.remove("_id")).mapObject(_.remove("owner")).noSpaces
        (el.name + "_master.json", stripped)
      case _ => (el.name + "_master.properties", ResourceBundleHandler.builderMaster(mi))
    }
    // The attachment disposition tells the browser to download the body under the chosen filename.
    val headers = Gravity.Headers(Html, ContentDisposition.attachment(filename))
    GravityResponse(headers = headers, body = DataBytes(file))
  }

  def doExportTranslations(user : User, el : ExportInfo) : Task[GravityResponse] = ActionHandler.getTranslation(user, el).map { ts =>
    // A properties export covers only the first requested code; for example, "pt-BR" gives
    // "<name>_pt_BR.properties", and an empty list gives "<name>_.properties".
    val code =  el.languageCodes.headOption.getOrElse("")
    val (filename, file) = el.format match {
      case "json" =>
        // The JSON export puts every loaded translation in one array under "translations".
        val json = Json.obj().mapObject(_.add("translations", Json.fromValues(ts.map(_.asJson))))
        (el.name + "_translation.json", json.noSpaces)

      case _ =>
        // If no loaded translation has the code, an empty TranslationInfo is written.
        val ti = ts.find(_.languageCode == code).getOrElse(TranslationInfo())
        (el.name + "_" + code.replaceAll("-", "_") + ".properties",
          ResourceBundleHandler.builderTranslation(ti))
    }
    val headers = Gravity.Headers(Html, ContentDisposition.attachment(filename))
    GravityResponse(headers = headers, body = DataBytes(file))
  }

  /**
   * Imports translation from file.
   */
  def importTranslations(user : User) : Gravity.Handler = request =>
    // Without a masterId form field the request is answered with a 400 and the file is never read.
    request.formParameter("masterId").map { masterId => {
      val format = request.formParameter("format").getOrElse("")
      // toBoolean accepts only "true" or "false" in any letter case and throws on any other value.
      val isMaster = request.formParameter("isMaster").getOrElse("false").toBoolean

      log.info(s"upload by ${user.name} parameters: masterId=$masterId, format=$format, isMaster=$isMaster")

      request.formItems.get("file") match {
        // Only an upload item under "file" is accepted; its data is gathered into full bytes
        // before the import runs.
        case Some(file : Gravity.FileUploadItem) => DataBytes.toFullT(file.data).flatMap { full =>
          doImportTranslations(user, full.bytes, file.filename, format, masterId, isMaster)
        }
        case _ =>
          Gravity.BadRequestResponseT("Can't read file")
      }
    }
  }.getOrElse {
    Gravity.BadRequestResponseT("Missing form item 'masterId'")
  }

  def doImportTranslations(user : User, bytes : Array[Byte], filename : String, format : String, masterId : String,
                           isMaster : Boolean) : Task[GravityResponse] =
    // A Right JSON value goes back as the response body, and a Left message becomes a 400.
    uploadHandler.handleUpload(user, format, bytes, filename, isMaster).map {
      case Right(json) => GravityResponse.json(json)
      case Left(msg) => Gravity.BadRequestResponse(msg)
    }
}
