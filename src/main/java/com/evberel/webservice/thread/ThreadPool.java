package com.evberel.webservice.thread;

import android.os.AsyncTask;

import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThreadPool {
    private static int mMaxRunningTasks = 5;

    private static LinkedHashMap<String, ConfigChangeAwareAsyncTask> mTasksRunning = new LinkedHashMap<String, ConfigChangeAwareAsyncTask>();
    private static ArrayList<ConfigChangeAwareAsyncTask> mTasksQueued = new ArrayList<ConfigChangeAwareAsyncTask>();

    private static ThreadPool mSharedInstance;

    /**
     * Reads the limit from resources once; a value below 1 would mean no task could ever start, so
     * construction fails instead. A non-numeric value makes Integer.valueOf throw.
     */
    private ThreadPool() {
        final String maxParallelTasks = AppContext.mResources.getString(R.string.pref_default_max_parallel_tasks);
        mMaxRunningTasks = Integer.valueOf(maxParallelTasks);

        if (mMaxRunningTasks <= 0) {
            throw new RuntimeException("The \"pref_default_max_parallel_tasks\" flag in defaults.xml can not be less than 1."
                    + "Please check the defaults.xml.");
        }
    }

    /**
     * Shared instance of ThreadPool.
     *
     * @return the shared ThreadPool, created on first use
     */
    public static ThreadPool sharedInstance() {
        // The check-then-create is not synchronized, so this must first be called from a single
        // thread to get exactly one instance.
        if (mSharedInstance == null) {
            mSharedInstance = new ThreadPool();
        }

        return mSharedInstance;
    }

    /**
     * Puts the task in the queue, where it waits until it can be started.
     *
     * @param task The $task to be executed in future.
     */
    public void enqueue(ConfigChangeAwareAsyncTask task) {
        // Only the queue change is locked; nothing is started here, so callers must call
        // startTasks afterwards for the task to run.
        synchronized (this) {
            mTasksQueued.add(task);
            SIGNificantLog.d("ThreadPool enqueue: task " + task + ", mTasksRunning " + mTasksRunning.size() + ", mTasksQueued " + mTasksQueued.size());
        }

        // Check if the session timed out.
        SessionTimeOutHandler.checkWebServiceSession();
    }

    /**
     * Removes the task from any of the queues and starts the task if there is place.
     *
     * @param taskId TaskId of the task to be removed.
     */
    public void remove(final String taskId) {
        // After removing, a freed slot is filled straight away by startTasks outside the lock.
        SIGNificantLog.d("ThreadPool removing task mit id: " + taskId);

        synchronized (this) {
            mTasksRunning.remove(taskId);

            // Breaking right after the removal keeps the for-each iterator from being used on a
            // modified list. Only the first matching queued task is removed, compared ignoring
            // case.
            for (final ConfigChangeAwareAsyncTask task : mTasksQueued) {
                if (task.mTaskID.equalsIgnoreCase(taskId)) {
                    mTasksQueued.remove(task);
                    break;
                }
            }

            SIGNificantLog.d("ThreadPool remove: mTasksRunning " + mTasksRunning.size() + ", mTasksQueued " + mTasksQueued.size());
        }

        startTasks();
    }

    /**
     * Gets the Task with $taskId
     *
     * @param taskId TaskId of the task to be returned.
     * @return Task with the $taskId, null if none is found.
     */
    public ConfigChangeAwareAsyncTask get(final String taskId) {
        ConfigChangeAwareAsyncTask task = null;

        synchronized (this) {
            task = mTasksRunning.get(taskId);

            // Queued tasks are checked only when no running task has the id; the running map
            // lookup is case-sensitive, the queue scan is not, and with several queued matches the
            // last one wins.
            if (task == null) {
                for (final ConfigChangeAwareAsyncTask item : mTasksQueued) {
                    if (item.mTaskID.equalsIgnoreCase(taskId)) {
                        task = item;
                    }
                }
            }
        }

        return task;
    }

    /**
     * Gets all Tasks containing the $workstepId in mWorkstepId.
     *
     * @param workstepId WorkstepId of The tasks that should be returned.
     * @return Collection of tasks with the $workstepId, empty collection if none is found, null if $workstepId is empty.
     */
    public List<ConfigChangeAwareAsyncTask> getTasksWithWorkstepId(final String workstepId) {
        // A null workstepId throws here. The match is a substring test, so an id that is part of a
        // longer id also matches, e.g. "12" matches "412".
        if (workstepId.isEmpty()) {
            return null;
        }

        final List<ConfigChangeAwareAsyncTask> tasks = new ArrayList<>();

        synchronized (this) {
            final List<ConfigChangeAwareAsyncTask> runningTasks = new ArrayList<>(mTasksRunning.values());

            // The continue stops a task matching by both id and document from being added twice.
            for (final ConfigChangeAwareAsyncTask task : runningTasks) {
                if (task.mWorkstepId != null) {
                    if (task.mWorkstepId.contains(workstepId)) {
                        tasks.add(task);
                        continue;
                    }
                }

                if (task.mWorkstepDocument != null) {
                    if (task.mWorkstepDocument.getWorkstepId().contains(workstepId)) {
                        tasks.add(task);
                    }
                }
            }

            for (final ConfigChangeAwareAsyncTask task : mTasksQueued) {
                if (task.mWorkstepId != null) {
                    if (task.mWorkstepId.contains(workstepId)) {
                        tasks.add(task);
                        continue;
                    }
                }

                if (task.mWorkstepDocument != null) {
                    if (task.mWorkstepDocument.getWorkstepId().contains(workstepId)) {
                        tasks.add(task);
                    }
                }
            }
        }

        return tasks;
    }

    /**
     * Starts queued tasks, skipping those waiting for credentials, until $mMaxRunningTasks are running.
     */
    public void startTasks() {
        synchronized (this) {
            int i = 0;

            // The index only advances past tasks waiting for credentials, so those stay queued in
            // order while later tasks are started ahead of them; removing at index i shifts the
            // next candidate into the same slot.
            while (mTasksRunning.size() < mMaxRunningTasks && mTasksQueued.size() > i) {
                ConfigChangeAwareAsyncTask task = mTasksQueued.get(i);

                if (task.isWaitingForCredentials() == true) {
                    i++;
                    continue;
                }

                // The task is registered as running before it is started, so a concurrent lookup
                // by id finds it in the running map rather than in neither collection.
                mTasksRunning.put(task.mTaskID, task);
                mTasksQueued.remove(i);
                task.start(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            SIGNificantLog.d("ThreadPool startTasks: mTasksRunning " + mTasksRunning.size() + ", mTasksQueued " + mTasksQueued.size());
        }
    }

    /**
     * Get the tasks of given type, which are running.
     *
     * @param type Type of task.
     * @return number of tasks of given type which are running.
     */
    public int runningTasksOfType(Class type) {
        return runningTasksOfTypeWithSyncStateId(type, null);
    }

    /**
     * Get tasks of given type and syncstateId.
     *
     * @param type        type Type of task.
     * @param syncStateId syncStateId of the running task
     * @return number of tasks of given type and syncStateId which are running.
     */
    public int runningTasksOfTypeWithSyncStateId(Class type, String syncStateId) {
        int number = 0;

        synchronized (this) {
            if (syncStateId == null) {
                for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : mTasksRunning.entrySet()) {
                    // Counts only tasks whose exact class equals type, so subclasses are not
                    // counted, and only those the AsyncTask reports as RUNNING; entries added but
                    // not yet executing are skipped.
                    if (item != null && item.getValue() != null && item.getValue().getClass() == type && item.getValue().getStatus() == AsyncTask.Status.RUNNING) {
                        number++;
                    }
                }
            } else {
                for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : mTasksRunning.entrySet()) {
                    if (item != null && item.getValue() != null && mTasksRunning != null && item.getKey() != null && mTasksRunning.get(item.getKey()) != null &&
                            mTasksRunning.get(item.getKey()).mSyncStateId != null && item.getValue().getClass() == type && item.getValue().getStatus() == AsyncTask.Status.RUNNING
                            && mTasksRunning.get(item.getKey()).mSyncStateId.equals(syncStateId)) {
                        number++;
                    }
                }
            }
        }

        return number;
    }

    /**
     * Removes and cancels tasks of given type.
     *
     * @param type Type of task.
     */
    public void removeTasksOfTypeOfWorkstep(Class type, WorkstepDocument workstepDocument) {
        // Ids are gathered first and removed afterwards, since removing from the map while
        // iterating its entry set would throw.
        ArrayList<String> idsToRemove = new ArrayList<String>();

        synchronized (this) {
            if (workstepDocument == null) {
                for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : mTasksRunning.entrySet()) {
                    if (item.getValue().getClass() == type) {
                        idsToRemove.add(item.getKey());
                    }
                }
            } else {
                for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : mTasksRunning.entrySet()) {
                    // Matches the workstep by reference identity, not equals.
                    if (item.getValue().getClass() == type && mTasksRunning.get(item.getKey()).mWorkstepDocument == workstepDocument) {
                        idsToRemove.add(item.getKey());
                    }
                }
            }

            for (String id : idsToRemove) {
                ConfigChangeAwareAsyncTask removedTask = mTasksRunning.get(id);
                mTasksRunning.remove(id);
                GeneralUtils.removeAsyncWebServiceTask(removedTask);
            }

            ArrayList<ConfigChangeAwareAsyncTask> tasksToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();

            if (workstepDocument == null) {
                for (ConfigChangeAwareAsyncTask item : mTasksQueued) {
                    if (item.getClass() == type) {
                        tasksToRemove.add(item);
                    }
                }
            } else {
                for (ConfigChangeAwareAsyncTask item : mTasksQueued) {
                    if (item.getClass() == type && item.mWorkstepDocument == workstepDocument) {
                        tasksToRemove.add(item);
                    }
                }
            }

            for (ConfigChangeAwareAsyncTask item : tasksToRemove) {
                mTasksQueued.remove(item);
                GeneralUtils.removeAsyncWebServiceTask(item);
            }
        }
    }

    /**
     * Removes and cancels tasks of given type and syncstateId.
     *
     * @param type Type of task.
     */
    public void removeTasksOfTypeWithSyncstateId(Class type, String syncStateId) {
        ArrayList<String> idsToRemove = new ArrayList<String>();

        synchronized (this) {
            if (syncStateId == null) {
                for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : mTasksRunning.entrySet()) {
                    if (item.getValue().getClass() == type) {
                        idsToRemove.add(item.getKey());
                    }
                }
            } else {
                for (Map.Entry<String, ConfigChangeAwareAsyncTask> item : mTasksRunning.entrySet()) {
                    // Assumes every running task of this type has a non-null mSyncStateId; a null
                    // one throws here.
                    if (item.getValue().getClass() == type && mTasksRunning.get(item.getKey()).mSyncStateId.equals(syncStateId)) {
                        idsToRemove.add(item.getKey());
                    }
                }
            }

            for (String id : idsToRemove) {
                ConfigChangeAwareAsyncTask removedTask = mTasksRunning.get(id);
                mTasksRunning.remove(id);
                GeneralUtils.removeAsyncWebServiceTask(removedTask);
            }

            ArrayList<ConfigChangeAwareAsyncTask> tasksToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();

            if (syncStateId == null) {
                for (ConfigChangeAwareAsyncTask item : mTasksQueued) {
                    if (item.getClass() == type) {
                        tasksToRemove.add(item);
                    }
                }
            } else {
                for (ConfigChangeAwareAsyncTask item : mTasksQueued) {
                    if (item.getClass() == type && item.mSyncStateId.equals(syncStateId)) {
                        tasksToRemove.add(item);
                    }
                }
            }

            for (ConfigChangeAwareAsyncTask item : tasksToRemove) {
                mTasksQueued.remove(item);
                GeneralUtils.removeAsyncWebServiceTask(item);
            }
        }
    }

    /**
     * Removes and cancels tasks of given type.
     *
     * @param type Type of task.
     */
    public void removeTasksOfType(Class type) {
        removeTasksOfTypeOfWorkstep(type, null);
    }

    /**
     * Check if the task with the $taskId exists.
     *
     * @param taskId TaskId of task that will be checked if it exists in the queue.
     * @return true if it does exist.
     */
    public boolean taskExists(final String taskId) {
        // Running tasks are found by exact key and queued tasks by case-sensitive equals, unlike
        // get and remove, which compare queued ids ignoring case.
        synchronized (this) {
            if (mTasksRunning.get(taskId) != null) {
                return true;
            }

            for (final ConfigChangeAwareAsyncTask item : mTasksQueued) {
                if (item.mTaskID.equals(taskId)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Check if a task exists with a task id which starts with the
     * supplied task id.
     * Example:
     * Method is called with task id "800". The method returns
     * true if a task exists with task id e.g "800:samsungtab:signeasy"
     *
     * @param taskId prefix of taskId that will be checked if it exists in the queue.
     * @return true if it does exist.
     */
    public boolean taskExistsWithPrefix(final String taskId) {
        synchronized (this) {
            for (final ConfigChangeAwareAsyncTask item : mTasksRunning.values()) {
                if (item.mTaskID.startsWith(taskId)) {
                    return true;
                }
            }

            for (final ConfigChangeAwareAsyncTask item : mTasksQueued) {
                if (item.mTaskID.startsWith(taskId)) {
                    return true;
                }
            }

            return false;
        }
    }

    public int getMaxRunningTasks() {
        return mMaxRunningTasks;
    }

    /**
     * @return a collection containing all tasks which are currently running
     */
    public LinkedHashMap<String, ConfigChangeAwareAsyncTask> getTasksRunning() {
        synchronized (this) {
            return mTasksRunning;
        }
    }

    /**
     * @return a collection containing all tasks which are currently queued
     */
    public ArrayList<ConfigChangeAwareAsyncTask> getTasksQueued() {
        // Returns the live list without locking; the same care applies as for getTasksRunning.
        return mTasksQueued;
    }

    /**
     * @param tasksRunning A collection cotaining all tasks which are currently running
     */
    public void setTasksRunning(LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasksRunning) {
        if (tasksRunning == null) {
            return;
        }

        synchronized (this) {
            mTasksRunning = tasksRunning;
        }
    }

    /**
     * @param tasksQueued A collection containing all tasks which are currently queued
     */
    public void setTasksQueued(ArrayList<ConfigChangeAwareAsyncTask> tasksQueued) {
        if (tasksQueued == null) {
            return;
        }

        synchronized (this) {
            mTasksQueued = tasksQueued;
        }
    }

    /**
     * Returns the task with the given id from the queue, without removing it.
     *
     * @param taskId id of the task to return from the queue
     * @return the task with the given id, null if it was not found
     */
    public ConfigChangeAwareAsyncTask getFromQueue(final String taskId) {
        synchronized (this) {
            for (final ConfigChangeAwareAsyncTask item : mTasksQueued) {
                if (item.mTaskID.equals(taskId)) {
                    return item;
                }
            }
        }

        return null;
    }

    public void removeFromQueue(final ConfigChangeAwareAsyncTask task) {
        if (task == null) {
            return;
        }

        synchronized (this) {
            mTasksQueued.remove(task);
        }
    }

    /**
     * Drops waiting tasks without cancelling them, unlike the removeTasksOf methods, which also
     * pass each task to GeneralUtils.
     */
    public void removeWaitingForCredentialsTasksFromQueue() {
        synchronized (this) {
            if (mTasksQueued == null) {
                return;
            }

            AbstractCollection<ConfigChangeAwareAsyncTask> toRemove = new ArrayList<>();

            for (ConfigChangeAwareAsyncTask item : mTasksQueued) {
                if (item.isWaitingForCredentials()) {
                    toRemove.add(item);
                }
            }

            mTasksQueued.removeAll(toRemove);
        }
    }
}
