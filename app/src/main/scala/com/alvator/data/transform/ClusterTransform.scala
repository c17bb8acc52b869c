package com.alvator.data.transform

import com.alvator.arch.{ARM, LoggingHelper, XMLUtil}
import com.alvator.arch.param.ParameterSet
import com.alvator.data.transform.cluster.KMeans
import com.alvator.data._
import com.alvator.data2._

import scala.collection.mutable.ListBuffer
import scala.xml.Node

object ClusterTransform extends TransformBuilder {

    /*
     * XML Representation
     * <transform type="cluster" algorithm=".." count="nn" loop="nn" out="..">
     *  <field>..</field> ..
     * </transform>
     */

    val TypeName = "cluster"

    object Algorithm {
      val KMeans = "k-means"
    }

    def apply(xml: Node) = {
        val algorithm = XMLUtil.textOrFail(xml, "@algorithm")
        val fields = (xml \ "field").map(_.text).toArray
        val count = XMLUtil.textOrFail(xml, "@count").toInt
        val loop = XMLUtil.textOrFail(xml, "@loop").toInt
        val out = XMLUtil.textOrFail(xml, "@out")

        new ClusterTransform(algorithm, fields, count, loop, out)
    }
}

class ClusterTransform(val algorithm : String, val fields : Array[String], val count : Int, val loop : Int, val out : String)
  extends Transform with LoggingHelper {

    val typeName = ClusterTransform.TypeName

    def field = s"${fields.length} fields"

    def copy() = new ClusterTransform(algorithm, fields, count, loop, out)

    def xml =
        <transform type={ClusterTransform.TypeName} algorithm={algorithm} count={count.toString} loop={loop.toString} out={out}>
    { fields.map(f => <field>{f}</field>) }
    </transform>

    def label = "cluster"

    def description = algorithm

    def destination = out

    def schema(in : DataSchema) : DataSchema = buildSchema(in)

    def canWorkWith(s : DataSchema) : Boolean =
        fields.forall {
            s.getColumnIndex(_) >= 0
        }

    def parameters = ParameterSet.Empty

    def isDynamic = false

    def transformer(arm : ARM, in : DataSchema, cxt : PushContext) : Transformer = {
        new Transformer {
            val schema = buildSchema(in)
            val store = new ListBuffer[DataMap]

            def startData() = NothingOut

            def processRecord(dm : DataMap) : TransformOut = {
                store += dm
                NothingOut
            }

            def endData() = {
                if (fields.length > 0 && store.size > count) {
                    log.infoElapsedTime("KMeans calculation") {
                        val points = store.zipWithIndex.map {
                            dmi => KMeans.IdxArray(dmi._2, toArray(dmi._1))
                        }.toIndexedSeq

                        val result = KMeans.repeatRun(points, new KMeans.IdxArrayCalc(fields.length), count, loop)

                        log.info(s"KMeans dispersion: ${result.dispersion}")

                        // tag each record with the index of the cluster it belongs to
                        result.clusters.zipWithIndex foreach {
                            ci =>
                                ci._1.members foreach { m =>
                                    store(m.idx).put(out, Long.box(ci._2))
                                }
                        }
                    }
                } else {
                    log.warn(s"Insufficient data for clustering: fields: ${fields.length} count: $count, data: ${store.size} records")
                }
                ListOut(store.toList)
            }
        }
    }

    def buildSchema(in : DataSchema) = {
        val sb = new SchemaBuilder(in)
        sb.add(out, DataType.LONG, new com.alvator.data2.DataAttributes())
        sb.getSchema()
    }

    def toArray(dm : DataMap) : Array[Double] =
        fields map { f => asDouble(dm.get(f)) }

    def asDouble(a : AnyRef) : Double = {
        a match {
            case n : Number => n.doubleValue()
            case _ => 0
        }
    }
}
