package exceptions;

/**
 * A product license, its challenge or binding is invalid.
 */
public class ProductLicenseException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 5167337601641261878L;

	public ProductLicenseException(String message)
	{
		super(message);
	}
}
