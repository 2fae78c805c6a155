package com.soldalio.cipl;

/**
 * An enumeration of result codes from Cipl.
 * 
 * All result codes that are successful have the most significant bit clear.
 * All other result codes have it set.
 */
public enum CiplResult {
	/**
	 * Codes above 0x7FFFFFFF are negative int literals, so the most significant bit is the sign
	 * bit.
	 */
	CI_SOK ("CI_SOK", 0x00000000),
	CI_SFALSE ("CI_SFALSE", 0x00000001),
	CI_EPENDING ("CI_EPENDING", 0x8000000A),
	CI_ENOTIMPL ("CI_ENOTIMPL", 0x80004001),
	CI_ENOINTERFACE ("CI_ENOINTERFACE", 0x80004002),
	CI_EPOINTER ("CI_EPOINTER", 0x80004003),
	CI_EABORT ("CI_EABORT", 0x80004004),
	CI_EFAIL ("CI_EFAIL", 0x80004005),
	CI_EHANDLE ("CI_EHANDLE", 0x80004006),
	CI_EUNEXPECTED ("CI_EUNEXPECTED", 0x8000FFFF),
	CI_EACCESSDENIED ("CI_EACCESSDENIED", 0x80070005),
	CI_EOUTOFMEMORY ("CI_EOUTOFMEMORY", 0x8007000E),
	CI_EINVALIDARG ("CI_EINVALIDARG", 0x80070057),
	CI_EPROPSETUNSUPPORTED ("CI_EPROPSETUNSUPPORTED", 0x80070492),
	CI_EPROPIDUNSUPPORTED ("CI_EPROPIDUNSUPPORTED", 0x80070490),
	CI_ELICENSE ("CI_ELICENSE", 0x80040FFF),
	CI_EINPBUFTOOSMALL ("CI_EINPBUFTOOSMALL", 0x80041200),
	CI_EOUTBUFTOOSMALL ("CI_EOUTBUFTOOSMALL", 0x80041201),
	CI_EMODENOTSUPPORTED ("CI_EMODENOTSUPPORTED", 0x80041202),
	CI_EBITSTREAM ("CI_EBITSTREAM", 0x80041203),
	/**
	 * 0xffffffff is -1 as an int. As a failure code, it makes unmatched results count as failures.
	 */
	CI_EUNKNOWN ("CI_EUNKNOWN", 0xffffffff);

	private final String label;
 	private final int code;
	
	private CiplResult(String label, int code) {
		this.label = label;
		this.code = code;
	}

	/**
	 * Get the enumeration by a code.
	 * 
	 * @param code the code
	 * @return the matching result, or CI_EUNKNOWN if none matches
	 */
	public static CiplResult fromCode(int code) {
		// This is a linear scan over all constants. Codes are unique, so at most one matches.
		for (CiplResult result : values()) {
			if (result.code == code) {
				return result;
			}
		}
		return CI_EUNKNOWN;
	}
	
	/**
	 * get a result label by a string returned from cipl result string.
	 * 
	 * @param label the label of the result.
	 * @return a Cipl result enumeration from the label string.
	 */
	public static CiplResult fromLabel(String label) {
	    // A null or empty label means success, which matches parseStatus.
	    if (label == null || label.length() == 0) {
	        return CI_SOK;
	    }
        for (CiplResult result : values()) {
            // The match is exact and case-sensitive.
            if (result.label.equals(label)) {
                return result;
            }
        }
        return CI_EUNKNOWN;
    }
	
	public String getLabel() {
		return label;
	}

	public boolean isSuccess() {
		// For example, CI_SFALSE (1) is a success and CI_EPENDING (0x8000000A) is a failure.
		return (code & 0x80000000) == 0;
	}
	
	public boolean isFailure() {
		return !isSuccess();
	}
	
}
