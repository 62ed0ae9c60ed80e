/* Stand-in for Expo's Module: a definition, the AppContext it runs in, and sendEvent. */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

/**
 * Only zero to two arguments (five and seven for AsyncFunction) are defined here; Expo also
 * accepts other counts, such as three.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  // Functions with arguments are member extensions, so that a lambda without parameters picks the
  // builder's own no-argument overloads.
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), false) { body(it[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), true) { body(it[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) {
    val types = listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())
    functions[name] = FunctionDefinition(types, true) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R,
  ) {
    val types = listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())
    functions[name] = FunctionDefinition(types, true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6)
    }
  }


  /**
   * Unlike Expo, which emits the event to JavaScript, sendEvent here just calls each listener in
   * appContext.eventListeners on the calling thread.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.eventListeners.forEach { it(name, body) }
  }
}
