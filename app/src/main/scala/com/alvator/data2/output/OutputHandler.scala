/*
 * Routes an output path to a backend by prefix: RepositoryPrefix paths lose that prefix and go to
 * the repository output, resolved lazily on first use; all others reach the file output, with
 * FilePrefix prepended when missing.
 */
package com.alvator.data2.output

import com.alvator.arch.Elixir
import java.io.OutputStream

object OutputHandler {
    val RepositoryPrefix = "repository:"
    val FilePrefix = "file"

    lazy val repositoryOutput = Elixir.get[RepositoryOutput]
    lazy val fileOutput : FileOutput = DefaultFileOutput

    // True if the last path segment contains a '.'
    def hasExtension(path: String) = path.split("/").lastOption match {
        case Some(part) => part.contains('.')
        // Reached for "/" alone, because split drops trailing empty strings; so "a.b/" is checked
        // as "a.b".
        case None => false
    }

    def isRepository(path: String) = path.startsWith(RepositoryPrefix)
    def isFile(path: String) = path.startsWith(FilePrefix)

    def exists(path: String) =
        if(isRepository(path)) repositoryOutput.exists(path.stripPrefix(RepositoryPrefix))
        else if(isFile(path)) fileOutput.exists(path)
        else fileOutput.exists(FilePrefix + path)

    def getOutputStream(path: String, append: Boolean) : OutputStream =
        if(isRepository(path)) repositoryOutput.getOutputStream(path.stripPrefix(RepositoryPrefix), append)
        else if(isFile(path)) fileOutput.getOutputStream(path, append)
        else fileOutput.getOutputStream(FilePrefix + path, append)
}
