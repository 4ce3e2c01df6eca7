package exceptions;

/**
 * The web service answered with a SOAP fault.
 */
public class WebServiceSoapFaultException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 3422672846649678958L;

	public WebServiceSoapFaultException(String message)
	{
		super(message);
	}

	/*
	 * The string decoders of several classes call the members below between decoding steps. They
	 * decode nothing: each hands back the builder it was given, unchanged.
	 */

	public static Object startDecoding(Object state, int seed, int key, Object builder)
	{
		// No argument is read, so a null builder comes back as null. The state, seed and key have
		// no effect on the result.
		return builder;
	}

	public static Object beginDecoding(Object state, int seed, int key, Object builder)
	{
		return builder;
	}

	public static Object decodeInto(Object state, int seed, int key, Object builder)
	{
		return builder;
	}

	public static Object decodeLeadingChar(Object state, int seed, int key, Object builder)
	{
		return builder;
	}

	public static Object prepareDecoderState(Object state, int seed, int key, Object builder)
	{
		return builder;
	}
}
