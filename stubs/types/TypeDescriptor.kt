/* Stand-in for Expo's argument type descriptor: a Java class and whether null is allowed. */
package types

data class TypeDescriptor(val jClass: Class<*>, val nullable: Boolean)
