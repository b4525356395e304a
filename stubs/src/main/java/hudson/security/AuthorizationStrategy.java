// Stand-in for the build server's core (written for this project): the global strategy that hands out ACLs.
package hudson.security;

import hudson.model.AbstractItem;

public abstract class AuthorizationStrategy {
    /** Everyone may do everything. */
    public static final AuthorizationStrategy UNSECURED = new AuthorizationStrategy() {
        private final ACL all = ACL.lambda((user, p) -> true);

        @Override
        public ACL getRootACL() {
            return all;
        }
    };

    public abstract ACL getRootACL();

    public ACL getACL(AbstractItem item) {
        return getRootACL();
    }
}
