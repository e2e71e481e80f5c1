/*
 * Represents a coroutine context as a left-leaning chain of nodes, each holding one element and
 * the rest of the context to its left. Lookups, removal and equality walk this chain toward the
 * innermost left value, which the equality and size code treat as a single element.
 */
package app.coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import util.CommonUtils

class CombinedContext(
  @JvmField val element: Element,
  @JvmField val left: CoroutineContext,
) : CoroutineContext, Serializable {

  override fun <E : Element> get(key: Key<E>): E? {
    var cur = this
    while (true) {
      // The node's own element is checked before its left part, so the most recently added element
      // wins for a key.
      cur.element[key]?.let { return it }
      val next = cur.left
      if (next is CombinedContext) {
        cur = next
      } else {
        return next[key]
      }
    }
  }

  override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
    operation(left.fold(initial, operation), element)

  override fun plus(context: CoroutineContext): CoroutineContext = CommonUtils.plus(this, context)

  override fun minusKey(key: Key<*>): CoroutineContext {
    element[key]?.let { return left }
    val newLeft: CoroutineContext = left.minusKey(key)
    return when {
      newLeft === left -> this
      // When only this node's element would remain, the node collapses to that element instead of
      // pairing it with an empty context.
      newLeft === EmptyContext.EMPTY -> element
      else -> CombinedContext(element, newLeft)
    }
  }

  override fun equals(other: Any?): Boolean =
    this === other ||
      other is CombinedContext &&
      other.size == size &&
      other.hasAll(this)

  private fun hasAll(context: CombinedContext): Boolean {
    var cur = context
    while (true) {
      if (!contains(cur.element)) return false
      val next = cur.left
      if (next is CombinedContext) cur = next else return (next as Element).let { contains(it) }
    }
  }

  override fun hashCode(): Int = left.hashCode() + element.hashCode()

  override fun toString(): String = "[" +
    fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } +
    "]"

  private fun contains(element: Element): Boolean =
    get(element.key)?.let { it == element } ?: false

  private val size: Int
    get() {
      // Starts at 2 for this node's element plus a non-combined left; for example, C over (B over
      // A) counts 3.
      var size = 2
      var cur = left
      while (true) {
        if (cur !is CombinedContext) return size
        size++
        cur = cur.left
      }
    }
}
