// Stand-in for the RBAC plug-in (written for this project): the container's target for URL dispatch; holds the container only.
package nectar.plugins.rbac.groups;

public class GroupContainerMixIn<C> {
    private final C container;

    public GroupContainerMixIn(C container) {
        this.container = container;
    }
}
