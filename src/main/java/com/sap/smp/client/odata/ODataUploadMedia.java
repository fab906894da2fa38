package com.sap.smp.client.odata;

import java.io.InputStream;

/**
 * A media resource to upload: its content type and the stream its bytes are read from.
 */
public interface ODataUploadMedia extends ODataPayload {

	String getContentType();

	InputStream getInputStream();
}
