/*
 * Retrofit description of the server's HTTP endpoints. Every method returns a Single of the raw
 * Response, so the caller gets the status, headers and unparsed body. HTTP error statuses arrive
 * as values rather than as errors, and only transport failures signal onError. Paths start with a
 * slash, so Retrofit resolves them against the root of the base URL's host.
 */
package pl.raldefen.reader.retrofit;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {

    /**
     * Both login variants post to login.php, and their field names match the keys
     * ConnectionTool.getLoginParamsFromPrefs builds for the background login.
     */
    @FormUrlEncoded
    @POST("/e-wydania/login.php")
    Single<Response<ResponseBody>> serverLogin(@Field("login") String email,
                                       @Field("password") String password,
                                       @Field("devId") String deviceId,
                                       @Field("old_session") String session);


    /**
     * Differs from serverLogin in its social-media fields and the oauth query, which Retrofit
     * appends to the URL rather than to the form body.
     */
    @FormUrlEncoded
    @POST("/e-wydania/login.php")
    Single<Response<ResponseBody>> socialMediaLogin(@Field("login") String login,
                                            @Field("email") String email,
                                            @Field("id") String id,
                                            @Field("name") String name,
                                            @Field("devId") String deviceId,
                                            @Field("old_session") String session,
                                            @Query("oauth") String type);

    /**
     * Fixed query parameters written in the path stay in the URL, while the annotated fields go
     * into a form-encoded body.
     */
    @FormUrlEncoded
    @POST("/secure/index.php?page=remind&mobile=1")
    Single<Response<ResponseBody>> passwordRemind(@Field("email") String email,
                                          @Field("devId") String deviceId);

    @FormUrlEncoded
    @POST("/secure/automat.php?page=register")
    Single<Response<ResponseBody>> register(@Field("login") String login,
                                    @Field("email") String email,
                                    @Field("password") String password,
                                    @Field("devId") String deviceId,
                                    @Field("ekiosk_zgoda") String agreement);

    @POST("/e-wydania/category.php")
    Single<Response<ResponseBody>> getCategories();

    @POST("/rest/api/ios-recommended-category")
    Single<Response<ResponseBody>> getRecommendedTitles();

    /**
     * catalogue.php serves categories, searches and issues; getCatalogueTitles, getSearchedTitles
     * and getCatalogueIssues differ only in whether they send id_category, search or id_title.
     */
    @POST("/e-wydania/catalogue.php")
    Single<Response<ResponseBody>> getCatalogueTitles(@Query("id_category") long category,
                                              @Query("page") int page,
                                              @Query("perpage") int perpage,
                                              @Query("sort") int sort,
                                              @Query("direction") int direction);

    /**
     * Arguments fill the path segments in order; e.g. historyIssues(12, 1, 20) requests
     * /rest/api/library/title/12/1/20/0/0/xml.
     */
    @POST("/rest/api/library/title/{titleId}/{pageNumber}/{perPage}/0/0/xml")
    Single<Response<ResponseBody>> historyIssues(@Path("titleId") long id,
                                         @Path("pageNumber") int page,
                                         @Path("perPage") int resultsPerPage);

    /**
     * e.g. historyTitles(2, 10, 1, 0) requests /rest/api/library/2/10/1/0/xml.
     */
    @POST("/rest/api/library/{pageNumber}/{perPage}/{sort}/{direction}/xml")
    Single<Response<ResponseBody>> historyTitles(@Path("pageNumber") int page,
                                         @Path("perPage") int resultsPerPage,
                                         @Path("sort") int sort,
                                         @Path("direction") int direction);

    @POST("/e-wydania/catalogue.php")
    Single<Response<ResponseBody>> getSearchedTitles(@Query("search") String search,
                                             @Query("page") int page,
                                             @Query("perpage") int perpage,
                                             @Query("sort") int sort,
                                             @Query("direction") int direction);

    @POST("/e-wydania/catalogue.php")
    Single<Response<ResponseBody>> getCatalogueIssues(@Query("id_title") long title,
                                              @Query("page") int page,
                                              @Query("perpage") int perpage,
                                              @Query("sort") int sort,
                                              @Query("direction") int direction);

    @POST("/rest/api/issue/{issue}")
    Single<Response<ResponseBody>> getIssueDetails(@Path("issue") long issue);

    /**
     * addToBasket and addFreeIssueToLibrary post to the same basket page and differ in the fields
     * sent: addToBasket adds id_subscription and takes the issue id as a string.
     */
    @FormUrlEncoded
    @POST("/secure/index.php?page=basket")
    Single<Response<ResponseBody>> addToBasket(@Field("ewydanie") String ewydanie,
                                       @Field("nk") String recommendCode,
                                       @Field("id_issue") String issueId,
                                       @Field("id_subscription") String subscriptionId);

    @FormUrlEncoded
    @POST("/secure/index.php?page=basket")
    Single<Response<ResponseBody>> addFreeIssueToLibrary(@Field("ewydanie") String ewydanie,
                                                 @Field("id_issue") long id,
                                                 @Field("nk") String recommendCode);

    @GET("/secure/webreader/index.php?page=file&file=/base.xml")
    Single<Response<ResponseBody>> getBaseXml(@Query("id_issue") long issue);

    /**
     * Asks for the same file as getBaseXml, but as a POST with the issue id passed as a string.
     */
    @POST("/secure/webreader/index.php?file=/base.xml&page=file")
    Single<Response<ResponseBody>> sampleBaseXml(@Query("id_issue") String issue);

    /**
     * getPdfPage and getThumb hit the same endpoint, and the file query value, URL-encoded by
     * Retrofit, picks what comes back.
     */
    @GET("/secure/webreader/index.php?page=file")
    Single<Response<ResponseBody>> getPdfPage(@Query("id_issue") long issue, @Query("file") String page);

    @GET("/rest/api/payment/getToken")
    Single<Response<ResponseBody>> getPayuToken();

    @GET("/rest/api/recommeded/{category}/xml")
    Single<Response<ResponseBody>> recommendedForCategory(@Path("category") long category);

    @GET("/secure/webreader/index.php?page=file")
    Single<Response<ResponseBody>> getThumb(@Query("id_issue") long id_issue, @Query("file") String file);

    /**
     * Path values may sit inside one segment; e.g. getSmallCover("200", "abc") requests
     * /thumb,200,0,abc_fs.jpg. Retrofit URL-encodes each value, so a slash in the name is escaped.
     */
    @GET("/thumb,{width},0,{coverNameWithoutExtension}_fs.jpg")
    Single<Response<ResponseBody>> getSmallCover(@Path("width") String width,
                                         @Path("coverNameWithoutExtension") String coverName);

    /**
     * The image bytes come back in the raw body; e.g. id 7 requests /i/subscriptions/7.png.
     */
    @GET("/i/subscriptions/{subscriptionId}.png")
    Single<Response<ResponseBody>> getImageAdvertisment(@Path("subscriptionId") long subscriptionId);


    @FormUrlEncoded
    @POST("/rest/api/account/updateInvoiceData")
    Single<Response<ResponseBody>> postPaymentData(@Field("firstname") String name,
                                           @Field("lastname") String surname,
                                           @Field("street") String street,
                                           @Field("postcode") String post,
                                           @Field("city") String city,
                                           @Field("devId") String deviceId);

    @FormUrlEncoded
    @POST("/api/firebase.php")
    Single<Response<ResponseBody>> firebase(@Field("token") String token);

    /**
     * The page and android flags are fixed in the URL, and the POST takes no arguments.
     */
    @POST("/secure/ajax.php?page=payUGetFormWithNewTransactionId&android=1")
    Single<Response<ResponseBody>> basketSummary();
}
