/*
 * Console tool that prints a stored-form hash for typed credentials: the user picks PBKDF2,
 * SHA-512 or SHA-256, then enters a username and an unechoed password.
 */
package com.alvator.identity

object Hash {
  def main(args: Array[String]): Unit = {
    val console = System.console
    console.printf("Elixir SSO Hash\n")
    console.printf("1/ PBKDF2\n")
    console.printf("2/ SHA512\n")
    console.printf("3/ SHA256\n")
    console.printf("Choose hash algorithm (1-3): ")
    val mode = console.readLine.trim
    // Answers other than 1, 2 or 3 end the run before credentials are read.
    if (!(mode == "1" || mode == "2" || mode == "3")) {
      println("Invalid hash algorithm")
      return
    }
    console.printf("Enter username: ")
    val name = console.readLine
    console.printf("Enter password: ")
    val pass = new String(console.readPassword)
    if (mode == "1") println(UserManagement.encryptPBKDF2(name, pass)) 
    else if (mode == "2") println(UserManagement.encryptSHA512(name, pass))
    else if (mode == "3") println(UserManagement.encryptSHA256(name, pass))
  }
}
