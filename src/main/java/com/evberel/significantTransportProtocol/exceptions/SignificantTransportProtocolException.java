package com.evberel.significantTransportProtocol.exceptions;

/**
 * This class specifies how an sTPException looks like
 *
 */
public class SignificantTransportProtocolException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = -6779168268758286714L;

	/**
	 * This constructs an empty Exception
	 */
    public SignificantTransportProtocolException() {

        // no need to do something here
    }

    /**
	 * This constructs an Exception with given message
	 *
	 * @param exceptionMessage The corresponding exception-message
	 */
    public SignificantTransportProtocolException(String exceptionMessage) {

        super(exceptionMessage);
    }

    /**
	 * This constructs an Exception with given message and reference to the
	 * causing Exception
	 *
	 * @param exceptionMessage The corresponding exception-message
	 * @param causedByException The root cause of this Exception
	 */
    public SignificantTransportProtocolException(String exceptionMessage, Exception causedByException) {

        // Keeping the cause makes the original stack trace appear under this exception.
        super(exceptionMessage, causedByException);
    }
}
