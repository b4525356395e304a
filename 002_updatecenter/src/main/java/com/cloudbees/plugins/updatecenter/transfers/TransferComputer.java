package com.cloudbees.plugins.updatecenter.transfers;

import hudson.model.Computer;

/** The executors that run transfers; the host stand-in has none. */
public class TransferComputer extends Computer {
}
