package ambience.rmlengine

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import ambience.api.{RMLEngine, Repository}
import ambience.api.Repository.{FileData, RItem}
import ambience.etl.EtlTestSupport
import ambience.module.UserDB
import com.alvator.arch.{Elixir, Path}
import com.alvator.repository.RMLRepository
import monix.eval.Task
import monix.reactive.Observable

/**
 * The running program (018's EtlTestSupport: the platform and a signed-in user) with the report
 * services as the start registers them, over a repository of report files in a temp folder.
 */
object ReportTestSupport {
  val dir: File = Files.createTempDirectory("h002-repo").toFile.getCanonicalFile

  /** The platform's repository in the tests: the files of dir, readable by everyone. */
  object FolderRepository extends Repository {
    private def file(path: Path) = new File(dir, path.toRelativeString)
    def readOptFileDataT(user: UserDB.User, path: Path): Task[Option[FileData]] = Task {
      Option(file(path)).filter(_.isFile).map(f => FileData(path, f.lastModified, Files.readAllBytes(f.toPath)))
    }
    def getByExtensionO(user: UserDB.User, ext: String): Observable[Path] =
      Observable.fromIterable(dir.listFiles.toList.filter(_.getName.endsWith("." + ext)).map(f => Path(f.getName)))
    def readFileDataT(user: UserDB.User, path: Path): Task[FileData] = ???
    def readFileDataIfModifiedT(user: UserDB.User, path: Path, lastModified: Long): Task[Option[FileData]] = ???
    def readFileO(user: UserDB.User, path: Path): Observable[Array[Byte]] = ???
    def readFileT(user: UserDB.User, path: Path): Task[Array[Byte]] = ???
    def readOptFileT(user: UserDB.User, path: Path): Task[Option[Array[Byte]]] = ???
    def writeFileT(user: UserDB.User, path: Path, data: Array[Byte]): Task[Unit] = ???
    def writeFileT(user: UserDB.User, path: Path, data: Observable[Array[Byte]]): Task[Unit] = ???
    def createFolderT(user: UserDB.User, path: Path): Task[Boolean] = ???
    def deleteFileT(user: UserDB.User, path: Path): Task[Boolean] = ???
    def deleteFolderT(user: UserDB.User, path: Path): Task[Boolean] = ???
    def getItemT(user: UserDB.User, path: Path): Task[Option[RItem]] = ???
    def getChildrenO(user: UserDB.User, path: Path): Observable[RItem] = ???
    def getDescendantsO(user: UserDB.User, path: Path): Observable[RItem] = ???
    def getByTagO(user: UserDB.User, tag: String): Observable[Path] = ???
    def getFilesByTagO(user: UserDB.User, tag: String): Observable[Path] = ???
    def getFoldersByTagO(user: UserDB.User, tag: String): Observable[Path] = ???
    def canReadT(user: UserDB.User, path: Path): Task[Boolean] = ???
    def canWriteT(user: UserDB.User, path: Path): Task[Boolean] = ???
  }

  lazy val ready: Unit = {
    EtlTestSupport.ready
    if (Elixir.getOpt[Repository].isEmpty) Elixir.registerInstance[Repository](FolderRepository)
    // as ambience.Main registers them
    if (Elixir.getOpt[RMLRepository].isEmpty) Elixir.register[RMLRepository, UserRMLRepository]
    if (Elixir.getOpt[RMLEngine].isEmpty) Elixir.register[RMLEngine, AmbienceRMLEngine]
    write("people.csv", "ID,NAME\n1,Ann Archer\n2,Bob Baker\n3,Cy Carter\n")
    write("people.ds", peopleDS)
    write("people.rml", peopleReport)
  }

  def write(name: String, text: String): Unit =
    Files.write(new File(dir, name).toPath, text.getBytes(StandardCharsets.UTF_8))

  def text(bytes: Array[Byte]): String = new String(bytes, StandardCharsets.UTF_8)

  val Names = List("Ann Archer", "Bob Baker", "Cy Carter")

  def peopleDS: String =
    s"""<ds:datasource xmlns:ds="http://www.alvator.com/DataSource" name="people" type="Text">
       |  <ds:schema case-sensitive="Yes"><ds:column name="ID" type="Long"/><ds:column name="NAME" type="String"/></ds:schema>
       |  <ds:text url="${new File(dir, "people.csv").toURI}" encoding="UTF-8" skip-first-row="Yes"><ds:delimited delimiter="," qualifier="none"/></ds:text>
       |</ds:datasource>""".stripMargin

  /** The people listed under a page header with the title parameter. */
  val peopleReport: String =
    """<?xml version="1.0" encoding="UTF-8"?>
      |<report>
      |  <metadata version="2" location="/people.rml"/>
      |  <layout-master-set>
      |    <page-setup name="A4" paper="A4" page-width="11906" page-height="16838" orientation="Portrait"
      |      margin-top="720" margin-left="720" margin-bottom="720" margin-right="720" column-count="1" horizontal-page-count="1"/>
      |  </layout-master-set>
      |  <parameters><param key="title">People</param></parameters>
      |  <datasources><datasource name="people" datasource-name="/people.ds"/></datasources>
      |  <sections>
      |    <section name="main" page-setup-ref="A4">
      |      <page-header height="600">
      |        <field name="title" left="0" top="0" width="8000" height="400" font-name="SansSerif" font-size="240">
      |          <control-source type="Literal">Title: ${title}</control-source>
      |        </field>
      |      </page-header>
      |      <detail height="400">
      |        <field name="name" left="0" top="0" width="6000" height="300" font-name="SansSerif" font-size="200">
      |          <control-source type="Field" field="NAME"/>
      |        </field>
      |      </detail>
      |    </section>
      |  </sections>
      |  <sequence><section-invocation section="main" data-source="people" enabled="Yes"/></sequence>
      |</report>""".stripMargin
}
