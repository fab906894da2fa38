package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * A structural property of an entity or complex type.
 */
public interface ODataMetaProperty extends Serializable {

	/**
	 * The EDM types a property can have; every complex or otherwise unknown type is Complex.
	 */
	public static enum EDMType {
		String("Edm.String"),
		Boolean("Edm.Boolean"),
		SByte("Edm.SByte"),
		Int16("Edm.Int16"),
		Int32("Edm.Int32"),
		Int64("Edm.Int64"),
		Decimal("Edm.Decimal"),
		Double("Edm.Double"),
		Single("Edm.Single"),
		DateTime("Edm.DateTime"),
		DateTimeOffset("Edm.DateTimeOffset"),
		Binary("Edm.Binary"),
		Guid("Edm.Guid"),
		Byte("Edm.Byte"),
		Time("Edm.Time"),
		Complex("Complex");

		private final java.lang.String text;

		EDMType(final java.lang.String text) {
			this.text = text;
		}

		/**
		 * The type's name as the metadata writes it, e.g. "Edm.Int32".
		 */
		public java.lang.String getText() {
			return text;
		}
	}
}
