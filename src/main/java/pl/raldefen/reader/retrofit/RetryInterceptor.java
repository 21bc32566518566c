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

        Response response = new RetryWebConnectionForSuccess<Response>(){

            @Override
            public Response get() throws IOException {
                return executeRequest(chain, original);
            }
        }.run(3);

        return response;
    }

    private Response executeRequest(final Chain chain, Request.Builder original) throws IOException {
        Request request = original.build();
        return chain.proceed(request);
    }
}
