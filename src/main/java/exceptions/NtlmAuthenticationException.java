package exceptions;

/**
 * The server refused the NTLM authentication.
 */
public class NtlmAuthenticationException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 4516873592141386409L;

	public NtlmAuthenticationException(String message)
	{
		super(message);
	}
}
