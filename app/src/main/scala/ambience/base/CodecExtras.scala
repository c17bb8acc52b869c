package ambience.base

import io.circe.generic.AutoDerivation

/** Circe codecs derived for case classes on import (as io.circe.generic.auto). */
object CodecExtras extends AutoDerivation
