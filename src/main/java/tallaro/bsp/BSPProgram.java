package tallaro.bsp;

import java.io.Serializable;

import tallaro.AbortedException;

/**
 * Base interface for the class that each bsp process that are executed
 * usually start at.
 */
public interface BSPProgram {

    /**
     * Will be called once when the process is started.
     */
    public void bspMain(BSP bsp, Serializable param) throws AbortedException;

}
