package exceptions;

/**
 * The workstep information holds something the app doesn't support.
 */
public class UnsupportedWorkstepinformationException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 4899282678972041452L;

	public UnsupportedWorkstepinformationException(String message)
	{
		super(message);
	}
}
