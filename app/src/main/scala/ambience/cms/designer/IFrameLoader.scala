/*
 * Declares an empty designer object with no members or behaviour.
 */
package ambience.cms.designer

object IFrameLoader
