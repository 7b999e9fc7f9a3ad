// Stand-in for the Flutter engine's method-call handler, under the name this build gives it.
package R3

import B2.e_2
import Q3.l_2

interface n_2 {
    fun n(call: e_2, result: l_2)
}
