/*
 * Declares lookup of components by class, for one instance or a set of all, each read through a
 * provider that an implementation returns.
 */
package components

import javax.inject.Provider

// Looks up components by type through the providers that an implementation gives
interface ComponentLookup {
    fun get(type: Class<*>): Any?

    fun getSet(type: Class<*>): Set<*>

    // The provider of a type's instance, or null for a type with none
    fun getProvider(type: Class<*>): Provider<*>?

    // The provider of the set of all instances of a type
    fun getSetProvider(type: Class<*>): Provider<*>
}
