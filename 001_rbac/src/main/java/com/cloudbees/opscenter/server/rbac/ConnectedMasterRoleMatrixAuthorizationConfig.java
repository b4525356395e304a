/*
 * Exposes the role-matrix authorization settings that apply to one connected master as a read-only
 * view. Roles, the permission-to-role map and filterable roles are read from the global
 * RoleMatrixAuthorizationPlugin config on every call. Groups and role filters come from whatever
 * group container GroupContainerLocator finds for the wrapped node. Every setter has an empty
 * body, so writes are dropped. On serialization, writeReplace swaps this object for an
 * ImmutableRoleMatrixAuthorizationConfig snapshot built from the same sources plus service
 * accounts and the two root URLs.
 */
package com.cloudbees.opscenter.server.rbac;

import com.cloudbees.opscenter.server.model.ConnectedMaster;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.security.Permission;

import java.io.ObjectStreamException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.JenkinsLocationConfiguration;

import nectar.plugins.rbac.groups.ContextGroupContainer;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerAction;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupMemberType;
import nectar.plugins.rbac.sa.ServiceAccountRootAction;
import nectar.plugins.rbac.strategy.ImmutableRoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

public class ConnectedMasterRoleMatrixAuthorizationConfig extends RoleMatrixAuthorizationConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not written out; it is only read while this object is live, including
     * inside writeReplace, which builds the replacement before serialization happens.
     */
    private final transient ConnectedMaster node;

    public ConnectedMasterRoleMatrixAuthorizationConfig(ConnectedMaster node) {
        this.node = node;
    }

    /**
     * @deprecated use {@link #getRolesByPermissionIdMap()} instead
     */
    @Deprecated
    public @NonNull Map<Permission, Set<String>> getRolesByPermissionMap() {
        // Reads the id-keyed global map and converts it to a Permission-keyed one through the
        // inherited helper, so both getters reflect the same global data.
        return rolesByPermissionIdMap2RolesByPermissionMap(this.getRolesByPermissionIdMap());
    }

    public @Override Map<String, Set<String>> getRolesByPermissionIdMap() {
        return RoleMatrixAuthorizationPlugin.getConfig().getRolesByPermissionIdMap();
    }

    /**
     * @deprecated use {@link #setRolesByPermissionIdMap} instead
     */
    @Deprecated
    public void setRolesByPermissionMap(@CheckForNull Map<Permission, Set<String>> permissionSetMap) {
    }

    public void setRolesByPermissionIdMap(@CheckForNull Map<String, Set<String>> rolesByPermissionIdMap) {
    }

    public @Override @NonNull Set<String> getRoles() {
        return RoleMatrixAuthorizationPlugin.getConfig().getRoles();
    }

    public void setRoles(@CheckForNull Set<String> roles) {
    }

    public @NonNull List<Group> getGroups() {
        GroupContainer<?> container = GroupContainerLocator.locate(node);
        // A node with no located container yields an empty list. Otherwise the container is passed
        // through ContextGroupContainer.convert with the legacy flag before its groups are read.
        return container == null ? Collections.emptyList() : ContextGroupContainer.convert(
                container,
                isLegacyRBAC()
        ).getGroups();
    }

    public void setGroups(@CheckForNull List<Group> groups) {
    }

    public @NonNull Set<String> getRoleFilters() {
        GroupContainer<?> container = GroupContainerLocator.locate(node);
        // Returned wrapped as unmodifiable, so callers cannot change the container's filters
        // through this view; with no container it is an empty set.
        return container == null ? Collections.emptySet() : Collections.unmodifiableSet(container.getRoleFilters());
    }

    public void setRoleFilters(@CheckForNull Set<String> roleFilters) {
    }

    public @Override @NonNull Set<String> getFilterableRoles() {
        return RoleMatrixAuthorizationPlugin.getConfig().getFilterableRoles();
    }

    public boolean isManageActionSupported() {
        return false;
    }

    public String getRootGroupsUrl() {
        // Requires the node to carry a GroupContainerAction, since getUrlName is called on the
        // result of getAction without a check.
        return node.getAbsoluteUrl() + node.getAction(GroupContainerAction.class).getUrlName();
    }

    public String getRootServiceAccountsUrl() {
        String local = ServiceAccountRootAction.get().getUrlName();
        if (local == null) {
            return null;
        }
        JenkinsLocationConfiguration config = JenkinsLocationConfiguration.get();
        String ocUrl = config.getUrl();
        // URI.resolve treats the local name relative to the root URL's path, so a root without a
        // trailing slash loses its last path segment. With no root URL configured, a fixed
        // placeholder text is returned instead of a URL.
        return ocUrl != null ? URI.create(ocUrl).resolve(local).toString() : "you-must-set-the-OC-root-URL";
    }

    private Object writeReplace() throws ObjectStreamException {
        // Every global value below is read fresh from the plugin config at this moment, so the
        // snapshot matches the settings as they were at serialization time.
        boolean legacyRBAC = isLegacyRBAC();
        GroupContainer reducedGC = ContextGroupContainer.convert(GroupContainerLocator.locate(node), legacyRBAC);
        ImmutableRoleMatrixAuthorizationConfig cfg = new ImmutableRoleMatrixAuthorizationConfig(
                reducedGC.getParent(),
                RoleMatrixAuthorizationPlugin.getConfig().getRolesByPermissionIdMap(),
                RoleMatrixAuthorizationPlugin.getConfig().getRoles(),
                reducedGC.getRoleFilters(),
                reducedGC.getGroups(),
                RoleMatrixAuthorizationPlugin.getConfig().getFilterableRoles(),
                getRootGroupsUrl()
        );
        cfg.setServiceAccounts(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
        cfg.setRootServiceAccountsUrl(getRootServiceAccountsUrl());
        return cfg;
    }

    private boolean isLegacyRBAC() {
        // A node without the GroupMemberType capability counts as legacy RBAC; this flag is what
        // getGroups and writeReplace pass to ContextGroupContainer.convert.
        return !node.checkCapability(GroupMemberType.class);
    }
}
