/*
 * Fills in server-side fields of a form item given as a BSON document, choosing the work by its
 * "itemType" string and otherwise returning the document untouched. A "user-chooser" item gets a
 * sorted "choices" array of user names drawn from the role lists, and a "text-regex-input" item in
 * "lookup" mode gets its "regex" from the stored regex table. Each case writes into the given
 * BsonDocument and returns it inside a Task. The user database is looked up on first use and then
 * shared.
 */
package ambience
package form.runtime

import com.alvator.arch.Elixir

import module.UserDB

import com.alvator.codex.*

import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray as _, BsonString as _, *}
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

object ServerSideAugmenter:
    lazy val userDB: UserDB = Elixir.get[UserDB]
    
    def run(doc: BsonDocument): Task[BsonDocument] =
        // The Option wrapper turns an absent key into None, so a missing or non-string "itemType"
        // falls through unchanged.
        Option(doc.get("itemType")) match
            case Some(bs: BsonString) =>
                if bs.getValue == "user-chooser" then augmentUserChooser(doc)
                else if bs.getValue == "text-regex-input" then augmentTextRegexInput(doc)
                else Task.now(doc)
            case _ => Task.now(doc)
    end run

    def augmentUserChooser(bdoc: BsonDocument): Task[BsonDocument] =
        val doc = Document(bdoc)

        val roles = getStringList(doc, "roles")
        val excludeRoles = getStringList(doc, "excludeRoles")
        // A missing flag counts as false, so only enabled users are kept.
        val includeNonEnabled = doc.get[BsonBoolean]("includeNonEnabled").fold(false)(_.getValue.nn)

        def filterStep(u: UserDB.UserIdName) = if (includeNonEnabled) true else u.enabled

        val names =
            for
                // With no "roles" every user is a candidate, but with no "excludeRoles" nothing is
                // excluded, because the empty default differs between the two calls.
                include <- getUsersWithRole(roles, userDB.getUserIdNames).toListL
                exclude <- getUsersWithRole(excludeRoles, Observable.empty).toListL
                filtered <- Task(include.filter(filterStep))
                // Going to sets drops users found under several roles. For roles ["a","b"] and a
                // user in both, the name is listed once.
                remaining <- Task(filtered.toSet -- exclude.toSet)
                names <- Task(remaining.map(_.name))
            yield
                names
            end for

        names.map: ns =>
            val choices = BsonArray.fromIterable(ns.toList.sorted.map(s => BsonString(s)))
            bdoc.put("choices", choices)
            bdoc
    end augmentUserChooser

    def getStringList(doc: Document, field: String): List[String] =
        doc.get[BsonArray](field)
            .map(_.getValues.asScala.toList.collect:
                case bs: BsonString => bs.getValue
            )
            .getOrElse(List())
    end getStringList

    // Without roles the given default source is used as is
    def getUsersWithRole(roles: List[String], default: Observable[UserDB.UserIdName]): Observable[UserDB.UserIdName] = 
        if roles.isEmpty then default
        else
            for
                role <- Observable.fromIterable(roles)
                // The role lookup's result is flattened, so an unknown role name adds no users
                // instead of failing.
                r <- Observable.fromTask(userDB.getRoleByName(role)).map(Observable.fromIterable(_)).flatten
                u <- userDB.getUsersWithRole(r)
            yield
                u
            end for
    end getUsersWithRole

    def augmentTextRegexInput(bdoc: BsonDocument): Task[BsonDocument] =
        // The Task is only built here; the lookup table is read only when the lookup branch
        // sequences it.
        val lookupMap = getRegExLookupMap()

        val doc = Document(bdoc)
        val regexMode = doc.get[BsonString]("regexMode").map(_.getValue.nn).getOrElse("text")

        if regexMode == "lookup" then
            val key = doc.get[BsonString]("regexLookup").map(_.getValue.nn).getOrElse("")
            for
                lm <- lookupMap
            yield
                lm.get(key) match
                    case Some(value) =>
                        bdoc.put("regex", BsonString(value))
                        bdoc
                    case None =>
                        // A key missing from the table leaves an empty regex rather than the old
                        // value.
                        bdoc.put("regex", BsonString(""))
                        bdoc
                end match
            end for
        else Task.now(bdoc)
        end if
    end augmentTextRegexInput

    def getRegExLookupMap(): Task[Map[String, String]] =
        // the regular expressions of the lookup module's regex table (ambience.lookup, in SystemSettings)
        for
            list <- ambience.lookup.DBManager.load(com.alvator.codex.CodexFilter.Eq("category", BsonString("regex"))).toListL
        yield
            // Where two entries share a name, the later one wins in toMap.
            list.flatMap(buildRegEx).toMap
        end for
    end getRegExLookupMap

    // Entries lacking a name or a value are skipped
    def buildRegEx(doc: Document): Option[(String, String)] =
        for
            name <- doc.get[BsonString]("name").map(_.getValue.nn)
            value <- doc.get[BsonString]("value").map(_.getValue.nn)
        yield
            (name, value)
    end buildRegEx
end ServerSideAugmenter
