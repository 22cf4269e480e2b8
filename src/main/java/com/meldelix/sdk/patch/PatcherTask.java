package com.meldelix.sdk.patch;

import com.meldelix.sdk.patch.task.BaseTask;

/**
 * Runs one task on the Patcher's pool, then takes it off the Patcher's task queue.
 */
class PatcherTask implements Runnable
{
   private final Patcher mPatcher;

   private final BaseTask mTask;

   PatcherTask(final Patcher patcher, final BaseTask task)
   {
      mPatcher = patcher;
      mTask = task;
   }

   public void cancel()
   {
      mTask.cancel();
   }

   @Override
   public void run()
   {
      // Removal sits in finally, so a task that throws still leaves the Patcher's queue.
      try
      {
         mTask.run();
      }
      finally
      {
         mPatcher.removeFromTaskQueue(this);
      }
   }
}
