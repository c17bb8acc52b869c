/*
 * Placeholder property sheet with no properties: its body shows only a localized empty message,
 * and it ignores every client action and change.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery._
import com.alvator.ui.properties.{Property, PropertySheet}
import workflow.designer.ClientAction

class EmptyPropertySheet extends PropertySheet with ActionablePropertySheet {

  val onChange = () => ()
  val body = Div("property-sheet")
  val properties: Seq[Property] = Nil

  Div().text(I18N.lookup("PropertySheet.Empty")).appendTo(body).css("padding", "0.5rem")

  override def action(ca: ClientAction): Unit = {}

}
