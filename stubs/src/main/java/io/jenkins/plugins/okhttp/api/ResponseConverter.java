// Working replacement of the OkHttp helper library (written for this project): turns a response into a result.
package io.jenkins.plugins.okhttp.api;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Response;

@FunctionalInterface
public interface ResponseConverter<T> {
    T onResponse(Call call, Response response) throws IOException;
}
