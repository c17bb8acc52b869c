package ambience.lookup.color

import ambience.lookup.LookupTableRoute
import com.alvator.ui.Color
import com.alvator.ui.ColorsRegistry.{ColorSupplier, NamedColor}
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/** The colour table; its entries' values are "#rrggbb" or "rgb(r, g, b)", and it supplies them by name to ColorsRegistry. */
object ColorRoute extends LookupTableRoute("color") with ColorSupplier:
  def getAll: Observable[NamedColor] =
    entries.map(doc => for
      name  <- doc.get[BsonString]("name").map(_.getValue)
      value <- doc.get[BsonString]("value").map(_.getValue)
      color <- Color(value)
    yield NamedColor(name, color)).collect { case Some(nc) => nc }
