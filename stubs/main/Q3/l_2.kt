// Stand-in for the Flutter engine's reply to a method call, under the name this build gives it.
package Q3

interface l_2 {
    // Success with a value.
    fun c(value: Any?)

    // Error with a code, a message and details.
    fun d(code: String, message: String?, details: Any?)

    // The method is not implemented.
    fun a()
}
