/*
 * Builds the first and third messages of the NTLM handshake for Apache HttpClient with the jcifs
 * NTLMSSP classes. Each message is Base64-encoded for the HTTP header. The third message is
 * derived from the server's decoded challenge.
 */
package com.pelnozo.floatmaillib.ews;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;
import com.pelnozo.floatmaillib.log.Logger;

final class NtlmEngineImpl implements NTLMEngine {
	public NtlmEngineImpl() {} 
	@Override
	public String generateType1Msg(String userDomain, String computerName) {
		// The flag set is a fixed constant. The domain and workstation names are passed through as
		// given.
		Type1Message type1_message = new Type1Message(-1610055676,
				userDomain, computerName);
		return Base64.encode(type1_message.toByteArray());
	}

	@Override
	public String generateType3Msg(String userName, String userPassword,
			String userDomain, String computerName, String challenge) throws NTLMEngineException {
		Type2Message type2_message;
		try {
			// A challenge that jcifs cannot parse is logged under the "EWS Driver" tag. It is then
			// rethrown as NTLMEngineException, the error type this interface declares.
			type2_message = new Type2Message(Base64.decode(challenge));
		} catch( IOException exception) {
			Logger.d("EWS Driver", exception.getMessage() );
			throw new NTLMEngineException("Invalid NTLM type 2 message", exception);
		}
		int type2_flags = type2_message.getFlags();
		// clear the 0x10000 and 0x20000 flag bits
		int type3_flags = type2_flags & ~0x30000;
		// The third message reuses the challenge's flags minus those two bits. jcifs computes the
		// responses from the password and the challenge.
		Type3Message type3_message = new Type3Message(type2_message, userPassword, userDomain,
				userName, computerName, type3_flags);
		return Base64.encode(type3_message.toByteArray());
	}
}
