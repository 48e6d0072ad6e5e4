/*
 * Byte and int selector constants for key usage, RSA key half and certificate kind, each group
 * numbered from zero.
 */
package com.seltarix.base;

public interface Enum_Type {
	public static final byte AT_EXCHANGE = 0;
	public static final byte AT_SIGN = 1;
	public static final byte RSA_PUBLIC = 0;
	public static final byte RSA_PRIVATE = 1;
	public static final int RSACERT = 0;
	public static final int SMCERT = 1;
	public static final int ALLCERT = 2;
}
