package ambience.simplesso

import ambience.simplesso.identity.{IdentityDB, SSOLoginHandler}

/** The identities kept in this platform's own database (collection `elixir.identity.user-collection`). */
class LocalIdentityDB(identityModule: SSOLoginHandler, userCollectionName: String)
    extends IdentityDB(identityModule, userCollectionName)
