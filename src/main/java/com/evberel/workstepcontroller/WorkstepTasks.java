/*
 * Parses a JDOM "WorkstepTasks" element into a sequence mode and a list of Task objects and
 * answers queries over that list. FromXmlElement reads the optional SequenceMode attribute and
 * every "Task" child, and it maps parsing failures to the exception type of the cause. The lookups
 * search the list in order, and getDeepCopy copies the tasks through Task.getDeepCopy.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.SequenceMode;
import com.evberel.enums.TaskType;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class WorkstepTasks implements Serializable {
	private static final long serialVersionUID = 2768083314305515801L;

	public static final String XmlRootNode = "WorkstepTasks";

	public static final String XmlName = "WorkstepTasks";

	public static final String XmlNameSequenceMode = "SequenceMode";

	private SequenceMode mSequenceMode;

	/**
	 * Null means no task list was parsed or set. isEmpty treats null and an empty list the same
	 * way.
	 */
	private ArrayList<Task> mTasks;

	public SequenceMode getSequenceMode() {
		return mSequenceMode;
	}

	public void setSequenceMode(SequenceMode mSequenceMode) {
		this.mSequenceMode = mSequenceMode;
	}

	public ArrayList<Task> getTasks() {
		return mTasks;
	}

	public void setTasks(ArrayList<Task> mTasks) {
		this.mTasks = mTasks;
	}

	public static WorkstepTasks FromXmlElement(Element workstepTasksElement)
			throws IllegalArgumentException,
			UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException {
		WorkstepTasks workstepTask = new WorkstepTasks();
		if (workstepTasksElement.getName().equals(XmlRootNode)) {
			try {
				String sequenceMode = workstepTasksElement
						.getAttributeValue(XmlNameSequenceMode);
				// A missing attribute leaves the mode null. An unknown name makes valueOf throw
				// IllegalArgumentException, which the generic catch below turns into a parsing
				// error.
				if (sequenceMode != null) {
					workstepTask.setSequenceMode(SequenceMode
							.valueOf(sequenceMode));
				}

				// Only children named "Task" are read, and other children are ignored.
				List<Element> taskElements = workstepTasksElement
						.getChildren("Task");
				if (taskElements != null) {
					ArrayList<Task> tasks = new ArrayList<Task>(
							taskElements.size());
					for (int i = 0; i < taskElements.size(); i++) {
						tasks.add(Task.FromXmlElement(taskElements.get(i)));
					}

					workstepTask.setTasks(tasks);
				}
			} catch (UnsupportedWorkstepinformationException urex) {
				urex.printStackTrace();
				SIGNificantLog.d("WorkstepTasks FromXmlElement, error: "
						+ urex.getLocalizedMessage());
				// The failure is rethrown as the same exception type so callers can tell
				// unsupported data from invalid data. Only the message changes.
				throw new UnsupportedWorkstepinformationException(
						"Parsing WorkstepTasksElement: incorrect.");
			} catch (InvalidWorkstepinformationException wiex) {
				wiex.printStackTrace();
				SIGNificantLog.d("WorkstepTasks FromXmlElement, error: "
						+ wiex.getLocalizedMessage());
				throw new InvalidWorkstepinformationException(
						"Parsing WorkstepTasksElement: incorrect.");
			} catch (Exception ex) {
				SIGNificantLog.d("WorkstepTasks FromXmlElement, error: "
						+ ex.getLocalizedMessage());
				throw new IllegalArgumentException(
						"Parsing workstepTasksElement: incorrect.");
			}
		} else {
			throw new IllegalArgumentException(
					"Parsing WorkstepTasks: Wrong Root Element found: "
							+ workstepTasksElement.getName());
		}
		return workstepTask;
	}

	/**
	 * taskId must be non-null, because isEmpty is called on it. The first task whose mID equals
	 * the id is returned.
	 */
	public Task getTaskById(String taskId) {
		if (taskId.isEmpty()) {
			return null;
		}

		if (mTasks != null) {
			for (Task task : mTasks) {
				if (task.mID.equals(taskId)) {
					return task;
				}
			}
		}

		return null;
	}

	public boolean isEmpty() {
		return (mTasks == null || mTasks.isEmpty());
	}

	/**
	 * Returns the first task whose type is ReadAgreement, or null if none has that type.
	 */
	public Task getAgreementTask() {
		for (Task task : mTasks) {
			if (task.mType.equals(TaskType.ReadAgreement)) {
				return task;
			}
		}

		return null;
	}

	// returns true if there are tasks enabled
	public boolean hasTasksAvailable() {

		if (mTasks == null || isEmpty()) {
			return false;
		}

		for (Task task : mTasks) {
			if (task.mIsEnabled) {
				return true;
			}
		}

		return false;
	}

	// returns true if there are tasks enabled
	// and required
	public boolean hasRequiredTasksAvailable() {

		if (mTasks == null || isEmpty()) {
			return false;
		}

		for (Task task : mTasks) {
			// A task counts only when it is both required and enabled. A required task that is
			// disabled is skipped.
			if (task.mIsRequired && task.mIsEnabled) {
				return true;
			}
		}

		return false;
	}
	
	public WorkstepTasks getDeepCopy() {
		WorkstepTasks tasks = new WorkstepTasks(this);
		return tasks;
	}

	/**
	 * A null task list stays null and an empty list becomes a new empty list, so isEmpty gives the
	 * same answer for the copy and the original.
	 */
	private WorkstepTasks(WorkstepTasks copy) {
		mSequenceMode = copy.mSequenceMode;
		if (copy.mTasks != null) {
			ArrayList<Task> list = new ArrayList<Task>();
			for (Task it : copy.mTasks) {
				list.add(it.getDeepCopy());
			}
			
			mTasks = list;
		}
		else {
			mTasks = null;
		}
	}

	public WorkstepTasks() {

	}
}
