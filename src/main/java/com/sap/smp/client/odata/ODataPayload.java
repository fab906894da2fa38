/*
 * Marks every kind of payload as serializable and lets code branch on its kind through Type, found
 * by instanceof tests rather than by asking the payload.
 */
package com.sap.smp.client.odata;

import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;

import java.io.Serializable;

/**
 * Root of everything a request sends or a response carries.
 */
public interface ODataPayload extends Serializable {

	/**
	 * Kinds of payload.
	 */
	public static enum Type {
		None, Entity, EntitySet, Property, Raw, Link, LinkList, Error, Metadata, MediaResource;

		/**
		 * The kind of the given payload; null is None.
		 */
		public static Type getTypeForPayload(final ODataPayload payload) {
			if (payload == null) {
				return None;
			} else if (payload instanceof ODataUploadMedia) {
				return MediaResource;
			} else if (payload instanceof ODataEntity) {
				return Entity;
			} else if (payload instanceof ODataEntitySet) {
				return EntitySet;
			} else if (payload instanceof ODataProperty) {
				return Property;
			} else if (payload instanceof ODataLink) {
				return Link;
			} else if (payload instanceof ODataLinkList) {
				return LinkList;
			} else if (payload instanceof ODataError) {
				return Error;
			} else if (payload instanceof ODataMetadata) {
				return Metadata;
			} else if (payload instanceof ODataRawValueDefaultImpl) {
				return Raw;
			}
			return None;
		}
	}
}
