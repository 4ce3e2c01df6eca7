package exceptions;

/**
 * The web service answered with a result that isn't the expected one.
 */
public class WebServiceWrongResultException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 7291883332015402106L;

	public WebServiceWrongResultException(String message)
	{
		super(message);
	}
}
