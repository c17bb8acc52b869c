package com.alvator.arch

/** What a task gives back when it is done and has nothing else to give. */
sealed abstract class Finished

object Finished extends Finished
