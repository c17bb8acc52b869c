package ambience.module

/** Marks a module that has no `mod-<id>` privilege of its own. */
trait NoModPrivilege
