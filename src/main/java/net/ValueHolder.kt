/*
 * Pairs any value, null allowed, with an integer kind.
 */
package net

class ValueHolder(@JvmField val value: Any?, @JvmField val kind: Int)
