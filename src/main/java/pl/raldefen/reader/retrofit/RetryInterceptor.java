/*
 * Wraps each request in RetryWebConnectionForSuccess with a count of 3. Every get() call rebuilds
 * the request from the same builder and proceeds down the rest of the OkHttp chain, so a repeat
 * sends an identical request.
 */
package pl.raldefen.reader.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import pl.raldefen.reader.utils.RetryWebConnectionForSuccess;

public class RetryInterceptor implements Interceptor {

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request.Builder original = chain.request().newBuilder();

        return new RetryWebConnectionForSuccess<Response>(){

            @Override
            public Response get() throws IOException {
                return executeRequest(chain, original);
            }
        }.run(3);
    }

    private Response executeRequest(final Chain chain, Request.Builder original) throws IOException {
        return chain.proceed(original.build());
    }
}
