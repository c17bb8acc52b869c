package com.alvator.data.transform

import scala.xml.Node

import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.ProjCoordinate

import com.alvator.arch.ARM
import com.alvator.arch.XMLUtil.{text, textOrFail}
import com.alvator.arch.param.ParameterSet
import com.alvator.data._
import com.alvator.data2._

case class ProjectionTransform (longitude: String, latitude: String, from: String, to: String
  , outLongitude: Option[String], outLatitude: Option[String])
  extends Transform 
{
  import ProjectionTransform._
  
  val typeName = TypeName
  
//---------------------------------------------------------------------------    

  def xml: Node = 
    <transform type={TypeName} longitude={longitude} latitude={latitude} from={from} to={to} outLongitude={outLongitude.map (scala.xml.Text(_))} outLatitude={outLatitude.map (scala.xml.Text(_))}/>
    
//---------------------------------------------------------------------------    

  def copy(): Transform = ProjectionTransform(longitude, latitude, from, to, outLongitude, outLatitude)    
    
//---------------------------------------------------------------------------    

  def label: String = "projection"
  
//---------------------------------------------------------------------------    

  def field: String = longitude + "," + latitude
  
//---------------------------------------------------------------------------

  def description: String = from + " -> " + to
  
//---------------------------------------------------------------------------    
  
  def destination: String = xOutField + "," + yOutField
  
//---------------------------------------------------------------------------

  def schema(in: DataSchema): DataSchema = buildSchema(in)

//---------------------------------------------------------------------------

  def canWorkWith(s: DataSchema): Boolean = {
    if (getColumnIndex(s, longitude) < 0) return false
    if (getColumnIndex(s, latitude) < 0) return false
    true
  }
  
//---------------------------------------------------------------------------

  def parameters: ParameterSet = ParameterSet.Empty
  
//---------------------------------------------------------------------------    

  def transformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = new ProjectOp(buildSchema(in))

//---------------------------------------------------------------------------    

  private def buildSchema(in: DataSchema): DataSchema = {
    val sb = new SchemaBuilder(in)
    outLongitude match {
      case Some(ol) => sb.add(ol, DataType.DOUBLE, new com.alvator.data2.DataAttributes)
      case None => sb.setDataType(in.getColumnIndex(longitude), DataType.DOUBLE)
    }
    outLatitude match {
      case Some(ol) => sb.add(ol, DataType.DOUBLE, new com.alvator.data2.DataAttributes)
      case None => sb.setDataType(in.getColumnIndex(latitude), DataType.DOUBLE)
    }
    sb.getSchema
  }
      
//---------------------------------------------------------------------------

  class ProjectOp(val schema: DataSchema) extends Transformer {
    val ctFactory = new CoordinateTransformFactory
    val csFactory = new CRSFactory 
     
    val crs1 = csFactory.createFromName(from)
    val crs2 = csFactory.createFromName(to)
    val trans = ctFactory.createTransform(crs1, crs2)
    val pin = new ProjCoordinate
    val pout = new ProjCoordinate
    
    override def startData(): TransformOut = NothingOut
    
    def processRecord(dm: DataMap): TransformOut = {
      val pair = for(
          l <- getDouble(dm, longitude); 
          lat <- getDouble(dm, latitude)) yield((l, lat))
      pair foreach { case (lng, lat) =>
        pin.setValue(lng, lat)
        trans.transform(pin, pout)
        dm.put(xOutField, pout.x.asInstanceOf[AnyRef])
        dm.put(yOutField, pout.y.asInstanceOf[AnyRef])
      }
      DataMapOut(dm)
    }
    
    override def endData(): TransformOut = NothingOut
    
    private def getDouble(dm: DataMap, name: String): Option[Double] = Option(dm.get(name)).map {
      case d: java.lang.Double => d
      case d: java.math.BigDecimal => d.doubleValue
      case _ => throw new RuntimeException("Value not recognised as Double")
    }
  }
  
  private def idx(i: Int): Option[Int] = if (i < 0) None else Some(i)

  val xOutField = outLongitude.getOrElse(longitude)
  val yOutField = outLatitude.getOrElse(latitude)
}
  
//===========================================================================

object ProjectionTransform extends TransformBuilder {
  val TypeName: String = "projection"

  def apply(xml: Node): ProjectionTransform = {
    val longitude = textOrFail(xml, "@longitude")
    val latitude = textOrFail(xml, "@latitude")
    val from = textOrFail(xml, "@from")
    val to = textOrFail(xml, "@to")
    val outLongitude = text(xml, "@outLongitude")
    val outLatitude = text(xml, "@outLatitude")
    new ProjectionTransform(longitude, latitude, from, to, outLongitude, outLatitude)
  }
}
