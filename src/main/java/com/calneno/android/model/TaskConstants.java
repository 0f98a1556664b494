/*
 * Shared constants: a result code, the statuses a task item moves through, and single or multiple
 * selection modes.
 */
package com.calneno.android.model;

public class TaskConstants
{
    public static int resultCode = 123;
    
    public static enum TaskStatus 
    {
        HIDDEN,
        PENDING,
        IN_PROGRESS,
        SUCCESS,
        FAILED,
    }

    public static enum SelectionMode
    {
        SINGLE,
        MULTIPLE
    }
    
}
