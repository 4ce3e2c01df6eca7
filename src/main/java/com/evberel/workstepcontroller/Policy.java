/*
 * Holds a workstep's policy flags and its task set, read from a Policy XML element. FromXmlElement
 * fills the general-policy and current-action maps by matching child element names to enum
 * constants, where the text "1" means true. It then parses the optional WorkstepTasks and adds
 * adhoc policies when they are present. Unknown flag names are logged and skipped, but a failure
 * while parsing the tasks stops the parse with a checked exception. getDeepCopy goes through a
 * private copy constructor, so the copy gets its own maps and its own task copy.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class Policy implements Serializable
{
	private static final long serialVersionUID = 1277537806708711346L;

	/**
	 * FromXmlElement requires the element passed in to have this name; the other names pick out
	 * its children.
	 */
	public static final String XmlRootNode = "Policy";
	public static final String XmlName = "Policy";
	public static final String XmlNameGeneralPolicies = "GeneralPolicies";
	public static final String XmlNameAdhocPolicies = "AdhocPolicies";
	public static final String XmlNameWorkstepTasks = "WorkstepTasks";
	public static final String XmlNameTasks = "Task";
	public static final String XmlNameCurrentPossibleActions = "CurrentPossibleActions";

	/**
	 * A flag that was absent from the XML has no entry, so get returns null for it rather than
	 * false.
	 */
	public HashMap<GeneralPolicyTypes, Boolean> mGeneralPolicies; // GeneralPolicyTypes derived
																	// from
																	// string
	public HashMap<AdhocPolicyTypes, Boolean> mAdhocPolicies; // AdhocPolicyTypes derived from string
	public HashMap<CurrentPossibleActionTypes, Boolean> mCurrentPossibleActions; // CurrentPossibleActionTypes
																					// derived from
																					// string
	public WorkstepTasks mWorkstepTasks;

	/**
	 * Leaves all four fields null until FromXmlElement or a caller sets them.
	 */
	public Policy()
	{
	}

	/**
	 * deep copy constructor for fields
	 * 
	 * @param policy
	 */
	private Policy(Policy policy)
	{
		// Each map is rebuilt so that puts or removes on the copy do not reach the source; a null
		// map stays null, and the tasks are copied through their own getDeepCopy.
		mGeneralPolicies = deepCopyGeneralPolicyTypes(policy.mGeneralPolicies);
		mAdhocPolicies = deepCopyAdhocPolicyTypes(policy.mAdhocPolicies);
		mCurrentPossibleActions = deepCopyCurrentPossibleActionTypes(policy.mCurrentPossibleActions);
		mWorkstepTasks = policy.mWorkstepTasks == null ? null : policy.mWorkstepTasks.getDeepCopy();
	}

	/**
	 * Copies entry by entry; keys and Boolean values are shared rather than cloned, which is
	 * enough because Boolean is immutable.
	 */
	private static HashMap<GeneralPolicyTypes, Boolean> deepCopyGeneralPolicyTypes(HashMap<GeneralPolicyTypes, Boolean> source)
	{
		if (null == source)
			return null;
		else
		{
			HashMap<GeneralPolicyTypes, Boolean> target = new HashMap<GeneralPolicyTypes, Boolean>();

			for (Map.Entry<GeneralPolicyTypes, Boolean> entry : source.entrySet())
			{
				target.put(entry.getKey(), entry.getValue());
			}

			return target;
		}
	}

	/**
	 * Same entry-by-entry copy as deepCopyGeneralPolicyTypes, here for the adhoc policy flags.
	 */
	private static HashMap<AdhocPolicyTypes, Boolean> deepCopyAdhocPolicyTypes(HashMap<AdhocPolicyTypes, Boolean> source)
	{
		if (null == source)
			return null;
		else
		{
			HashMap<AdhocPolicyTypes, Boolean> target = new HashMap<AdhocPolicyTypes, Boolean>();

			for (Map.Entry<AdhocPolicyTypes, Boolean> entry : source.entrySet())
			{
				target.put(entry.getKey(), entry.getValue());
			}

			return target;
		}
	}

	/**
	 * Same entry-by-entry copy as deepCopyGeneralPolicyTypes, here for the current possible
	 * actions.
	 */
	private static HashMap<CurrentPossibleActionTypes, Boolean> deepCopyCurrentPossibleActionTypes(
			HashMap<CurrentPossibleActionTypes, Boolean> source)
	{
		if (null == source)
			return null;
		else
		{
			HashMap<CurrentPossibleActionTypes, Boolean> target = new HashMap<CurrentPossibleActionTypes, Boolean>();

			for (java.util.Map.Entry<CurrentPossibleActionTypes, Boolean> entry : source.entrySet())
			{
				target.put(entry.getKey(), entry.getValue());
			}

			return target;
		}
	}

	/**
	 * Parses in a fixed order: root name check, non-empty check, general policies, tasks, current
	 * actions, then the optional adhoc policies.
	 */
	public static Policy FromXmlElement(org.jdom2.Element mPolicy)
			throws IllegalArgumentException,
			UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException
	{
		Policy policy = new Policy();

		// we did not find the correct Root Element
		if (!mPolicy.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing PolicyeElement: Wrong Root Element found: " + mPolicy.getName());

		List<org.jdom2.Element> downloadedChildElements;

		org.jdom2.Element tempChildElement;
		int counter;

		// A Policy element with no children is rejected before any child lookup.
		if (mPolicy.getChildren().isEmpty())
			throw new IllegalArgumentException("Parsing PolicyeElement: No child nodes");

		// general policies
		downloadedChildElements = mPolicy.getChild(Policy.XmlNameGeneralPolicies).getChildren();
		policy.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
		// loop through all general policies
		for (counter = 0; counter < downloadedChildElements.size(); counter++)
		{
			tempChildElement = downloadedChildElements.get(counter);
			try
			{
				// valueOf matches the element name exactly against a constant. The trimmed text is
				// compared to "1" ignoring case, so " 1 " gives true while "true" or "0" give
				// false. An unknown name throws, the catch skips that flag, and a repeated name
				// overwrites the earlier value.
				policy.mGeneralPolicies.put(GeneralPolicyTypes.valueOf(tempChildElement.getName()),
						tempChildElement.getTextTrim().equalsIgnoreCase("1"));
			}
			catch (Exception e)
			{
				// Only a warning is logged, and the loop goes on with the next element.
				SIGNificantLog.w("Significant", "Policy FromXmlElement, GeneralPolicies error: " + e.getLocalizedMessage());
			}
		}

		try
		{
			// WorkstepTasks is optional. When it is absent, mWorkstepTasks stays null and both
			// task queries return false.
			tempChildElement = mPolicy.getChild(Policy.XmlNameWorkstepTasks);
			if (null != tempChildElement)
			{
				policy.mWorkstepTasks = WorkstepTasks.FromXmlElement(tempChildElement);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant", "Policy FromXmlElement, error: " + e.getLocalizedMessage(), e);
			// An IllegalArgumentException from task parsing is reported as
			// UnsupportedWorkstepinformationException; the original message goes only to the log
			// and is not chained as the cause.
			throw new UnsupportedWorkstepinformationException("Parsing PolicyeElement: IllegalArgumentException incorrect.");
		}
		catch (UnsupportedWorkstepinformationException e)
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant", "Policy FromXmlElement, error: " + e.getLocalizedMessage(), e);
			throw new UnsupportedWorkstepinformationException(
					"Parsing PolicyeElement: UnsupportedWorkstepinformationException incorrect.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant", "Policy FromXmlElement, error: " + e.getLocalizedMessage(), e);
			// Any other failure while parsing the tasks becomes an
			// InvalidWorkstepinformationException.
			throw new InvalidWorkstepinformationException("Parsing PolicyeElement: Exception incorrect.");
		}

		// current possible actions
		downloadedChildElements = mPolicy.getChild(Policy.XmlNameCurrentPossibleActions).getChildren();
		policy.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
		// loop through all current possible actions
		for (counter = 0; counter < downloadedChildElements.size(); counter++)
		{
			tempChildElement = downloadedChildElements.get(counter);
			try
			{
				// Uses the same name-to-constant and "1" rule as the general policies.
				policy.mCurrentPossibleActions.put(CurrentPossibleActionTypes.valueOf(tempChildElement.getName()),
						tempChildElement.getTextTrim().equalsIgnoreCase("1"));
			}
			catch (Exception e)
			{
				SIGNificantLog.w("Significant",
						"Policy FromXmlElement, CurrentPossibleActions error: " + e.getLocalizedMessage());
			}
		}

		// Adhoc policies are optional
		policy.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
		// The adhoc map is created before this check, so it is empty rather than null when the
		// element is absent.
		tempChildElement = mPolicy.getChild(Policy.XmlNameAdhocPolicies);
		if (null != tempChildElement)
		{
			downloadedChildElements = tempChildElement.getChildren();
			// loop through all adhoc policies
			for (counter = 0; counter < downloadedChildElements.size(); counter++)
			{
				tempChildElement = downloadedChildElements.get(counter);
				try
				{
					policy.mAdhocPolicies.put(AdhocPolicyTypes.valueOf(tempChildElement.getName()),
							tempChildElement.getTextTrim().equalsIgnoreCase("1"));
				}
				catch (Exception e)
				{
					SIGNificantLog.w("Significant",
							"Policy FromXmlElement, AdhocPolicies error: " + e.getLocalizedMessage());
				}
			}
		}

		return policy;
	}

	public boolean hasTasksAvailable()
	{
		// workstep tasks available?
		if ((this.mWorkstepTasks != null) && (this.mWorkstepTasks.hasTasksAvailable()))
		{
			return true;
		}
		return false;
	}

	public boolean hasRequiredTasksAvailable()
	{
		// workstep tasks available?
		if ((this.mWorkstepTasks != null) && (this.mWorkstepTasks.hasRequiredTasksAvailable()))
		{
			return true;
		}
		return false;
	}

	/**
	 * creates deep copy
	 */
	public Policy getDeepCopy()
	{
		return new Policy(this);
	}

}
