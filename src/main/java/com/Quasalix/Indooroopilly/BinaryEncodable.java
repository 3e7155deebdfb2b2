/*
 * Base for types that serialize themselves into a byte array.
 */
package com.Quasalix.Indooroopilly;

public abstract class BinaryEncodable {
	public abstract byte[] toBytes();
}
