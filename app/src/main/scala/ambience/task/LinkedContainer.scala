/*
 * Holds a container's identifier together with its name, both as plain strings.
 */
package ambience.task

final case class LinkedContainer(containerId: String, containerName: String)
