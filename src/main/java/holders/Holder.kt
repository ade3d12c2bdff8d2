/*
 * Carries only an integer case id, fixed when it is built.
 */
package holders

class Holder(@JvmField val caseId: Int)
