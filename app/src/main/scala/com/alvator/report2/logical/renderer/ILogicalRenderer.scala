/*
 * Maps element type names to the renderer that draws that raw model element. Each name is bound to
 * one instance, created when the registry is first read. get and getJ hand the same shared
 * instance to every caller.
 */
package com.alvator.report2.logical.renderer

import scala.collection.mutable.{ HashMap => MutableMap }

import com.alvator.report2.RenderException
import com.alvator.report2.logical.LogicalRenderContext
import com.alvator.report2.raw.model._

trait ILogicalRenderer {
    /**
     * Renders the specified raw model element.
     */
    @throws (classOf [RenderException])
    def render (cxt : LogicalRenderContext, e : RawModelElement) : Unit
}

object ILogicalRenderer {
    /**
     * Being lazy, the 24 renderers are built on the first get or getJ.
     */
    lazy val renderers = buildRenderers ()
    def get (name : String) : Option[ILogicalRenderer] = renderers.get (name)
    /**
     * orNull turns an unknown name into null, so getJ("text") returns null.
     */
    def getJ (name : String) : ILogicalRenderer = get (name).orNull
    /**
     * Calling this directly makes fresh instances, separate from the cached renderers.
     */
    def buildRenderers () : Map[String, ILogicalRenderer] = {
        val all = MutableMap [String, ILogicalRenderer] ()
        all.put ("field", new FieldRenderer)
        all.put ("grid", new GridRenderer)
        all.put ("rect", new RectRenderer)
        all.put ("image", new ImageRenderer)
        all.put ("line", new LineRenderer)
        all.put ("page-break", new PageBreakRenderer)
        all.put ("page-header", new PageHeaderRenderer)
        all.put ("page-footer", new PageFooterRenderer)
        all.put ("callback", new CallbackRenderer)
        all.put ("table", new TableRenderer)
        all.put ("sub-report", new SubReportRenderer)
        all.put ("shape-group", new ShapeGroupRenderer)
        all.put ("model-view", new ModelViewRenderer)
        all.put ("rtf", new RTFRenderer)
        all.put ("svg", new SVGRenderer)
        all.put ("graph", new GraphRenderer)
        all.put ("hbox", new HBoxRenderer)
        all.put ("vbox", new VBoxRenderer)
        all.put ("checkbox", new CheckBoxRenderer)
        all.put ("chart", new ChartRenderer)
        all.put ("composite-chart", new CompositeChartRenderer)
        all.put ("barcode", new BarcodeRenderer)
        all.put ("cube-table", new CubeTableRenderer)
        all.put ("map", new MapRenderer)
        // toMap takes an immutable copy. A repeated key would keep only its last put.
        all.toMap
    }
}
