package ambience.module

/** Event types the kernel posts on the event bus. */
object KernelConstants {
  /** Posted once the server has started and mounted its modules. */
  val Ready: String = "kernel/ready"
}
