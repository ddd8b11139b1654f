/*
 * Gives HttpClient a new NTLMScheme each time it asks for one, backed by a fresh NtlmEngineImpl.
 * The HttpParams are not read.
 */
package com.pelnozo.floatmaillib.ews;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

final class NtlmSchemeFactory implements AuthSchemeFactory {

	@Override
	public AuthScheme newInstance(final HttpParams params) {
		return new NTLMScheme(new NtlmEngineImpl());
	}
}
