package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataUploadMedia;

import java.io.InputStream;

/**
 * A media resource to upload: the stream its bytes are read from and their content type.
 */
public class ODataUploadMediaDefaultImpl implements ODataUploadMedia {

	private static final long serialVersionUID = 1L;

	private final transient InputStream inputStream;
	private final String contentType;

	public ODataUploadMediaDefaultImpl(final InputStream inputStream, final String contentType) {
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}
}
