package com.cloudbees.example;

import com.cloudbees.opscenter.server.model.ConnectedMaster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import jenkins.model.Jenkins;
import jenkins.model.JenkinsLocationConfiguration;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupMemberType;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategy;

/**
 * Does the host's part for the RBAC part: boots the host on a folder (args[0]), creates a connected master
 * whose nectar-rbac.xml is the given file (args[1]), lets the master connect and prints the groups it receives.
 */
public class RbacExample {
    public static void main(String[] args) throws Exception {
        Jenkins jenkins = new Jenkins(new File(args[0]));
        try {
            ConnectedMaster master = jenkins.putItem(new ConnectedMaster(jenkins, "master", new RoleMatrixAuthorizationStrategy(),
                    RoleMatrixAuthorizationConfig.class, GroupMemberType.class));
            Files.copy(new File(args[1]).toPath(), new File(master.getRootDir(), "nectar-rbac.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            jenkins.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategy());
            JenkinsLocationConfiguration.get().setUrl("http://localhost:8080/");
            // On connecting, the RBAC contributor sends the master its view of the groups.
            master.onConnected();
            RoleMatrixAuthorizationConfig received = master.getRemoteContext().getInstance(RoleMatrixAuthorizationConfig.class);
            for (Group g : received.getGroups()) {
                System.out.println(g.getName() + " " + g.getMembers() + " " + g.getRoles());
            }
        } finally {
            jenkins.cleanUp();
        }
    }
}
