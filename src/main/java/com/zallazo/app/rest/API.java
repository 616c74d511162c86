/*
 * Builds Retrofit clients for the exchange's trading, news and chart endpoints. Each factory
 * method calls create, which reads the REST base address from the system property at that moment,
 * so a property set before a call redirects every later call. All built services share one OkHttp
 * client, decode JSON with Gson and hand enqueue callbacks to the main looper. The WebSocket
 * address is resolved separately through socketUrl.
 */
package com.zallazo.app.rest;

import android.os.Handler;
import android.os.Looper;

import com.zallazo.app.data.Address;
import com.zallazo.app.data.ChartOrderBookData;
import com.zallazo.app.data.ClosedOrderData;
import com.zallazo.app.data.ContactResponseData;
import com.zallazo.app.data.DeleteOrderData;
import com.zallazo.app.data.NewOrderData;
import com.zallazo.app.data.OpenOrderData;
import com.zallazo.app.data.OrderBookData;
import com.zallazo.app.data.OrderHistoryData;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.TokenData;
import com.zallazo.app.data.TradeBodySend;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.UserLoginData;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.WithdrawResponse;
import com.zallazo.app.home.fragments.info.data.News;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The exchange's REST API. The "JWT " + token argument is the Authorization header. The system
 * properties exchange.rest.url and exchange.ws.url point the app at another server than the
 * exchange's own hosts; callbacks run on the main thread.
 */
public class API {

    /**
     * Shared by every Retrofit instance built here, so all services use its connection pool and
     * settings.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final String REST_URL = "https://exchange.example/";

    /**
     * Returns the exchange.ws.url property when set, otherwise the caller's default address.
     */
    public static String socketUrl(String defaultUrl) {
        return System.getProperty("exchange.ws.url", defaultUrl);
    }

    /**
     * Builds a fresh Retrofit on each call; posting through a main-looper Handler means enqueue
     * callbacks may touch views, while execute still runs on the caller's thread.
     */
    private static <S> S create(Class<S> service) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("exchange.rest.url", REST_URL))
                .client(CLIENT)
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    public static ExchangeService callType() {
        return create(ExchangeService.class);
    }

    public static NewsService callNewsFeed() {
        return create(NewsService.class);
    }

    public static ChartService callChartType() {
        return create(ChartService.class);
    }

    public interface ExchangeService {
        /**
         * Form-encoded: the three values go as URL-encoded form fields, not JSON.
         */
        @FormUrlEncoded
        @POST("api/v1/auth/login/")
        Call<UserLoginData> login(@Field("username") String username, @Field("password") String password, @Field("code") String code);

        /**
         * The caller supplies the Content-Type header value itself.
         */
        @FormUrlEncoded
        @POST("api/v1/auth/refresh/")
        Call<TokenData> refreshToken(@Header("Content-Type") String contentType, @Field("token") String token);

        @GET("api/v1/auth/user/")
        Call<UserDetailsData> userDetailsData(@Header("Authorization") String jwt);

        @GET("api/v1/balance/")
        Call<List<WalletData>> userBalance(@Header("Authorization") String jwt);

        @GET("api/v1/tickers/")
        Call<List<TickersData>> tickersData();

        /**
         * Unauthenticated, like tickers and trades: no Authorization header is sent.
         */
        @GET("api/v1/order-book/")
        Call<OrderBookData> orderBook(@Query("pair") String pair, @Query("type") String type);

        /**
         * limit is sent as an integer query parameter.
         */
        @GET("api/v1/trades/")
        Call<OrderHistoryData> orderHistoryData(@Query("pair") String pair, @Query("limit") int limit);

        /**
         * The order body is serialized to JSON by the Gson converter; the caller passes the
         * Content-Type value.
         */
        @POST("api/v1/orders/")
        Call<NewOrderData> createNewOrder(@Header("Authorization") String jwt, @Header("Content-Type") String contentType, @Body TradeBodySend body);

        @GET("api/v1/orders/open/")
        Call<OpenOrderData> openOrderData(@Header("Authorization") String jwt);

        /**
         * pk is inserted into the path, so deleting order 42 calls api/v1/orders/42/.
         */
        @DELETE("api/v1/orders/{pk}/")
        Call<DeleteOrderData> deleteOrderById(@Header("Authorization") String jwt, @Path("pk") int pk);

        @GET("api/v1/orders/closed/")
        Call<List<ClosedOrderData>> closedOrder(@Header("Authorization") String jwt);

        @GET("api/v1/deposit/address/")
        Call<Address> getAddress(@Header("Authorization") String jwt, @Query("currency") String currency);

        /**
         * Same path as withdrawCurrency, but a GET with the currency as a query parameter instead
         * of a form POST.
         */
        @GET("api/v1/withdraw/")
        Call<WithdrawResponse> getWithdrawCurrency(@Header("Authorization") String jwt, @Query("currency") String currency);

        /**
         * Sends the withdrawal as form fields, with amount and fee passed as strings exactly as
         * given.
         */
        @FormUrlEncoded
        @POST("api/v1/withdraw/")
        Call<WithdrawResponse> withdrawCurrency(@Header("Authorization") String jwt, @Field("currency") String currency, @Field("address") String address,
                                                @Field("amount") String amount, @Field("fee") String fee, @Field("pin_code") String pinCode);

        /**
         * Needs no Authorization header; all four values go as form fields.
         */
        @FormUrlEncoded
        @POST("api/v1/contact/")
        Call<ContactResponseData> contactUs(@Field("name") String name, @Field("phone") String phone, @Field("email") String email, @Field("message") String message);
    }

    /**
     * Kept in a separate interface but built by the same create and base address.
     */
    public interface NewsService {
        @GET("api/v1/news/")
        Call<News> newsFeed();
    }

    public interface ChartService {
        /**
         * pk goes into the path and period into the query, so pk 7 requests api/v1/chart/7/ with
         * period appended as a query parameter.
         */
        @GET("api/v1/chart/{pk}/")
        Call<List<ChartOrderBookData>> chartOrderBook(@Path("pk") int pk, @Query("period") String period);
    }
}
