package com.bravitix.client

class LoginFlow(
  private val name: String,
  private val password: () -> String,
  private val send: (String) -> Unit,
  private val notify: () -> Unit,
  private val accepted: (String) -> Unit,
) {
  data class Prompt(val kind: String, val text: String)

  @Volatile var prompt: Prompt? = null
    private set
  @Volatile var loggedIn: Boolean = false
    private set
  @Volatile var interactive: Boolean = false
    private set

  private var tail = ""
  private var nameSent = false
  private var passwordSent = false
  private var rejected = false
  private var pendingPassword = ""
  private var enteredName = name

  @Synchronized fun reset() {
    tail = ""
    prompt = null
    loggedIn = false
    interactive = false
    nameSent = false
    passwordSent = false
    pendingPassword = ""
    enteredName = name
  }

  @Synchronized fun feed(chunk: String) {
    if (loggedIn) return

    // Keeping the last 12000 chars lets a prompt split across chunks still match while bounding
    // memory.
    tail = (tail + chunk).takeLast(12000)
    // Strips ANSI CSI escape sequences so colour codes cannot break prompt matching.
    fun clean(value: String) = value.replace(Regex("\u001B\\[[0-?]*[ -/]*[@-~]"), "")
    val source = clean(tail)

    // Failure text anywhere in the buffer sets rejected, which stops auto-sending the stored
    // password. reset() leaves it set; only a matching confirmed() clears it.
    val failed = Regex("Wrong password|Illegal password|Passwords don't match", RegexOption.IGNORE_CASE).containsMatchIn(source)
    if (failed) {
      rejected = true
      pendingPassword = ""
    }

    val found = listOf(
      "name" to """By what name do you wish to be known[^\r\n]*|Okay, what IS it, then\?""",
      "confirm" to """Did I get that right, [^\r\n]+\(Y/N\)\?|Please type Yes or No:""",
      "newpassword" to """Give me a password for [^:\r\n]+:""",
      "retype" to """Please retype [^:\r\n]+'s password:""",
      "password" to """(?:Enter [^:\r\n]+'s )?Password:""",
    ).mapNotNull { (kind, pattern) ->
      Regex(pattern, RegexOption.IGNORE_CASE).find(source)?.let { kind to it }
    }.sortedWith(compareBy<Pair<String, kotlin.text.MatchResult>> { it.second.range.first }.thenByDescending { it.second.value.length }).firstOrNull() ?: return

    val (kind, match) = found
    // Consuming through the matched prompt stops it being answered twice.
    tail = source.substring(match.range.last + 1)
    // These prompts mean a new character is being created, which blocks the automatic password
    // from then on.
    if (kind == "confirm" || kind == "newpassword") interactive = true

    // Names starting with Anonymous_ are never sent automatically.
    if (kind == "name" && !nameSent && name.isNotBlank() && !name.startsWith("Anonymous_")) {
      nameSent = true
      enteredName = name
      send("$name\r\n")
      return
    }

    if (kind == "password" && !passwordSent && !interactive && !rejected && password().isNotEmpty()) {
      passwordSent = true
      send("${password()}\r\n")
      return
    }

    prompt = Prompt(kind, (if (failed) "Password rejected. Please try again.\n\n" else "") + match.value)
    notify()
  }

  @Synchronized fun reply(value: String): Boolean {
    val current = prompt ?: return false
    // A value with CR or LF is refused so one reply cannot send several lines.
    if (loggedIn || value.any { it == '\r' || it == '\n' }) return false
    if (current.kind == "name") enteredName = value.trim()
    if (current.kind == "password" || current.kind == "newpassword") pendingPassword = value
    prompt = null
    send("$value\r\n")
    return true
  }

  @Synchronized fun confirmed(actual: String) {
    if (loggedIn || actual.isBlank()) return
    loggedIn = true
    prompt = null
    tail = ""
    // The password is handed on only when the confirmed name matches both the typed and configured
    // names, ignoring case.
    if (pendingPassword.isNotEmpty() && actual.equals(enteredName, true) && actual.equals(name, true)) {
      accepted(pendingPassword)
      rejected = false
    }
    pendingPassword = ""
    notify()
  }
}
