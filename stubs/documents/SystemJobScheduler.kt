// Stand-in for Android's system job scheduler service: on a device every context's JobScheduler talks
// to the one system service, so a job the app schedules through the application can be cancelled from
// a screen. Robolectric keeps jobs per context; this keeps them once per app (it does not run them —
// a test runs a pending job the way the scheduler would). Enable with
// @Config(shadows = [SystemJobScheduler::class]).
package ro.dorsaren.micropos.stubs

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.util.WeakHashMap

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class SystemJobScheduler : ShadowJobScheduler() {
    private val jobs get() = synchronized(all) { all.getOrPut(RuntimeEnvironment.getApplication()) { linkedMapOf() } }

    @Implementation
    override fun schedule(job: JobInfo): Int {
        synchronized(all) { jobs[job.id] = job }
        return JobScheduler.RESULT_SUCCESS
    }

    @Implementation
    override fun scheduleAsPackage(job: JobInfo, packageName: String?, userId: Int, tag: String?) = schedule(job)

    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem?) = schedule(job)

    @Implementation
    override fun cancel(jobId: Int) = synchronized(all) { jobs.remove(jobId); Unit }

    @Implementation
    override fun cancelAll() = synchronized(all) { jobs.clear() }

    @Implementation
    override fun getAllPendingJobs(): List<JobInfo> = synchronized(all) { jobs.values.toList() }

    @Implementation
    override fun getPendingJob(jobId: Int): JobInfo? = synchronized(all) { jobs[jobId] }

    override fun failOnJob(jobId: Int) = throw UnsupportedOperationException()

    override fun failExpeditedJob(enabled: Boolean) = throw UnsupportedOperationException()

    private companion object {
        val all = WeakHashMap<Application, MutableMap<Int, JobInfo>>()
    }
}
