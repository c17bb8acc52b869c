/*
 * Checks UserManagement hashing in process. It then runs the Hash console program in a child JVM
 * under script(1) to check its menu choices. runHash feeds the scripted answers on stdin and
 * returns everything the program printed.
 */
package com.alvator.identity

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit

class PasswordTest extends munit.FunSuite {

  test("UserManagement hashes passwords and verifies them, whatever the stored scheme") {
    val hashed = UserManagement.encrypt("bob", "s3cret")
    assert(UserManagement.validate("bob", "s3cret", hashed))
    assert(!UserManagement.validate("bob", "wrong", hashed))
    // Two hashes of one password differ (random salt) and both verify.
    assertNotEquals(UserManagement.encrypt("bob", "s3cret"), hashed)

    val sha = UserManagement.encryptSHA256("bob", "s3cret")
    assert(sha.value.startsWith("{sha256}"))
    assert(UserManagement.validate("bob", "s3cret", sha))
    // The user name takes part in the check: the same password fails under eve against bob's hash.
    assert(!UserManagement.validate("eve", "s3cret", sha))
    assert(UserManagement.validate("bob", "s3cret", UserManagement.encryptSHA512("bob", "s3cret")))
  }

  // Hash reads from the console, so it runs in its own JVM under a pseudo-terminal (script(1)).
  private def runHash(input: String): String = {
    // The child uses the running JVM's java binary and the test class path, so it can load Hash
    // and its dependencies.
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val cmd  = s"'$java' -cp '${System.getProperty("java.class.path")}' com.alvator.identity.Hash"
    // script -qec runs cmd quietly in a pseudo-terminal, with /dev/null as the typescript file;
    // stderr is merged into the output read back.
    val proc = new ProcessBuilder("script", "-qec", cmd, "/dev/null").redirectErrorStream(true).start()
    proc.getOutputStream.write(input.getBytes(UTF_8))
    proc.getOutputStream.flush()
    // All input is written up front. A child still running after 60 s is killed, and whatever it
    // printed is still read.
    if (!proc.waitFor(60, TimeUnit.SECONDS)) proc.destroyForcibly()
    proc.getOutputStream.close()
    // Carriage returns added by the terminal are dropped so that lines compare cleanly.
    new String(proc.getInputStream.readAllBytes(), UTF_8).replace("\r", "")
  }

  test("Hash prints the hash of the password read for the chosen algorithm and refuses others") {
    val sha512 = runHash("2\nbob\ns3cret\n")
    assert(sha512.linesIterator.contains(UserManagement.encryptSHA512("bob", "s3cret").value), sha512)

    // Choice 1 prints a salted hash, so it can only be checked by validating it, not by equality.
    val pbkdf2 = runHash("1\nbob\ns3cret\n").linesIterator.find(_.startsWith("$pbkdf2-"))
    assert(pbkdf2.exists(h => UserManagement.validate("bob", "s3cret", HashedString(h))), pbkdf2)

    // An unknown choice must be refused before any username prompt appears.
    val refused = runHash("4\n")
    assert(refused.contains("Invalid hash algorithm"), refused)
    assert(!refused.contains("Enter username"), refused)
  }
}
