// Stand-in for the build server's core (written for this project): base of model objects, with the error page helper.
package hudson.model;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public abstract class AbstractModelObject {
    /** Answers 400 with the message as the body. */
    protected final void sendError(String message, StaplerRequest req, StaplerResponse rsp, boolean pre)
            throws ServletException, IOException {
        rsp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        rsp.getWriter().print(message);
    }
}
