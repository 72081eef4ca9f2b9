/*
 * Job entry point used on API 26+, started by the job that UpdateService.scheduleNext registers.
 * onStartJob calls checkUpdates from a new thread and then reports the job finished. onStopJob
 * reports it finished and schedules a fresh job for 10 s later.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class UpdateService26 extends JobService {

    boolean working = false;

    private void runUpdate(final JobParameters jobParameters) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // checkUpdates starts its own thread and returns, so jobFinished is reached before
                // the poll itself completes.
                UpdateService.checkUpdates(UpdateService26.this, null);

                AppUtils.log("UpdateService: Job finished!");
                jobFinished(jobParameters, false);
            }
        });
        t.start();

    }


    @Override
    public boolean onStartJob(JobParameters params) {
        AppUtils.log("UpdateService: Starting on Api 26 with initialized"+UpdateService.initialized+" and id "+UpdateService.instanceId);
        working = true;
        runUpdate(params);


        // Returning true tells the scheduler that work continues on another thread until
        // jobFinished is called.
        return working;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        AppUtils.log("Job cancelled before being completed.");
        boolean retval = working;
        jobFinished(params, retval);

        // A stopped job is replaced by a new one 10 s later, so polling continues.
        UpdateService.scheduleNext(10000);
        return retval;
    }
}
