/*
 * Acts as a data source that forwards to another one, found by name through the DataSourceManager
 * on first need and then cached. The stored name is substituted against the push context before
 * lookup, and a blank result yields a NullDataSource. Argument values feed a parameter list that
 * is built on demand and cached. A scoped reference also passes its arguments to the target as a
 * sub-context on each push. Changing the target name or the arguments clears the matching cache.
 */
package com.alvator.data2.datasource

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.StringUtil
import com.alvator.data2._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class RefDataSource(n: String,  dsm: DataSourceManager, dsn: String) extends FileBasedDataSource with LoggingHelper2{

    private var name: String = n
    private var description: String = ""
    private var dsName: String = dsn
    private var scoped = false

    /**
     * Target filled by resolve and reused afterwards; only setDataSourceName clears it.
     */
    private var optDataSource: Option[IDataSource] = None
    private var optParameters: Option[java.util.List[Parameter]] = None
    private var arguments: List[Argument]  = Nil

    def getName: String = name

    def getDescription: String = description

    def getType: String = "Ref"

    def setName(s: String): Unit = name = s

    def setDescription(s: String): Unit = description = s

    def isScoped: Boolean = scoped

    def setScoped(b: Boolean): Unit = scoped = b

    def setDataSourceName(s: String): Unit = {
        dsName = s
        optDataSource = None
        optParameters = None
    }

    def getDataSourceName: String = dsName

    override def getParameters: java.util.List[Parameter] = {
        optParameters match {
            case Some(params) => 
                params
            case None =>
                val ret = buildParameters()
                optParameters = Some(ret)
                ret
        }
    }

    private def buildParameters(): java.util.List[Parameter] = {
        val map = new ArgumentMap()
        // Collects the parameters of every argument value into one ArgumentMap.
        arguments.foreach(arg => map.extractParameters(arg.getValue()))
        map.getParameters()
    }

    def removeAllArguments(): Unit = {
        arguments = Nil
        optParameters = None
    }

    def addArgument(name: String, value: String): Unit = {
        val argument = new Argument(name, value)
        // Prepends, so getArguments lists the newest argument first.
        arguments = argument :: arguments
        optParameters = None
    }

    def getArguments: List[Argument] = arguments

    def getSchema: DataSchema = {
        optDataSource match {
            case Some(ds) => ds.getSchema
            case None =>
                // Resolves with a fresh DefaultPushContext; any failure is logged and an empty
                // schema is returned instead of throwing.
                Try(resolve(new DefaultPushContext()).getSchema) match {
                    case Success(s) => s
                    case Failure(ex) =>
                        log.error(s"Can't locate datasource schema for $dsName: $ex")
                        new DataSchema(true, Array[String](), Array[DataType]())

                }
        }
    }

 
    def pushTo(cxt: PushContext, dl: DataListener): Unit = {
        // getOrElse takes its argument by name, so resolve runs only when nothing is cached; after
        // that, later contexts play no part in the lookup.
        val ds = optDataSource.getOrElse(resolve(cxt))
        // a scoped reference passes its substituted arguments on as sub-context parameters
        val pcxt = if (scoped) {
            // With duplicate names toMap keeps the last entry of the newest-first list, which is
            // the earliest-added argument.
            val map = arguments.map({ arg => arg.getName -> cxt.substitute(arg.getValue) }).toMap
            cxt.subContext(map.asJava)
        }
        else cxt
        ds.pushTo(pcxt, dl)

    }

    protected def resolve(cxt: PushContext): IDataSource = {
        val name = cxt.substitute(dsName)
        val ds = if (StringUtil.isEmpty(name)) new NullDataSource else dsm.getDataSource(dsm, name)
        optDataSource = Some(ds)
        ds
    }
}
