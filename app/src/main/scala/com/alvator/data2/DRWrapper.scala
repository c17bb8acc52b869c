/*
 * Pairs a data record with the column values it is sorted by.
 */
package com.alvator.data2

class DRWrapper(val value: DataRecord, val sortItems: Array[Object])
