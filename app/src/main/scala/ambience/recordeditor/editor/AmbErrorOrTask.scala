package ambience.recordeditor.editor

import monix.eval.Task

/** A task that ends with an error message or a value. */
type AmbErrorOrTask[T] = Task[Either[String, T]]
