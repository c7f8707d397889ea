/*
 * Wraps a double field id so it can serve as a serializable key in hashed collections.
 */
package com.bramelin.mobile.iso8583.utils;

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
		// Truncates the id, so ids 2.1 and 2.9 share a hash yet stay unequal.
		return (int)id;
	}

	@Override
	public boolean equals(Object fld) {
		return fld != null && (fld instanceof FieldId) && id == ((FieldId)fld).id;
	}

	
}
