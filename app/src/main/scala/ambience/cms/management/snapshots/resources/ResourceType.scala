/*
 * Lists the kinds of resource and maps each kind to the folder that asPath puts first in a
 * resource path.
 */
package ambience.cms.management.snapshots.resources

sealed trait ResourceType

object ResourceType {

	case object CSS extends ResourceType
	case object JS extends ResourceType
	case object Image extends ResourceType
	case object Zip extends ResourceType
	case object Other extends ResourceType
	
	val resourceTypeList:List[String] = "style"::"js"::"images"::"other"::Nil
	
	def getFolder(rt: ResourceType) = rt match {
		case CSS => "style"
		case JS => "js"
		case Image => "images"
		// Zip resources go under "lib", not a folder named after the type.
		case Zip => "lib"
		case Other => "other"
	}
}
