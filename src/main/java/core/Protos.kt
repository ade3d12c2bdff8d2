package core

import com.google.protobuf.ExtensionRegistryLite

// The keyset messages are Tink's protobuf messages
typealias Keyset = com.google.crypto.tink.proto.Keyset
typealias KeysetKey = com.google.crypto.tink.proto.Keyset.Key
typealias ProtoMessage = com.google.crypto.tink.proto.KeyTemplate
typealias OutputPrefixType = com.google.crypto.tink.proto.OutputPrefixType

object ExtensionRegistry {
    // The shared registry that extensions can be added to
    @JvmField
    val defaultInstance: ExtensionRegistryLite = ExtensionRegistryLite.newInstance()

    @JvmStatic
    val emptyRegistry: ExtensionRegistryLite
        get() = ExtensionRegistryLite.getEmptyRegistry()
}

object EmptyRegistry {
    @JvmStatic
    val instance: ExtensionRegistryLite
        get() = ExtensionRegistryLite.getEmptyRegistry()
}
