package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A improved version of Android's AsyncTask. Unlike Android's version, this
 * implementation can properly execute on non-main thread loopers because it
 * accepts a Handler when the execution is called; It is modeled after the
 * Looper/Handler/Runner pattern, but supporting returning results.
 * 
 * @param <Params>
 *            the type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            the type of the progress units published during the background
 *            computation.
 * @param <Result>
 *            the type of the result of the background computation.
 */
public abstract class ZAsyncTask<Params, Progress, Result>
{
	static final String LOG_TAG = ZAsyncTask.class.getSimpleName();

	/**
	 * This is the default callback handler used for task callbacks if not
	 * specified.
	 */
	private static final Handler DEFAULT_CALLBACK_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * The handler that will make the publishProgress and publishResult calls.
	 */
	private Handler _callbackHandler;

	/**
	 * Use this boolean to detect and block publishing the result repeatedly in
	 * the case of onCancelled being called followed by the worker runnable also
	 * returning a result.
	 */
	private final AtomicBoolean _wasPublished = new AtomicBoolean(false);

	/**
	 * This is the status of the task.
	 */
	Status _status = Status.PENDING;

	/**
	 * The runner that will start executing the task and return the result.
	 */
	private final WorkerRunnable<Params, Result> _workerRunnable = new WorkerRunnable<Params, Result>()
	{
		public Result call() throws Exception
		{
			// The result is published from inside the worker. done() only handles cancellation and
			// failure, so a normal result reaches onPostExecute through this path alone.
			Result result = doInBackground(_params);
			publishResult(result);
			return result;
		}
	};

	/**
	 * The future task used to monitor the work runner.
	 */
	private final FutureTask<Result> _futureTask = new FutureTask<Result>(_workerRunnable)
	{
		/**
		 * Publishes the cancellation if the task was cancelled, or doInBackground
		 * threw, before a result was published.
		 */
		@Override
		protected void done()
		{
			// _wasPublished is shared with publishResult(), so whichever of the two sets it first
			// is the only one that posts. If the worker wins, a later cancel() posts no
			// onCancelled; if cancel wins, the worker's result is dropped.
			if (!_wasPublished.getAndSet(true))
			{
				_callbackHandler.post(new Runnable()
				{
					public void run()
					{
						// onCancelled always gets null here, even if doInBackground already
						// computed a value.
						onCancelled(null);
					}
				});
			}
		}
	};

	/**
	 * Posts the result to onPostExecute on the callback handler, at most once.
	 * 
	 * @param result
	 *            the result to be sent to the UI.
	 */
	final void publishResult(Result result)
	{
		// getAndSet makes the check and the marking one atomic step, so the worker thread and a
		// cancellation cannot both post a callback.
		if (!_wasPublished.getAndSet(true))
		{
			// The callback handler must already be set; execute() assigns it before posting the
			// task, so it is in place by the time the worker runs.
			_callbackHandler.post(new Runnable() {
				public void run()
				{
					onPostExecute(result);
				}
			});
		}
	}

	/**
	 * Attempts to cancel execution of this task. This attempt will fail if the
	 * task has already completed, has already been canceled, or could not be
	 * canceled for some other reason. If successful, and this task has not
	 * started when cancel is called, this task should never run. If the task has
	 * already started, then the mayInterruptIfRunning parameter determines
	 * whether the thread executing this task should be interrupted in an
	 * attempt to stop the task.
	 * 
	 * <p>
	 * After invoking this method, onCancelled (Object) will be sent to the
	 * callback handler instead of onPostExecute. Subsequent calls to
	 * isCancelled() will return true.
	 * 
	 * @param mayInterruptIfRunning
	 *            true if the thread executing this task should be interrupted;
	 *            otherwise, in-progress tasks are allowed to complete.
	 * @return false if the task could not be canceled, typically because it has
	 *         already completed normally; true otherwise
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		return _futureTask.cancel(mayInterruptIfRunning);
	}

	/**
	 * Override this method to perform a computation on a background thread. The
	 * specified parameters are the parameters passed to {@link #execute} by the
	 * caller of this task.
	 * <p>
	 * This method can call {@link #publishProgress} to publish updates on the
	 * callback handler.
	 * 
	 * @param params
	 *            The parameters of the task.
	 * @return A result, defined by the subclass of this task.
	 * @see #onPreExecute()
	 * @see #onPostExecute
	 * @see #publishProgress
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Executes the task with the specified parameters. The task returns itself
	 * (this) so that the caller can keep a reference to it.
	 * 
	 * @param workerHandler
	 *            the handler that will execute the task.
	 * @param callbackHandler
	 *            the callback handler that should receive UI callbacks such as
	 *            {@link #onProgressUpdate(Progress...)} and
	 *            {@link #onPostExecute(Object)}.
	 * @param params
	 *            The parameters of the task.
	 * @return ZAsyncTask This instance of AsyncTask.
	 * @exception IllegalStateException
	 *                If the task has already been executed.
	 */
	public final ZAsyncTask<Params, Progress, Result> execute(Handler workerHandler, Handler callbackHandler,
			Params... params)
	{
		// Only the status change is synchronized, so two threads calling execute() at the same
		// time cannot both leave PENDING. The status is never set back, so each instance can run
		// only once.
		synchronized (this)
		{
			// Do not allow multiple executions.
			if (_status != Status.PENDING)
				throw new IllegalStateException("Cannot execute task twice.");

			_status = Status.RUNNING;
		}

		// onPreExecute runs on the thread that called execute(), before the callback handler is
		// set; a publishProgress() call from there would post to a null handler.
		onPreExecute();

		// Set the handler to be used to run callbacks.
		_callbackHandler = callbackHandler;

		// Set the runner parameters and post the handler.
		_workerRunnable._params = params;
		// The FutureTask is posted rather than the worker directly, so cancel() and get() work
		// through it. If cancel() is called before the handler runs it, the FutureTask skips the
		// worker.
		workerHandler.post(_futureTask);

		return this;
	}

