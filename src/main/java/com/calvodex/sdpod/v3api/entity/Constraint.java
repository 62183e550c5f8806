/*
 * Holds one named limit and checks a field value against it through the inner FieldConstraint.
 * validate takes the name and limit from the Constraint passed to it. It turns both sides into
 * text, then into numbers or a pattern as the name requires.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;

/** A constraint on a field value: "max_length", "min_length", "max_value", "min_value" or "regex". */
public class Constraint
{
	private final String name;
	private final Object value;
	private boolean atomic = true;

	public Constraint(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public void setAtomic(boolean atomic) {
		this.atomic = atomic;
	}

	public boolean isAtomic() {
		return atomic;
	}

	public FieldConstraint getFieldConstraint() {
		return new FieldConstraint();
	}

	public class FieldConstraint
	{
		/** Throws 4001 naming the field when the new value breaks the constraint. */
		public void validate(Field field, Constraint constraint, Object oldValue, Object newValue) throws SDPAPIException {
			if (newValue == null) {
				return;
			}
			String s = newValue.toString();
			// Example: max_length 10 passes "abc" (3 <= 10), and max_value 5 fails "7.5" with
			// 4001. A value or limit that does not parse throws NumberFormatException instead.
			// Unknown names always pass.
			String limit = String.valueOf(constraint.value);
			boolean ok;
			switch (constraint.name) {
				case "max_length": ok = s.length() <= Integer.parseInt(limit); break;
				case "min_length": ok = s.length() >= Integer.parseInt(limit); break;
				case "max_value": ok = Double.parseDouble(s) <= Double.parseDouble(limit); break;
				case "min_value": ok = Double.parseDouble(s) >= Double.parseDouble(limit); break;
				case "regex": ok = s.matches(limit); break;
				default: ok = true;
			}
			if (!ok) {
				throw new SDPAPIException(4001, field.getName());
			}
		}
	}
}
