/*
 * Turns a data table into a JFreeChart Gantt dataset wrapped in a DatasetHolder. Column positions
 * are first resolved from the task type's control sources, and then each record becomes a task.
 * With a group column there is one series per distinct group value, in original order; otherwise
 * all tasks go into a single series with a localized default name. Title, legend, schema and the
 * task column index are set on the holder last.
 */
package com.alvator.chart2.data

import java.util.Date
import org.jfree.data.gantt._
import org.jfree.data.time.SimpleTimePeriod
import com.alvator.arch._
import com.alvator.chart2._
import com.alvator.chart2.model._
import com.alvator.chart2.renderer.DatasetHolder
import com.alvator.js._
import com.alvator.data2._
import com.alvator.report2.raw.model.ControlSource
import DataUtil._

object GanttTaskDatasetAdaptor extends LoggingHelper {
	def getTaskData(table: DataTable, taskType: GanttTaskType): DatasetHolder = {
		val schema = table.getSchema
		val groupIdx = getIndex(schema, taskType.getGroup, false)
		val taskIdx = getIndex(schema, taskType.getTask, true)
		val startIdx = getIndex(schema, taskType.getStart, true)
		val endIdx = getIndex(schema, taskType.getEnd, true)
		val percentIdx = getIndex(schema, taskType.getPercent, false)
		val e = JavaScriptEngine.getInstance
		val tsc = new TaskSeriesCollection

		// A task is only created when both start and end dates are present
		def buildTask(rec: DataRecord) = try {
			// A null task name becomes an empty string; a record missing start or end yields None
			// and is dropped by the flatMap callers.
			val name: AnyRef = Option(rec.getData(taskIdx)).getOrElse("")
			val optTask = for { 
				start <- Option(rec.getData(startIdx))
				end <- Option(rec.getData(endIdx)) 
			} 
			yield new Task(
				String.valueOf(name), 
				new SimpleTimePeriod(start.asInstanceOf[Date], end.asInstanceOf[Date]))
			if (percentIdx >= 0 && optTask.isDefined) {
				for { pc <- Option(rec.getData(percentIdx)) } {
					// The percent value must be a Number; a failed cast is caught below, so the
					// whole task is skipped with a warning.
					val percentComplete = pc.asInstanceOf[Number].doubleValue
					optTask.foreach(_.setPercentComplete(percentComplete))
				}
			}
			optTask
		} catch {
			case ex: Exception =>
				warn("Unable to create task: " + ex)
				None
		}
			
		// If the task, start or end column is unresolved, neither branch runs and the holder wraps
		// an empty collection.
		if (groupIdx >= 0 && taskIdx >= 0 && startIdx >= 0 && endIdx >= 0) {
			table.getUniqueValuesInOriginalOrder(groupIdx).foreach { group =>
				val subTable = table.select(table.getGroups, groupIdx, group)
				val ts = new TaskSeries(group.toString)
				subTable.getRecords.flatMap(buildTask(_)).foreach(ts.add)	
				tsc.add(ts)			
			}
		} else if (taskIdx >= 0 && startIdx >= 0 && endIdx >= 0) {
			val groupName = I18N.CHART.getString("Gantt.DefaultGroupName")
			val ts = new TaskSeries(groupName)
			table.getRecords.flatMap(buildTask(_)).foreach(ts.add)			
			tsc.add(ts)			
		}
		
		val dsh = new DatasetHolder(tsc)
		dsh.setTitle(buildChartText(e, table, taskType.getTitle))
		dsh.setLegend(buildChartText(e, table, taskType.getLegend))
		dsh.setSchema(table.getSchema)
		dsh.setKeyIndex(taskIdx)
		dsh
	}
	
	/**
	 * Returns -1 for a null source or a non-"Field" type; a missing mandatory column is only
	 * logged, not thrown.
	 */
	private def getIndex(schema: DataSchema, src: ControlSource, mandatory: Boolean): Int =
		if (src == null)
			-1
		else if (src.getType != "Field")
			-1
		else {
			val idx = schema.getColumnIndex(src.getField)
			if (idx < 0 && mandatory) {
				error("Column not found for " + src.getField)
			}
			idx
		}
}
