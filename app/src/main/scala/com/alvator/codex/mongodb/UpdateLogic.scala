/*
 * Converts a CodexUpdate tree into one MongoDB Bson update document. apply matches each case to
 * the matching Updates builder and recurses through Combine. pushLogic turns Codex push options
 * into driver PushOptions for PushEach.
 */
package com.alvator.codex.mongodb

import com.alvator.codex._

import org.mongodb.scala.bson.conversions.Bson

import org.mongodb.scala.model.Updates
import org.mongodb.scala.model.Updates.{pushEach => _, _}

import org.mongodb.scala.model.PushOptions

object UpdateLogic {

  import CodexUpdate._

  def apply (u: CodexUpdate): Bson = u match {
    // Each child is converted recursively, so Combine(Set("a", 1), Inc("n", 2)) becomes
    // combine(set("a", 1), inc("n", 2)).
    case Combine (updates @ _*) => combine (updates map apply: _*)
    case Set (key, value) => set (key, value)
    case Unset (key) => unset (key)
    case Inc (key, amount) => inc (key, amount)
    case Rename (from, to) => rename (from, to)
    case Pull (key, value) => pull (key, value)
    case Push (key, value) => push (key, value)
    case PushEach (key, options, values @ _*) => Updates.pushEach (key, pushLogic (options), values: _*)
    case AddToSet (key, value) => addToSet (key, value)
    case AddEachToSet (key, values @ _*) => addEachToSet (key, values: _*)
    case CurrentTimestamp (key) => currentDate (key)
  }

  def pushLogic (options: CodexUpdate.PushOptions): org.mongodb.scala.model.PushOptions = {
    val ret = new org.mongodb.scala.model.PushOptions()
    // Only options that are present are copied; absent ones keep the driver's defaults.
    options.position foreach (ret.position(_))
    options.slice foreach (ret.slice(_))
    ret
  }
}
