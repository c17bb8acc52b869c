/*
 * Runs the git command line for deployments: it lists a remote repository's branches and tags,
 * clones one branch or tag into a new temporary directory, and commits and pushes that directory's
 * changes. branchAndTagNames folds each `git ls-remote` line through buildBranchesAndTags. clone
 * and push log each process's output through IdLogger with the given PLogger. Before a user name,
 * email, branch, tag or message goes into a command string, it passes through safe or limitChars.
 */
package ambience.gitdeploy

import java.io.File
import java.nio.file.Files

import ambience.gitdeploy.Repositories.Repository
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2

import scala.sys.process.Process

object GitLogic extends LoggingHelper2 {

  sealed trait PullSource {
    def value: String
  }

  final case class Branch(value: String) extends PullSource
  final case class Tag(value: String) extends PullSource

  /**
   * Any failure, such as a git error or a missing repository, gives empty lists instead of
   * throwing. A tag whose name is also a branch name is dropped from the tags.
   */
  def branchAndTagNames(repository: Repository): BranchesAndTags = {
    log.info(s"git ls-remote ${repository.value}")
    try {

      val all =
        Process(s"git ls-remote ${repository.value}").lazyLines.toList

      log.info("bat: " + all.mkString("\n"))

      val ret: BranchesAndTags = all
        .foldLeft(BranchesAndTags(repository.value, List.empty[String], List.empty[String]))(
          buildBranchesAndTags)

      ret.copy(branches = ret.branches.sorted,
               tags = ret.tags.sorted.filterNot(ret.branches.contains))
    } catch {
      case ex: Throwable =>
        log.error(s"Unable to read branches and tags for ${repository.value}: $ex")
        BranchesAndTags(repository.value, List.empty[String], List.empty[String])
    }
  }

  def buildBranchesAndTags(branchesAndTags: BranchesAndTags, line: String): BranchesAndTags = {
    // A line such as "<sha>\trefs/heads/main" becomes "refs/heads/main" and then branch "main".
    // The peeled "refs/tags/v1^{}" line is skipped, so an annotated tag counts once. Names are
    // prepended, so the lists stay reversed until they are sorted.
    val init: String = line.dropWhile(_ != '\t').stripPrefix("\t")

    if (init.startsWith("refs/heads/")) {
      branchesAndTags.copy(
        branches = init.stripPrefix("refs/heads/") :: branchesAndTags.branches
      )
    } else if (init.startsWith("refs/tags/") && !init.endsWith("^{}")) {
      branchesAndTags.copy(
        tags = init.stripPrefix("refs/tags/") :: branchesAndTags.tags
      )
    } else
      branchesAndTags
  }

  def clone(repository: Repository, pullSource: PullSource)(
      proclog: PLogger): Either[Int, File] = {
    val tmpDir = Files.createTempDirectory("git-deploy").toFile

    log.info(s"Cloning ${repository.value} to ${tmpDir.getAbsolutePath}")

    val ret =
      Process(
        s"git -C ${tmpDir.getAbsolutePath} -c advice.detachedHead=false clone ${repository.value} -q --single-branch --branch \"${safe(
          pullSource.value)}\" ") ! IdLogger("clone", proclog)
    // Gives Right with the cloned directory on exit code 0, otherwise Left with git's exit code.
    // The caller owns the returned directory.
    if (ret == 0) Right(tmpDir) else { tmpDir.delete(); Left(ret) }
  }

  /**
   * Returns the push exit code, -4 when the commit fails, or -5 when `git add` fails.
   */
  def push(optUser: Option[User],
           branch: Branch,
           optMsg: Option[String],
           optTag: Option[Tag],
           dir: File)(proclog: PLogger): Int = {
    val userExtras: String = optUser.map(buildUserExtras).getOrElse("")

    val userInfo: Option[String] = optUser.map(u => s" (by ${safe(u.name)})")

    val extra =
      // The leading Some("") makes the joined text start with a space, so it reads cleanly after
      // "push". Any character that is not allowed is removed from the whole suffix.
      limitChars(List(Some(""), userInfo, optMsg.map(limitChars)).flatten.mkString(" "))

    val msg        = s"Ambience git-deploy push$extra"
    val quotedBase = "\"" + dir.getAbsolutePath + "\""
    val branchName = safe(branch.value)

    if ((Process(s"git -C $quotedBase add .") ! IdLogger("add", proclog)) == 0) {
      val commit = s"""git $userExtras -C $quotedBase commit -m "$msg""""

      log.info(commit)

      if ((Process(commit) ! IdLogger("commit", proclog)) == 0) {
        val ret: Int = Process(s"""git -C $quotedBase push origin "$branchName"""") ! IdLogger(
          "push",
          proclog)

        if (ret == 0) {
          // The tag steps run only after a successful push, and their exit codes are ignored. The
          // remote tag is deleted, force-set locally, then pushed, which moves an existing tag to
          // the new commit.
          optTag.foreach { tag =>
            val tagName = safe(tag.value)
            Process(s"""git -C $quotedBase push origin ":refs/tags/$tagName"""") ! IdLogger(
              "removeTag",
              proclog)
            Process(s"""git $userExtras -C $quotedBase tag -f "$tagName"""") ! IdLogger("setTag",
                                                                                        proclog)
            Process(s"""git -C $quotedBase push origin "$branchName" --tags""") ! IdLogger(
              "pushTag",
              proclog)
          }
        }

        ret

      } else -4
    } else -5
  }

  def buildUserExtras(user: User): String =
    s"""-c user.name="${safe(user.name)}" -c user.email="${safe(user.email)}" """

  /**
   * Escapes double quotes and drops control characters, so a value stays inside its quoted
   * argument.
   */
  def safe(s: String): String =
    s.replace("\"", "\\\"")
      .filterNot(_.isControl)

  val Allowed = Set('-', '.', '=', '(', ')', '{', '}', '[', ']')

  def limitChars(s: String): String =
    s.filter(keep)

  /**
   * Keeps only letters, digits, space characters and Allowed punctuation, so "a\"b;c" becomes
   * "abc".
   */
  def keep(ch: Char): Boolean = ch.isLetterOrDigit || ch.isSpaceChar || Allowed.contains(ch)
}
