package primitives

// A parsed key of a keyset
interface PrimitiveProvider
