package exceptions;

/**
 * The workstep information from the server can't be parsed.
 */
public class InvalidWorkstepinformationException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 6752051833888511687L;

	public InvalidWorkstepinformationException(String message)
	{
		super(message);
	}
}
