/*
 * Renders a raw graph as a rectangle holding one logical Graph, or as a positioned Empty
 * placeholder when the graph has no data string. The data string is the control-source value
 * converted to text and passed through context substitution, and it becomes the graph's JSON data
 * unchanged. URL, description and target go through report substitution before being set. A hidden
 * graph draws nothing but still evaluates a "Script" control source through the current render
 * stack's script engine and discards the result.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.RenderException;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.Empty;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Graph;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.ContextSubstitution;

import java.awt.Rectangle;

public class GraphRenderer extends BasicLogicalRenderer
{
	//----------------------------------------------------------------------
	//	Implementation of abstract methods
	//----------------------------------------------------------------------

	protected ElxLoggerJ getLog()
	{
		return m_Log;
	}

	//----------------------------------------------------------------------
	//	Construction
	//----------------------------------------------------------------------

	public GraphRenderer()
	{

	}

	//----------------------------------------------------------------------
	//	Implementation of IRenderer
	//----------------------------------------------------------------------

	public void render(LogicalRenderContext context, RawModelElement element) throws RenderException
	{
		Graph graph = (Graph)element;

		if(graph.isVisible())
		{
			String value = getValue(context, graph);
			// Both null data and an empty substituted string count as empty.
			boolean empty = value == null || value.length() <= 0;

			if(empty)
			{
				Rectangle inset = getInsetBorder(graph);
				Empty empty2 = new Empty();
				empty2.setRaw(graph);
				empty2.setId(graph.getName());
				empty2.setLeft(inset.x);
				empty2.setWidth(inset.width);
				empty2.setTop(inset.y);

				// A shrinkable graph's placeholder gets no height, so it can collapse; otherwise
				// it keeps the inset height.
				if(!graph.isShrinkable())
				{
					empty2.setHeight(inset.height);
				}

				context.addElement(empty2);
			}
			else
			{
				// Create the Graph rectangle. Set size. Also create the logical
				// graph object and add it to the graph rectangle.

				com.alvator.report2.logical.model.Rectangle inset_rect = new com.alvator.report2.logical.model.Rectangle();
				com.alvator.report2.logical.model.Rectangle grafx_rect = buildRect(graph);

				insetBorder(graph, inset_rect);

				com.alvator.report2.logical.model.Graph logical_graph = new com.alvator.report2.logical.model.Graph();
				// The logical graph takes the inset-border geometry, so it sits inside the
				// rectangle's border.
				insetBorder(graph, logical_graph);

				logical_graph.setRaw(graph);
				logical_graph.setSizeMode(graph.getSizeMode());
				logical_graph.setGraphLayout(graph.getGraphLayout());

				ReportSubstitution globalSub = new ReportSubstitution();
				String url = ArgumentMap.substitute(graph.getURL(), globalSub);
				String urlDescription = ArgumentMap.substitute(graph.getURLDescription(), globalSub);
				String urlTarget = ArgumentMap.substitute(graph.getURLTarget(), globalSub);
				
				logical_graph.setURL(url);
				logical_graph.setURLTarget(urlTarget);
				logical_graph.setURLDescription(urlDescription);

				// The substituted string is stored without parsing, so its content is handed on
				// exactly as the control source and substitution produced it.
				logical_graph.setJSONData( value );

				grafx_rect.addLogicalElement(logical_graph);

				context.addElement(grafx_rect);
			}
		}
		else
		{
			ControlSource source = graph.getControlSource();

			if("Script".equals(source.getType()))
			{
				RenderStack stack = RenderStack.current();

				stack.getScriptEngine().evaluate(source.getText()); //ignore result
			}
		}
	}

	protected String getValue(LogicalRenderContext context, Graph graph)
	{
		ControlSource source = graph.getControlSource();
		Object value = ControlSourceProcessor.getData(source);

		if ( value == null)
		{
			return null;
		}

		// Non-string data is first converted with String.valueOf, for example a Double 2.5 becomes
		// "2.5", and only then substituted against the context.
		return ContextSubstitution.substitute( context, String.valueOf(value) );  
	}

	//----------------------------------------------------------------------
	//	Member data
	//----------------------------------------------------------------------

	public static ElxLoggerJ  m_Log = ElxLoggerJ.getLogger(GraphRenderer.class);
}
