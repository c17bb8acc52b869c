package com.alvator.arch

import java.nio.file.{FileSystems, Paths}

/** A file glob such as `*.html`. */
final case class Glob(content: String)

object GlobMatcher {
  /** Matches a path against the glob with the JDK's glob rules. */
  def matches(path: String, glob: Glob): Boolean =
    FileSystems.getDefault.getPathMatcher("glob:" + glob.content).matches(Paths.get(path))
}
