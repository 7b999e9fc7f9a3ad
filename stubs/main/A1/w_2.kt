// Stand-in for the Flutter engine's method channel, under the name this build gives it.
package A1

import R3.n_2
import io.flutter.embedding.BinaryMessenger

class w_2(val messenger: BinaryMessenger, val name: String) {
    // Sets the handler that answers calls on this channel's name.
    fun q(handler: n_2?) = messenger.setHandler(name, handler)
}
