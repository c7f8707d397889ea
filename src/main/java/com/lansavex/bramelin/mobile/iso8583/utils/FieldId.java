/*
 * Wraps a numeric field identifier so it can serve as a map key and be serialized, comparing
 * instances by their exact double value.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

import java.io.Serializable;

public class FieldId implements Serializable {

	private static final long serialVersionUID = -8526479513033880453L;
	double id;

	public FieldId(double id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return Double.toString(id);
	}

	@Override
	public int hashCode() {
		// Truncates the id, so 57.1 and 57.2 share hash 57 while equals still tells them apart.
		return (int) id;
	}

	@Override
	public boolean equals(Object fld) {
		return fld != null && fld instanceof FieldId && this.id == ((FieldId) fld).id;
	}
}
