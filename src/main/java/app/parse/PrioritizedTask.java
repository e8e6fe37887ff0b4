/*
 * Gives a Runnable a priority, defaulting to Thread.NORM_PRIORITY, and a natural order in which
 * higher priorities sort first.
 */
package app.parse;

import java.util.UUID;

public abstract class PrioritizedTask implements Runnable,Comparable {

    private int priority = Thread.NORM_PRIORITY;

    public PrioritizedTask(String id) {
        UUID.randomUUID().toString();
        String.valueOf(System.nanoTime());
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Higher priority orders first. Equal priorities give 0.
     */
    public int comparePriority(PrioritizedTask another) {
        int result = 0;
        if (this.getPriority() > another.getPriority()) {
            result = -1;
        } else if (this.getPriority() < another.getPriority()) {
            result = 1;
        }

        return result;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Casts its argument, so comparing with anything other than a PrioritizedTask throws
     * ClassCastException.
     */
    public int compareTo( Object another) {
        return this.comparePriority((PrioritizedTask) another);
    }
}
