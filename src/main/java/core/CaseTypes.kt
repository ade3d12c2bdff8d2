/*
 * Plain holders: three case classes keep only an integer case id, and CsiConfig keeps a report
 * URL, flag name and version.
 */
package core

// Case objects that CommonUtils builds once for its companion, each keeping the case it stands for.
class CaseAction(@JvmField val caseId: Int)

class CaseFunction(@JvmField val caseId: Int)

class CaseHandler(@JvmField val caseId: Int)

// Where CSI reports go, the flag that names that server, and the report version
class CsiConfig(@JvmField val url: String, @JvmField val flagName: String, @JvmField val version: Int)
