package com.alvator.pivot

class CubeTableRowOptions(
  val showRowLabels: Boolean = true,
  val showRowRoot: Boolean = true,
  val showRowTotals: Boolean = true,
  val showRowTotalsBefore: Boolean = true,
  val enforceRowHierarchy: Boolean = false,
  val flattenRowHeaders: Boolean = false,
  val rowRootLabel: String = "All",
  val rowTotalLabel: Option[String] = None,
  val rowAliasMap: Map[String, String] = Map.empty
)

class CubeTableColumnOptions(
  val showColumnRoot: Boolean = true,
  val showColumnTotals: Boolean = true,
  val showColumnTotalsBefore: Boolean = true,
  val enforceColumnHierarchy: Boolean = false,
  val flattenColumnHeaders: Boolean = false,
  val columnRootLabel: String = "All",
  val columnTotalLabel: Option[String] = None
)

/**
 * expandTree: every level of the row and column trees is shown (a static table has no folding);
 * collapseSingleLeafTotals: a group with a single member gets no total line of its own;
 * measuresVertical: measures multiply the rows instead of the columns.
 */
class CubeTableOptions(
  val expandTree: Boolean = true,
  val collapseSingleLeafTotals: Boolean = false,
  val measuresVertical: Boolean = false,
  val showMeasureLabels: Boolean = false,
  val rows: CubeTableRowOptions = new CubeTableRowOptions(),
  val cols: CubeTableColumnOptions = new CubeTableColumnOptions()
)
