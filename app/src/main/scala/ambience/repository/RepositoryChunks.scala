/*
 * Chunk store for repository data, kept in the RepositoryChunks collection with a OneMB chunk
 * size.
 */
package ambience
package repository

import ambience.chunk.ChunkDB
import com.alvator.arch.LoggingHelper2
import repository.Constants._

class RepositoryChunks(module: RepositoryModule) extends ChunkDB(module.mongoDB, "RepositoryChunks", OneMB) with LoggingHelper2
