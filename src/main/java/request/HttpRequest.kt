/*
 * The url is mutable, and following redirects rewrites it to the final address.
 */
package request

class HttpRequest(@JvmField var url: String)
