package exceptions;

/**
 * The transaction code entered for a signature is wrong.
 */
public class TransactionCodeException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 2769020177781168649L;

	public TransactionCodeException(String message)
	{
		super(message);
	}
}
