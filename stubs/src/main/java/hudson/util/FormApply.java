// Stand-in for the build server's core (written for this project): the answer to a form post (redirect on Save, a script on Apply).
package hudson.util;

import net.sf.json.util.JSONUtils;
import org.kohsuke.stapler.HttpResponses.HttpResponseException;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public final class FormApply {
    private FormApply() {
    }

    public static boolean isApply(StaplerRequest req) {
        // Only the exact value true counts in this stub, while the core parses the parameter with
        // Boolean.parseBoolean, which accepts true in any letter case.
        return "true".equals(req.getParameter("core:apply"));
    }

    public static HttpResponseException success(String destination) {
        return new HttpResponseException() {
            @Override
            public void generateResponse(StaplerRequest req, StaplerResponse rsp, Object node) throws java.io.IOException {
                if (isApply(req)) {
                    script(req, rsp, "notificationBar.show('Saved', notificationBar.SUCCESS)");
                } else {
                    rsp.sendRedirect(destination);
                }
            }
        };
    }

    public static HttpResponseException showNotification(String message, NotificationType type) {
        return new HttpResponseException(message) {
            @Override
            public void generateResponse(StaplerRequest req, StaplerResponse rsp, Object node) throws java.io.IOException {
                script(req, rsp, "notificationBar.show(" + JSONUtils.quote(message) + ", notificationBar." + type + ")");
            }
        };
    }

    private static void script(StaplerRequest req, StaplerResponse rsp, String js) throws java.io.IOException {
        rsp.setContentType("text/html;charset=UTF-8");
        rsp.getWriter().print("<html><body><script>" + js + "</script></body></html>");
    }

    public enum NotificationType { WARNING }
}
