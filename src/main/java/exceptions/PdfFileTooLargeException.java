package exceptions;

/**
 * A pdf file is larger than the app may load.
 */
public class PdfFileTooLargeException extends Exception
{

	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 931028107462591322L;

	public PdfFileTooLargeException(String message)
	{
		super(message);
	}
}
