package ambience.rmlengine

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import scala.concurrent.duration._

import ambience.api.{RMLEngine, Repository}
import ambience.etl.EtlTestSupport
import ambience.module.UserDB
import com.alvator.arch.{Elixir, Path}
import com.alvator.repository.RMLRepository
import monix.execution.Scheduler.Implicits.global

/**
 * The running program (`ambience.etl.EtlTestSupport`: the platform and a signed-in user) with the report
 * services as the start registers them; the report files are in the program's repository (the repository module).
 */
object ReportTestSupport {
  val dir: File = Files.createTempDirectory("report-repo").toFile.getCanonicalFile

  /** Who puts the report files into the repository: an administrator of it. */
  val admin: UserDB.User = EtlTestSupport.user.copy(id = "report-admin", name = "report-admin", privileges = Set("mod-repository-admin"))

  lazy val ready: Unit = {
    EtlTestSupport.ready
    // as ambience.Main registers them
    if (Elixir.getOpt[RMLRepository].isEmpty) Elixir.register[RMLRepository, UserRMLRepository]
    if (Elixir.getOpt[RMLEngine].isEmpty) Elixir.register[RMLEngine, AmbienceRMLEngine]
    // the data source reads the CSV by its URL
    Files.write(new File(dir, "people.csv").toPath, "ID,NAME\n1,Ann Archer\n2,Bob Baker\n3,Cy Carter\n".getBytes(StandardCharsets.UTF_8))
    write("people.ds", peopleDS)
    write("people.rml", peopleReport)
  }

  /** A file at the root of the repository, where every user may read it. */
  def write(name: String, text: String): Unit =
    Elixir.get[Repository].writeFileT(admin, Path("/" + name), text.getBytes(StandardCharsets.UTF_8)).runSyncUnsafe(30.seconds)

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
