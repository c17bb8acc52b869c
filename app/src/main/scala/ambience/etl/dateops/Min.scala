/*
 * Defines the "date.Min" ETL step: a panel with three text settings, saving the edited panel back
 * into the step's JSON, and building a record transform. build decodes the settings, parses the
 * date value once and returns run bound to that date. run writes into each record the earlier of
 * its source-field date and the parsed date. Records where no source date is read pass through
 * unchanged.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.Builder
import ambience.etl.BsonFlow
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.BuildError
import ambience.etl.dateops.DateUtil.fromDoc
import ambience.etl.dateops.DateUtil.maybeParse
import ambience.etl.dateops.DateUtil.toBson
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import java.time.LocalDate
import monix.eval.Task
import monix.reactive.Observable

object Min extends PanelBuilder:
  
  val stepType: ETLStepType = ETLStepType( "date.Min" )
     
  case class Info(
    
    sourceField: String = "",
    
    param: String = "",
    
    destField: String = ""
    
  ) 
  
  override def buildPanel( cxt: PanelBuilder.Context, step: ETLStep ): Task[Panel] =
    val json = step.json
    // If the step JSON doesn't decode, the panel opens with blank fields instead of failing.
    val info = json.as[Info].toOption.getOrElse( Info() )
    
    val fieldName = PanelItem.text( "sourceField", "Date Field", info.sourceField )
    val param = PanelItem.text( "param", "Date Value", info.param )
    val destination = PanelItem.text( "destField", "Output Field", info.destField )
    
    Task( Panel( fieldName :: param :: destination :: Nil ) )

  def savePanel( 
    cxt: PanelBuilder.Context, step: ETLStep, results: Json 
  ): Task[ Either[ String, ETLStep ] ] =
    
    Task:
      // A decode failure becomes a Left holding the circe message. A success replaces the step's
      // JSON with the re-encoded settings.
      results.as[Info].bimap(
        _.message,
        info => step.copy( json = info.asJson )
      )

  def build( cxt: Builder.Context, step: ETLStep ): Either[BuildError, BsonFlow] =
    val json = step.json
    json.as[Info] match
      case Right( info ) => 
        // Parsing the date once here means an unparseable value fails the build itself rather than
        // every record.
        maybeParse( info.param ) match
          case Some( testDate ) => Right( run( cxt, info, testDate ) )
          case None => Left( BuildError( s"Can't parse date: ${info.param}", Some( step ) ) )
        
      case Left( err ) => Left( error( step, err ) )
      
  // Writes the earlier of the source field's date and testDate into destField
  def run( cxt: Builder.Context, info: Info, testDate: LocalDate )(     
    from: Observable[ ETLRecord ] 
    
  ): Observable[ ETLRecord ] =

    // A blank source or destination name skips the mapping and goes through cxt.logStart with a
    // warning.
    if info.sourceField.isEmpty then
      cxt.logStart( from, LogMessage.Warn( "Blank source field name" ) )
    else
      if info.destField.isEmpty then
        cxt.logStart( from, LogMessage.Warn( "Blank destination field name" ) )
      else
        from.map: doc => 
          fromDoc( doc, info.sourceField ) match
            case Some( fieldDate ) =>
              BsonETL.put(
                doc, info.destField, toBson( min( fieldDate, testDate ) )
              )
              
            case None => doc

  def min( a: LocalDate, b: LocalDate ): LocalDate =
    // When the two dates are equal, isBefore is false, so b is returned.
    if a.isBefore( b ) then a else b
        
end Min
