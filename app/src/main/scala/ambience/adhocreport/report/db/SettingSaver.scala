/*
 * Declares an empty trait with no members that other types can mix in.
 */
package ambience.adhocreport.report.db

trait SettingSaver {
}
