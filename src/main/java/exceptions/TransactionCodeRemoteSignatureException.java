package exceptions;

/**
 * The transaction code of a remote signature is wrong.
 */
public class TransactionCodeRemoteSignatureException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 642768296225780312L;

	public TransactionCodeRemoteSignatureException(String message)
	{
		super(message);
	}
}
