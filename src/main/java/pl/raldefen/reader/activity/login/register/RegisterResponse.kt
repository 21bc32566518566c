/*
 * Wraps a registration result code, where only code 0 counts as success.
 */
package pl.raldefen.reader.activity.login.register

data class RegisterResponse(
    val success: Boolean,
    val code: Int
) {

    companion object {
        fun get(code:Int): RegisterResponse{
            return RegisterResponse(code == 0, code)
        }
    }
}
