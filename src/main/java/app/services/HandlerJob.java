/*
 * Shows or cancels the utilities notification to match the current status-bar setting, then
 * finishes at once.
 */
package app.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.utils.AppSettings;

public class HandlerJob extends JobService
{
    /** The job id. */
    public static final int HANDLER_JOB_ID = 1;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        if (AppSettings.shouldShowStatusBarNotification(this))
            LockScreenService.showUtilsNotification(this, false);
        else
            LockScreenService.cancelUtilsNotification(this);

        // False reports the work as already done, so the system does not wait for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // False asks the system not to reschedule a stopped job.
        return false;
    }
}
