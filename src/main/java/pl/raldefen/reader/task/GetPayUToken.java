package pl.raldefen.reader.task;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import okhttp3.ResponseBody;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;

import retrofit2.Response;

import timber.log.Timber;

public class GetPayUToken {

    public boolean serverProblem;
    public boolean networkProblem;

    private String getAddress() {
        return ConnectionAddresses.getPayuTokenAddress();
    }

    /**
     * Returns the text after the third tag. For <?xml?><r><t>abc</t></r> that is abc. Content with
     * fewer tags throws NoSuchElementException, which getToken counts as a server problem.
     */
    private String parseXml(String content) {
        Timber.d("result content %s", content);
        StringTokenizer tokenizer = new StringTokenizer(content, "<");
        tokenizer.nextToken();
        tokenizer.nextToken();
        String token = tokenizer.nextToken();

        tokenizer = new StringTokenizer(token, ">");
        tokenizer.nextToken();

        return tokenizer.nextToken();
    }

    public String getToken() {
        String content;
        try {
            Response<ResponseBody> response = ReaderApplication.webService.getPayuToken().blockingGet();
            content = ConnectionTool.getResponseBodyContent(response);
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            content = null;
        }
        // A failed request or a missing body sets networkProblem and returns an empty string.
        if (content == null) {
            networkProblem = true;
            return "";
        }
        String token = null;
        try {
            token = parseXml(content);
        } catch (NoSuchElementException e) {
            Timber.e(e, "Problem with parsing token");
        }
        if (token == null) {
            serverProblem = true;
        }
        return token;
    }
}
