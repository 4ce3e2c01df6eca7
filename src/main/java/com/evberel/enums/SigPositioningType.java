package com.evberel.enums;

/**
 * The SDK can guide the signer through the document by indicating which sig
 * field he has to sign next according to the guiding behaviour.
 * <p>
 * The sig positioning type tells where the signature of a sig field may be
 * placed.
 */
public enum SigPositioningType
{
  /**
   * The position of the signature is expected to be on the position of the
   * sig field.
   */
  onpage,

  /**
   * The signature may be put somewhere within a specific field.
   */
  withinfield,
  /**
   * The same as 'withinfield' except when setting the signature position.
   */
  intersectswithfield,

  /**
   * Default value if no 'sigpositioningtype' node could be found.
   *
   */
  UNKNOWN;

  /**
   * Returns the type with the given ordinal, or null if there is none.
   */
  public static SigPositioningType fromValue(final int pOrdinal)
  {
    for (final SigPositioningType lType : values())
    {
      if (lType.ordinal() == pOrdinal)
      {
        return(lType);
      }
    }
    return(null);
  }

}
