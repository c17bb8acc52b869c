/*
 * Looks up a data source by name, given a calling manager context.
 */
package com.alvator.data2

trait DataSourceManager {
  def getDataSource(context: DataSourceManager, name: String): IDataSource
}
