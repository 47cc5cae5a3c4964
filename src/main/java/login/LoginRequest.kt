package login

/** What the login call sends. */
sealed interface LoginRequest {
    data class Credentials(val username: String, val password: String) : LoginRequest
}
