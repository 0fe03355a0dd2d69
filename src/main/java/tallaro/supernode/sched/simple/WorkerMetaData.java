/*
 * Per-worker record of SimpleScheduler: reported static and dynamic parameters plus the number of
 * processes placed there, read and changed directly.
 */
package tallaro.supernode.sched.simple;

import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.StaticParameterContainer;

public class WorkerMetaData
{
    public StaticParameterContainer staticParams = null;
    public DynamicParameterContainer dynamicParams = null;
    public int nProcsAssigned = 0;

    public WorkerMetaData(StaticParameterContainer sp, DynamicParameterContainer dp)
    {
        staticParams = sp;
        dynamicParams = dp;
    }
}
