/*
 * Builds a property form for one workflow after loading database definitions in the background,
 * and chainsets too when the workflow has an id. The form is added to the panel's div only once
 * both loads finish. save lets the form write its fields into JSON, then replaces the chosen
 * chainset name with that chainset's id. MyForm saves again on every input change or keystroke,
 * and repeats the dependent-property updates until they settle or ten passes have run.
 */
package workflow.management

import com.alvator.ui.properties._
import com.alvator.ui.BasicPanel
import com.alvator.jquery.I18N

import org.querki.jquery._
import io.circe._
import monix.execution.Scheduler.global
import monix.eval.Task
import workflow.management.WorkflowPanel.Workflow

/**
 * Properties for a single workflow
 */
class PropertiesPanel(wf: Workflow) extends BasicPanel("properties-panel") {

  /**
   * Keys become the database choices, and the whole map is passed to the collection property.
   */
  private var dbdefs = Map.empty[String, List[String]]
  /**
   * Keyed by chainset id with the chainset name as value; save depends on this orientation.
   */
  private var chainsets = Map.empty[String, String]
  
  /**
   * Stays None until buildForm runs, so save returns an empty object before then.
   */
  var form: Option[VForm] = None
  
  /**
   * Definitions load first, then chainsets; a workflow with no id skips the chainset load and its
   * map stays empty.
   */
  val res = IO.loadDBDefinitions() map { m => dbdefs = m
  } flatMap { _ =>
    (wf.id map { id => IO.loadChainsets(id) map { cs => chainsets = cs } } getOrElse Task.unit) map { _ => () }
  }
    
  (res map { _ => buildForm(wf) }).runAsyncAndForget
    
  /**
   * Save properties to JSON
   */
  def save(json: Json): Json = {
    import WorkflowPanel._

    val j = form.map(_.save(json)).getOrElse(Json.obj())
    
    // need to save chainset ID rather than name
    def saveChainset(n: String) = {
      val id = chainsets.find(x => x._2 == n) map { _._1 }
      id flatMap { i => ChainsetId.modifyOption(_ => i)(j) map { res => res } }
    }
    
    // For example, name "Nightly" with the entry "7"->"Nightly" writes "7" to ChainsetId; a
    // missing or unmatched name returns j unchanged.
    ChainsetName.getOption(j) flatMap saveChainset getOrElse j
  }
  
  def hasLoaded = dbdefs.nonEmpty

  private def buildForm(wf: Workflow) = {
    val dbChoices = ("" -> "") :: dbdefs.keys.toList.sorted.map(v => v -> v)
    // The name serves as both key and label, so the form stores names, not ids.
    val chainsetChoices = ("" -> "") :: chainsets.toList.sortBy(_._2).map(kv => kv._2 -> kv._2)
    
    val nameProp = (ps: PropertySheet) => InputProperty(I18N.lookup("Workflow.Name"), WorkflowPanel.Name, ps)
    val dbProp = (ps: PropertySheet) => SelectProperty.keyValue(I18N.lookup("Workflow.Database"), dbChoices, WorkflowPanel.Database, ps)
    val collProp = (ps: PropertySheet) => CollectionProperty(I18N.lookup("Workflow.Collection"), dbdefs, WorkflowPanel.Database, WorkflowPanel.Collection, ps)
    val chainProp = (ps: PropertySheet) => SelectProperty.keyValue(I18N.lookup("Workflow.Chainset"), chainsetChoices, WorkflowPanel.ChainsetName, ps)
    
    val f = new PropertiesPanel.MyForm(Seq(nameProp, dbProp, collProp, chainProp, ps => BooleanProperty(I18N.lookup("Workflow.Enabled"), WorkflowPanel.EnabledLens, ps)))
    f.body.appendTo(div)
    form = Some(f)
    f.load(wf.json)
    
    // focus on the first input
    f.body.find("input:first").focus()
  }
}

object PropertiesPanel {

  class MyForm(parts: Seq[PropertySheet => Property]) extends VForm(parts, () => ()) with PropertySheet {
    private var _json: Json = _
    
    override def load(j: Json): Unit = {
      super[PropertySheet].load(j)
      _json = j        
    }
    
    body.find("input, select").change((e: JQueryEventObject) => fireOnChange())
    body.find("input").keyup((e: JQueryEventObject) => fireOnChange())
    
    def fireOnChange(): Unit = {
      save(_json)
    }

    /*
     * Have to override save here since dependent properties result in multiple passes
     */      
    override def save(json: Json): Json = {
      val firstPass = properties.foldLeft(json) {
        (j, ps) => ps.save(j)
      }
      val deps = PropertySheet.getDependentProperties(this)
      
      // The changed flag is reset first, so it reports only changes made by the dependent updates.
      var r = deps.foldLeft(DependentProperty.Result(firstPass).copy(changed = false)) { (r0, dep) => r0.flatMap(dep.update) }
      
      // This counts the first pass, so there are at most ten passes in total.
      var count = 1
      while (count < 10 && r.changed) {
        r = deps.foldLeft(r.copy(changed = false)) {
          (r0, dep) => r0.flatMap(dep.update)
        }
        count = count + 1
      }
      
      if (r.changed) {
        println(s"potential endless loop in save, r changed true after $count iterations")
        println("Review dependencies: \n" + deps.mkString("\n"))
      }
      
      _json = r.json
      _json
    }
  }
}