	/**
	 * Executes the task with the specified parameters, delivering callbacks
	 * on the main looper. The task returns itself (this) so that the caller
	 * can keep a reference to it.
	 * 
	 * @param workerHandler
	 *            the handler that will execute the task.
	 * @param params
	 *            The parameters of the task.
	 * @return ZAsyncTask This instance of AsyncTask.
	 * @exception IllegalStateException
	 *                If the task has already been executed.
	 */
	public final ZAsyncTask<Params, Progress, Result> execute(Handler workerHandler, Params... params)
	{
		// Callbacks default to a handler on the main looper, which is created once when the class
		// loads.
		return execute(workerHandler, DEFAULT_CALLBACK_HANDLER, params);
	}

	/**
	 * Waits if necessary for the computation to complete, and then retrieves
	 * its result.
	 * 
	 * @return the computed result
	 * @throws CancellationException
	 *             if the computation was cancelled
	 * @throws ExecutionException
	 *             if the computation threw an exception
	 * @throws InterruptedException
	 *             if the current thread was interrupted while waiting
	 */
	public final Result get() throws InterruptedException, ExecutionException
	{
		return _futureTask.get();
	}

	/**
	 * Waits if necessary for at most the given time for the computation to
	 * complete, and then retrieves its result, if available.
	 * 
	 * @param timeout
	 *            the maximum time to wait
	 * @param unit
	 *            the time unit of the timeout argument
	 * @return the computed result
	 * @throws CancellationException
	 *             if the computation was cancelled
	 * @throws ExecutionException
	 *             if the computation threw an exception
	 * @throws InterruptedException
	 *             if the current thread was interrupted while waiting
	 * @throws TimeoutException
	 *             if the wait timed out
	 */
	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException
	{
		return _futureTask.get(timeout, unit);
	}

	/**
	 * Returns the current status of this task.
	 * 
	 * @return The current status.
	 */
	public final Status getStatus()
	{
		// Only PENDING and RUNNING are ever set in this class; the status does not change when the
		// task finishes or is cancelled.
		return _status;
	}

	/**
	 * Returns true if this task was cancelled before it completed normally. If
	 * you are calling cancel() on the task, the value returned by this method
	 * should be checked periodically from {@link #doInBackground(Object[])} to
	 * end the task as soon as possible.
	 * 
	 * @return true if task was cancelled before it completed
	 * 
	 * @see #cancel(boolean)
	 */
	public final boolean isCancelled()
	{
		return _futureTask.isCancelled();
	}

	/**
	 * Runs on the calling thread before {@link #doInBackground}.
	 * 
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	protected void onPreExecute()
	{
	}

	/**
	 * Runs on the callback handler after {@link #doInBackground}. The specified
	 * result is the value returned by {@link #doInBackground}.
	 * 
	 * @param result
	 *            The result of the operation computed by {@link #doInBackground}
	 *            .
	 * 
	 * @see #onPreExecute
	 * @see #doInBackground
	 * @see #onCancelled(Object)
	 */
	protected void onPostExecute(Result result)
	{
	}

	/**
	 * Runs on the callback handler after the task has been cancelled, or after
	 * {@link #doInBackground} threw.
	 * 
	 * <p>
	 * The default implementation simply invokes {@link #onCancelled()} and
	 * ignores the result.
	 * 
	 * @param result
	 *            The result, if any, computed in
	 *            {@link #doInBackground(Object[])}, can be null
	 * 
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	protected void onCancelled(Result result)
	{
		onCancelled();
	}

	/**
	 * Applications should preferably override {@link #onCancelled(Object)}.
	 * This method is invoked by the default implementation of
	 * {@link #onCancelled(Object)}.
	 * 
	 * @see #onCancelled(Object)
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	protected void onCancelled()
	{
	}

	/**
	 * Runs on the callback handler after {@link #publishProgress} is invoked.
	 * The specified values are the values passed to {@link #publishProgress}.
	 * 
	 * @param values
	 *            The values indicating progress.
	 * 
	 * @see #publishProgress
	 * @see #doInBackground
	 */
	protected void onProgressUpdate(Progress... values)
	{
	}

	/**
	 * Posts progress updates on the callback handler. This
	 * value will be passed to the {@link #onProgressUpdate(Object...)} method.
	 * 
	 * @param values
	 *            The progress values to update the UI with.
	 * 
	 * @see #onProgressUpdate
	 * @see #doInBackground
	 */
	protected final void publishProgress(Progress... values)
	{
		// Each call posts its own message, so updates arrive in the order they were sent. They are
		// not suppressed after cancel() or after the result has been published.
		_callbackHandler.post(new Runnable() {
			public void run()
			{
				onProgressUpdate(values);
			}
		});
	}

	/**
	 * The stages of a task: not yet executed, running, finished.
	 */
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * The background work of a task, with the parameters it was executed with.
	 */
	private static abstract class WorkerRunnable<Params, Result> implements java.util.concurrent.Callable<Result> {
		Params[] _params;
	}
}
