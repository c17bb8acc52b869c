/*
 * Supplies a schema and an ARM-bound iterator of DataRecords.
 */
package com.alvator.data2

import com.alvator.arch.ARM

trait RowProvider {
   def schema(): DataSchema

   def iterator (arm: ARM): Iterator[DataRecord]
}
