package com.cloudbees.plugins.updatecenter;

import hudson.triggers.Trigger;
import java.util.Calendar;

/** A maintenance task run by {@link UpdateCenter.Cron} whenever {@link #check(Calendar)} says so. */
public abstract class UpdateCenterTrigger extends Trigger<UpdateCenter> {

    /** Whether the trigger is due in the minute {@code cal}. */
    public abstract boolean check(Calendar cal);
}
