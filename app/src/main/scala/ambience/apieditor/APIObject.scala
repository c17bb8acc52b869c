/*
 * Lists twelve object kinds as singleton case objects, all extending one shared trait.
 */
package ambience.apieditor

object APIObject:
  /**
   * Being sealed, Type can only be extended in this file, so matches over these cases can be
   * checked for exhaustiveness.
   */
  sealed trait Type
  case object Root                extends Type
  case object Info                extends Type
  case object Server              extends Type
  case object Path                extends Type
  case object Parameter           extends Type
  case object Operation           extends Type
  case object RequestBody         extends Type
  case object Response            extends Type
  case object Component           extends Type
  case object SecurityScheme      extends Type
  case object SecurityRequirement extends Type
  case object TestCase            extends Type
