package exceptions;

/**
 * A permission that an SDK call needs has not been granted by the user.
 */
public class PermissionNotGrantedException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 282781202674426417L;

	public PermissionNotGrantedException(String message)
	{
		super(message);
	}
}
