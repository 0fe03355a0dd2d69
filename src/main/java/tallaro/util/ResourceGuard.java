package tallaro.util;

/**
 * Protecting resources by allowing a maximum number of threads to work in a protected region.
 * <p />
 * 
 * A resource guard sits in front of a set of resources or the entrance to a computation. It
 * prevents overloading and excessive access of the critical region by allowing only a given number
 * of clients at a time.
 * <p />
 * 
 * The ResourceGuard class is just not special enough to merit his own thread pool implementation.
 * You might be better off using one of the many existing ones. The main difference of the
 * implementation here is its ability to interrupt ongoing waiting for resources.
 */
public class ResourceGuard {

    /** maximum number of resources which can be allocated */
    private int maxResources;
    /** is the next blocked requestResource() call rejected? */
    private volatile boolean rejectNext = false;
    /** are all blocked requestResource() calls rejected? */
    private volatile boolean rejectAll = false;
    /** number of currently allocated resources */
    private volatile int allocatedResources = 0;
    /** number of blocked threads in requestResource() */
    private volatile int pendingRequests = 0;

    /**
     * Create a ResourceGuard protecting the given number of resources.
     * 
     * @param maxResources
     *            Maximum number of allocated / protected resources.
     */
    public ResourceGuard(int maxResources) {
        this.maxResources = maxResources;
    }

    /**
     * Request a resource from the guard (and wait if traffic is too high).
     * 
     * The calling thread will block until it is granted access to the resources, or rejected by
     * calls to unblockAndRejectRequest* methods. When a call to this method successfully returns
     * and does not indicate failure, the C{releaseResource} method of the resource guard has to be
     * called to release the resource so that other blocked threads can access it.
     * 
     * @return Whether resources are granted to the calling thread.
     */
    public synchronized boolean requestResource() {
        // wait for reject all operation to finish
        while (rejectAll) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                // nop
            }
        }

        // wait for resources to become free or a reject
        pendingRequests++;
        while (allocatedResources == maxResources && !rejectNext && !rejectAll) {
            // wait() until resources become free
            try {
                wait();
            }
            catch (InterruptedException e) {
                // nop
            }
        }
        pendingRequests--;

        // evaluate reason for waking up (either got resource or reject received
        if (rejectAll) {
            if (pendingRequests == 0) {
                // reset rejectAll when all pending requests are rejected
                rejectAll = false;
                notifyAll();
            }
            return false;
        }
        else if (rejectNext) {
            rejectNext = false;
            return false;
        }

        // seems like we got one...
        allocatedResources++;

        return true;
    }

    /**
     * Request a resource from the guard (but waits only for a given timeout).
     * 
     * The calling thread will block until it is granted access to the resources, or rejected by
     * calls to unblockAndRejectRequest* methods. When a call to this method successfully returns
     * and indicates success, the C{releaseResource} method of the resource guard has to be called
     * to signal the release of the resource so that other blocked threads may get access.
     * 
     * @param timeout
     *            the time to wait until rejection in milliseconds
     * @return Whether resources are granted to the calling thread.
     */
    public synchronized boolean tryRequestResource(long timeout) {
        // wait for reject all operation to finish
        while (rejectAll) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                // nop
            }
        }

        long t0 = System.currentTimeMillis();

        pendingRequests++;
        try {
            // wait for resources to become free or a reject
            while (allocatedResources == maxResources && !rejectNext && !rejectAll) {
                // wait() until resources become free
                long waitTime = timeout - (System.currentTimeMillis() - t0);
                if (waitTime > 0) {
                    try {
                        wait(waitTime);
                    }
                    catch (InterruptedException e) {
                        // nop
                    }
                }
                else {
                    return false;
                }
            }
        }
        finally {
            // always remember to reduce pending requests as the 'finally'
            // clause will reach after an exception
            pendingRequests--;
        }

        // evaluate reason for waking up (either got resource or reject received
        if (rejectAll) {
            if (pendingRequests == 0) {
                rejectAll = false;
                notifyAll();
            }
            return false;
        }
        else if (rejectNext) {
            rejectNext = false;
            return false;
        }

        // seems like we got one...
        allocatedResources++;

        return true;
    }

    /**
     * Let a pending requestResource() call wake up and notify the user that it was rejected.
     * 
     * One pending requestResource() call awakes and the calling thread is notified that it was
     * rejected by setting a rejectNext flag which has to be checked by the woken thread. In
     * contrast to the rejectAll flag, Only one request is rejected and furthermore requestResource
     * resets the rejectNext flag when evaluating it.
     * 
     * @return Whether there has been a pending requestResource() request and its rejection has
     *         been initiated.
     */
    public synchronized boolean unblockAndRejectOneRequest() {
        if (pendingRequests > 0) {
            rejectNext = true;
            notify();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reject all pending and new requestResource() calls as long as this method is executed.
     * 
     * All waiting requestResource() calls of other threads are awoken and in a evaluation step
     * detect the set reject flag and return that they were unable to allocate any resources.
     * <p>
     * 
     * During the execution of this method any new calls to requestResource are rejected. When this
     * method returns the normal requestResource() semantic is back in place, allowing again new
     * request and waiting for resources to become available.
     * <p>
     * 
     * Setting the rejectAll flag and reseting it to false is not very thread safe, i.e. this method
     * can be executed at most from one thread at any time.
     */
    public synchronized void unblockAndRejectAllRequests() {
        if (pendingRequests > 0) {
            rejectAll = true;
            notifyAll();
        }
    }

    /**
     * Signal the resource guard that one resource has been returned and is available again.
     * 
     * If there are other threads blocked in requestResource() methods, wake one of them up so that
     * it can now work with the available resource.
     */
    public synchronized void releaseResource() {
        allocatedResources--;
        notify();
    }
}
