// Stand-in for the RBAC plug-in (written for this project): what a group member names; masters that know it declare it as a capability.
package nectar.plugins.rbac.groups;

public enum GroupMemberType {
    USER, GROUP
}
