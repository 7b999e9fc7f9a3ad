// Stand-in for the Flutter engine's method call, under the name this build gives it: n the method name,
// o_3 its arguments.
package B2

class e_2(val classId: Int, val n: Any?, val o_3: Any?) {
    // One argument of the call's argument map.
    fun m(key: String): Any? = (o_3 as Map<*, *>?)?.get(key)

    companion object {
        const val METHOD_CALL = 0
    }
}
