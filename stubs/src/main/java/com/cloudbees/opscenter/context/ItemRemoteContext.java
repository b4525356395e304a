// Stand-in for the remote-masters server (written for this project): the remote context of one item (a connected master).
package com.cloudbees.opscenter.context;

public class ItemRemoteContext extends RemoteContext {
}
