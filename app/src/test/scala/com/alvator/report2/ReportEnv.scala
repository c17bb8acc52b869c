/*
 * Report tests call read or render, which force init exactly once. init writes the CSV and data
 * source files into dir and registers each service Elixir lacks. render parses the RML, wraps the
 * output stream in a Result and runs a Pipeline over an RMLSource backed by the registered
 * DataSourceManager. peopleReport builds the RML those tests render, so a layout change there
 * shows up in all of them.
 */
package com.alvator.report2

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, FileInputStream, InputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import scala.reflect.ClassTag

import com.typesafe.config.{Config, ConfigFactory}

import com.alvator.arch.{Elixir, MimeType, Path}
import com.alvator.data2.{DataSourceManager, RepositoryDataSourceManager}
import com.alvator.data2.function.{IFunctionFactory, LocalFunctionFactory}
import com.alvator.property.IMasterPropertyList
import com.alvator.report2.engine.{Pipeline, RMLSource, Result, StreamedResult}
import com.alvator.report2.raw.RMLSAXUtil
import com.alvator.report2.raw.model.RawReport
import com.alvator.report2.raw.property.{HeadlessPropertyTypeList, MasterPropertyList}
import com.alvator.repository.{RMLFileObject, RMLRepository}

/**
 * What the report tests share: a report repository in a temp folder holding a CSV file and its
 * Text data source, the services the engine asks Elixir for (registered as the start does), and
 * rendering an RML text through a pipeline.
 */
object ReportEnv {
  /**
   * A fresh temp folder per JVM, given by its canonical path; Repo serves the files written here.
   */
  val dir: File = Files.createTempDirectory("report-repo").toFile.getCanonicalFile

  /** The repository: the files of dir, by path from it. */
  object Repo extends RMLRepository {
    def getFile(name: String): Option[RMLFileObject] = {
      // A leading slash is dropped, so /people.ds and people.ds name the same file; anything that
      // is not a regular file, folders included, gives None.
      val f = new File(dir, name.stripPrefix("/"))
      if (!f.isFile) None
      else Some(new RMLFileObject {
        def getPath: Path = Path(name)
        def getRepository: RMLRepository = Repo
        def isFolder: Boolean = false
        def isData: Boolean = true
        def lastModified: Long = f.lastModified
        def getInputStream: InputStream = new FileInputStream(f)
        def compareTo(o: RMLFileObject): Int = getPathString.compareTo(o.getPathString)
      })
    }
  }

  /**
   * A lazy val, so the files are written and the services registered once per JVM, however many
   * tests call read.
   */
  lazy val init: Unit = {
    write("people.csv", "ID,NAME\n1,Ann Archer\n2,Bob Baker\n3,Cy Carter\n")
    // The data source reads the CSV by its absolute file URI, skips the header row, and types ID
    // as Long and NAME as String.
    write("people.ds",
      s"""<ds:datasource xmlns:ds="http://www.alvator.com/DataSource" name="people" type="Text">
         |  <ds:schema case-sensitive="Yes"><ds:column name="ID" type="Long"/><ds:column name="NAME" type="String"/></ds:schema>
         |  <ds:text url="${new File(dir, "people.csv").toURI}" encoding="UTF-8" skip-first-row="Yes"><ds:delimited delimiter="," qualifier="none"/></ds:text>
         |</ds:datasource>""".stripMargin)
    register[Config](ConfigFactory.load())
    register[RMLRepository](Repo)
    register[IMasterPropertyList](new MasterPropertyList(new HeadlessPropertyTypeList))
    register[IFunctionFactory](new LocalFunctionFactory)
    register[DataSourceManager](new RepositoryDataSourceManager)
    register[IRenderFactory](new RenderFactory)
    register[IRmlCallbackFactory](new RmlCallbackFactory)
  }

  /** Other test classes share the container, so a service already there is kept. */
  def register[K: ClassTag](service: => K): Unit =
    // service is by-name, so it is only built when nothing of type K is registered yet.
    if (Elixir.getOpt[K].isEmpty) Elixir.registerInstance[K](service)

  def write(name: String, text: String): Unit =
    Files.write(new File(dir, name).toPath, text.getBytes(StandardCharsets.UTF_8))

  def read(rml: String): RawReport = {
    // Forces init before parsing, so the data source files and services exist when the report is
    // processed.
    init
    RMLSAXUtil.readRML(new ByteArrayInputStream(rml.getBytes(StandardCharsets.UTF_8)))
  }

  /** The bytes the pipeline writes for the report. */
  def render(pipeline: Pipeline, mime: MimeType, rml: String, result: ByteArrayOutputStream => Result = null): Array[Byte] = {
    val report = read(rml)
    val out = new ByteArrayOutputStream
    // Without a result function the bytes stream straight into out as mime; a given function
    // builds its own Result over out.
    val res = if (result == null) new StreamedResult(out, mime) else result(out)
    // Data comes through whichever DataSourceManager Elixir holds, which may be one another test
    // class registered first.
    pipeline.process(new RMLSource(report, Elixir.get(classOf[DataSourceManager])), res)
    out.toByteArray
  }

  /** A one-section report listing the people, under a page header with the title parameter. */
  def peopleReport(title: String = "People", extra: String = ""): String =
    // $${title} leaves a literal ${title} in the RML for the engine to fill from the title
    // parameter, while $title and $extra are spliced in here; extra lands inside detail, after the
    // name field.
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<report>
       |  <metadata version="2" location="/people.rml"/>
       |  <layout-master-set>
       |    <page-setup name="A4" paper="A4" page-width="11906" page-height="16838" orientation="Portrait"
       |      margin-top="720" margin-left="720" margin-bottom="720" margin-right="720" column-count="1" horizontal-page-count="1"/>
       |  </layout-master-set>
       |  <parameters><param key="title">$title</param></parameters>
       |  <datasources><datasource name="people" datasource-name="/people.ds"/></datasources>
       |  <sections>
       |    <section name="main" page-setup-ref="A4">
       |      <page-header height="600">
       |        <field name="title" left="0" top="0" width="8000" height="400" font-name="SansSerif" font-size="240">
       |          <control-source type="Literal">Title: $${title}</control-source>
       |        </field>
       |      </page-header>
       |      <detail height="400">
       |        <field name="name" left="0" top="0" width="6000" height="300" font-name="SansSerif" font-size="200">
       |          <control-source type="Field" field="NAME"/>
       |        </field>
       |        $extra
       |      </detail>
       |    </section>
       |  </sections>
       |  <sequence><section-invocation section="main" data-source="people" enabled="Yes"/></sequence>
       |</report>""".stripMargin
}
