/*
 * Names a column index to sort on and whether ascending.
 */
package com.alvator.data2

class SortCriteria(val idx: Int, val asc: Boolean)
