/*
 * Abstract editor contract whose subclasses supply the div, content and rendering; save forwards
 * editorContent to onChange.
 */
package workflow.designer.panels.editor

import org.querki.jquery._

abstract class BaseEditor(content: Option[String], onChange: (String) => Unit) {

  def div: JQuery
  def visible: Boolean
  def render(): Unit
  def editorContent: String
  def resize(): Unit

  def save(): Unit = {
    onChange(editorContent)
  }

  /**
   * Left(()) means valid; Right carries an error message.
   */
  def validate: Either[Unit, String]

  def destroy(): Unit = {
    div.empty()
  }

}
