package exceptions;

/**
 * Encrypting or decrypting signature data failed.
 */
public class EncryptionException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 2897435749927855575L;

	public EncryptionException(String message)
	{
		super(message);
	}
}
