/*
 * Stand-in for Expo's module definition DSL. Functions keep the Kotlin types of their arguments,
 * so that call turns plain JSON values into them; an async function gets a Promise argument where
 * it asks for one, and otherwise its return value resolves the promise.
 */
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(val types: List<KType>, val async: Boolean, val body: (Array<Any?>) -> Any?) {
  /** Converts each raw value to its argument type, hands in the promise, and runs the body; Unit resolves as null. */
  fun call(raw: List<Any?>, promise: Promise) {
    var next = 0
    val args = types.map { type -> if (type.classifier == Promise::class) promise else convert(raw.getOrNull(next++), type) }.toTypedArray()
    try {
      // The body runs synchronously on the calling thread even when async is true, unlike Expo,
      // which runs AsyncFunction bodies on a background queue.
      val result = body(args)
      if (!async || types.none { it.classifier == Promise::class }) promise.resolve(result.takeUnless { it == Unit })
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.message ?: e.javaClass.simpleName, e)
    }
  }

  companion object {
    fun convert(value: Any?, type: KType): Any? {
      if (value == null || value == JSONObject.NULL) {
        require(type.isMarkedNullable) { "a value is required for $type" }
        return null
      }
      // Only String, Boolean, Double, Float, Int and List are converted here, and any other type
      // gets the raw JSON value unchecked, unlike Expo, which has converters for many more types
      // and rejects values that do not fit.
      return when (type.classifier) {
        String::class -> value.toString()
        Boolean::class -> value as? Boolean ?: value.toString().toBooleanStrict()
        Double::class -> (value as? Number)?.toDouble() ?: value.toString().toDouble()
        Float::class -> (value as? Number)?.toFloat() ?: value.toString().toFloat()
        Int::class -> (value as? Number)?.toInt() ?: value.toString().toInt()
        List::class -> (value as JSONArray).let { a -> List(a.length()) { convert(a.get(it), type.arguments[0].type!!) } }
        else -> value
      }
    }
  }
}

class ViewDefinition<T : View>(val viewClass: KClass<T>) {
  val props = LinkedHashMap<String, Pair<KType, (T, Any?) -> Unit>>()

  fun create(context: android.content.Context, appContext: AppContext): T =
    viewClass.java.getConstructor(android.content.Context::class.java, AppContext::class.java).newInstance(context, appContext)
}

class ViewDefinitionBuilder<T : View>(val definition: ViewDefinition<T>) {
  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (view: T, value: P) -> Unit) {
    definition.props[name] = typeOf<P>() to { view, value -> body(view, value as P) }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val functions: Map<String, FunctionDefinition>,
  val views: List<ViewDefinition<*>>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  private val views = ArrayList<ViewDefinition<*>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewDefinition(viewClass).also { ViewDefinitionBuilder(it).body() }
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) {
    functions[name] = FunctionDefinition(emptyList(), false) { body() }
  }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) {
    functions[name] = FunctionDefinition(emptyList(), true) { body() }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions, views)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
