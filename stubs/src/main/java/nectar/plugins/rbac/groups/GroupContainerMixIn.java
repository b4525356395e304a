// Stand-in for the RBAC plug-in (written for this project): the container's target for URL dispatch; the stand-in keeps nothing.
package nectar.plugins.rbac.groups;

public class GroupContainerMixIn<C> {
    public GroupContainerMixIn(C container) {
    }
}
