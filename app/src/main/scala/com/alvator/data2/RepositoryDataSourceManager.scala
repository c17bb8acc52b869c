package com.alvator.data2

import com.alvator.arch.Elixir
import com.alvator.ensemble.ds.DSUtil
import com.alvator.repository.RMLRepository

/**
 * The program's data source manager: a name is the path of a data source definition (.ds) in the
 * report repository (Elixir's RMLRepository), with or without "repository:" before it; it is
 * loaded afresh each time. Null where there is no repository or no such file.
 */
class RepositoryDataSourceManager extends DataSourceManager {
  def getDataSource(context: DataSourceManager, name: String): IDataSource = {
    val repository = Elixir.get(classOf[RMLRepository])
    if (repository == null || name == null) null
    else {
      val path = name.stripPrefix("repository:")
      Option(repository.getFileJ(path)).map(DSUtil.load).orNull
    }
  }
}
