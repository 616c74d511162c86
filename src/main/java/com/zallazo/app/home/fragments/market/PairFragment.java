/*
 * Shows the detail screen for the one trading pair whose id is stored in RQPreference: a
 * candlestick chart, the latest ticker figures, a favourite toggle and buy and sell buttons.
 * onCreateView resolves that id to a TickersData and enqueues a chart request. The request's daily
 * candles are turned by setData into an HTML page loaded into the WebView. It also opens a socket
 * that subscribes to the pair's ticker channel; text messages go through onUpdate, which writes
 * new figures into the shared curr object and reruns setValue on the UI thread to redraw the
 * labels. The socket is reopened in onResume and when the page becomes visible, and closed in
 * onPause and when it is hidden.
 */
package com.zallazo.app.home.fragments.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zallazo.app.R;
import com.zallazo.app.data.ChartOrderBookData;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.FavSetPreference;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.rest.API;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment whose host, reached through getCont(), supplies tab switching, the bottom navigation
 * bar, strings, colours and the UI thread used by every handler below.
 */
public class PairFragment extends MHBFragment {

    ImageView backIcon,favorite;
    TextView toolbar,last,change,volume,low,high;
    Button buy,sell;
    OkHttpClient client;
    /**
     * The socket currently open, or the last one opened; closeWebSocket reads it, so callWebSocket
     * must replace it only after closing the old one.
     */
    WebSocket ws;
    private WebView webView;
    /**
     * Built once per fragment instance from the address passed through API.socketUrl and reused by
     * every callWebSocket call, so each reconnect targets the same stream.
     */
    Request request = new Request.Builder().url(API.socketUrl("wss://exchange.example/ws/public/v1/stream/")).build();
    WebSocketHandlerListener listener;
    /**
     * Ticker for the chosen pair, looked up once in onCreateView; socket updates change its fields
     * in place and setValue reads them back, so both must see the same object.
     */
    TickersData curr;
    RQPreference pref;
    SecurePreference securePreference;

    /**
     * Takes no arguments: the pair to show is read from RQPreference when the view is created, not
     * passed in a bundle.
     */
    public static MHBFragment newInstance() {
        Log.e("Home Instance Market", "PairFragment newInstance");
        PairFragment fragment = new PairFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the view only when the stored pair id resolves to a ticker. Any exception while
     * building it logs the message, returns the user to the market tab and hands back an empty
     * View so the pager still gets a non-null view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e(TAG, TAG + " onActivityCreated");
        try {
            pref = new RQPreference(getCont().getApplicationContext());
            int cb = pref.getChoosePairID();
            Log.e(TAG,"pk selected  " + cb);
            // TickersData.getPairOf returns null when no cached ticker matches the id, which the
            // branch below handles.
            curr = TickersData.getPairOf(cb);
            securePreference = new SecurePreference(getCont().getApplicationContext());
            Log.e(TAG,"pk curr curr  " + curr);
            // With no ticker for the stored pair id, no view is created. The socket is closed if
            // one exists, and the user is sent back to the market tab with the bottom bar shown.
            if(curr == null){
                closeWebSocket();
                getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                getCont().setCurrentItem(HomeConst.MARKET_POS);
                return null;
            }
            View view = inflater.inflate(R.layout.fragment_market_pair_detail, container, false);

            toolbar = view.findViewById(R.id.toolbar);
            // The title comes from the stored pair name, not from curr, so both preferences must
            // have been written together when the pair was chosen.
            toolbar.setText(pref.getChoosePairName());
            // The chart request is only enqueued here; its result reaches setData later through
            // the Retrofit callback, after this method has assigned webView below.
            checkToCallAPI();
            Log.e(TAG,"intit view" + curr);
            webView = view.findViewById(R.id.webView);
            webView.getSettings().setLoadsImagesAutomatically(true);
            // JavaScript must be enabled because the chart page built in setData draws its candles
            // with a script.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    // The placeholder is found through the fragment's view, not the WebView
                    // argument, and it is hidden once the chart page first becomes visible. A
                    // screen left before that has no view any more.
                    if (getView() != null)
                        getView().findViewById(R.id.holderView).setVisibility(View.GONE);

                }
            });

            backIcon = view.findViewById(R.id.pair_detail_backIcon);
            favorite = view.findViewById(R.id.fav_icon);
            last = view.findViewById(R.id.last_value);
            change = view.findViewById(R.id.change);
            volume = view.findViewById(R.id.volume);
            low = view.findViewById(R.id.low);
            high = view.findViewById(R.id.high);
            buy = view.findViewById(R.id.buy);
            sell = view.findViewById(R.id.sell);

            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving the chart clears HomeActivity.opened_chart before switching to the
                    // trade tab.
                    HomeActivity.opened_chart = false;
                    getCont().setCurrentItem(HomeConst.TRADE_POS);
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            });

            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.opened_chart = false;
                    // Tapping the title leaves the chart for the trade screen it was opened from.
                    getCont().setCurrentItem(HomeConst.TRADE_POS);
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            });

            // The icon is flipped directly after the preference is changed; it is not re-read from
            // curr, so curr.isFavorite() is what decides which way the next tap goes.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (curr.isFavorite()) {
                        new FavSetPreference(getCont().getApplicationContext()).removeFav(curr.getPk());
                        favorite.setImageResource(R.drawable.ic_fav_border);
                    } else {
                        new FavSetPreference(getCont().getApplicationContext()).setFav(curr.getPk());
                        favorite.setImageResource(R.drawable.ic_fav_fill);
                    }
                }
            });

            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The requested trade view and choice are stored before switching to the trade tab.
                    // Buy stores 0 and sell stores 1.
                    pref.setRequestedTradeView(R.string.buy);
                    pref.setBuySellChoice(0);
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                    getCont().setCurrentItem(HomeConst.TRADE_POS);
                }
            });

            sell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pref.setRequestedTradeView(R.string.sell);
                    pref.setBuySellChoice(1);
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                    getCont().setCurrentItem(HomeConst.TRADE_POS);
                }
            });
            // Subscribes to ticker updates for curr; callWebSocket closes any socket already open
            // first, so the later call from onResume does not leave two open.
            callWebSocket();

            // Fills the labels from the cached ticker right away, before any socket message
            // arrives.
            setValue();
            return view;
        }catch (Exception e){
            // Any failure while building the view lands here, including a missing view id or a
            // null from a ticker getter.
            Log.e(TAG,"Exception PairFrag " + e.getMessage());
            getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
            getCont().setCurrentItem(HomeConst.MARKET_POS);
            return new View(getCont());
        }
    }

    /**
     * Requests the daily chart for the current pair; "D" is passed through to the chart endpoint
     * as the time period.
     */
    private void checkToCallAPI() {
        Log.e(TAG,"checkToCallAPI getCache for " + " match " + curr.getPair());
        callChartOrderBookAPI(curr.getPk(), "D");
    }


    private void callWalletAPI() {
        Log.e(TAG, "callWalletAPI in");
        API.callType().
                userBalance("JWT " +
                        new SecurePreference(getCont()
                                .getApplicationContext())
                                .getUserToken())
                .enqueue(new Callback<List<WalletData>>() {
                    @Override
                    public void onResponse(Call<List<WalletData>> call,
                                           retrofit2.Response<List<WalletData>> response) {
                        Log.e(TAG,"callWalletAPI onResponse");
                        try {

                            Log.e(TAG, "callWalletAPI() " + response.isSuccessful());

                            if (response.isSuccessful()) {
                                Collections.sort(response.body(), new WalletData.SortByCurrency());
                                WalletData.setCache(response.body());
                                checkToCallAPI();
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callWalletAPI() 06 " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<WalletData>> call, Throwable t) {
                        Log.e(TAG, "onFailure --> onFailure callWalletAPI() 08" + t.getMessage() + " " + t.toString());
                    }
                });

    }

    /**
     * Enqueues the chart call for the given pair key and period. A successful body goes to
     * setData; an unsuccessful response or a thrown exception is only logged, and then the
     * progress bar stays visible.
     */
    private void callChartOrderBookAPI(int selected, String time) {
        Log.e(TAG, "callChartOrderBookAPI in " + selected + " " + time);
        API.callChartType().chartOrderBook(selected,time).enqueue(new Callback<List<ChartOrderBookData>>() {
            @Override
            public void onResponse(Call<List<ChartOrderBookData>> call, retrofit2.Response<List<ChartOrderBookData>> response) {
                Log.e(TAG,"chartOrderBook() onResponse" + response.isSuccessful());
                try {
                    Log.e(TAG, "chartOrderBook() " + response.isSuccessful());

                    if (response.isSuccessful()) {
                        Log.e(TAG,"chartOrderBook() onResponse2222" + response.isSuccessful());
                        // Retrofit delivers this callback on the Android main thread, so setData
                        // may touch the views directly.
                        setData(response.body());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception --> " + "chartOrderBook() 06 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<ChartOrderBookData>> call, Throwable t) {
                Log.e(TAG, "onFailure --> chartOrderBook() onFailure" + t.getMessage());
            }
        });
    }



    /**
     * Builds the chart page from the candles and loads it into the WebView. With an empty list
     * nothing is drawn and only the progress bar is hidden. getView() must not be null here, so a
     * response arriving after the view is gone throws, and the exception is caught in the
     * callback.
     */
    private void setData(List<ChartOrderBookData> data) {

        boolean is_sat = false;
        if(data.size() > 0){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getCont().getApplicationContext());

            // set theme
            int defaultTheme = getCont().getResources().getInteger(R.integer.default_theme);
            // The stored theme picks the chart colours: 2 gives the light colours and night mode
            // off, 1 gives the dark colours and night mode on.
            int theme = prefs.getInt(getString(R.string.theme_setting), defaultTheme);
            int bgColor;
            int txColor;
            /**
             * Light theme
             * */
            if (theme == 2) {
                bgColor = getCont().getResources().getColor(R.color.colorBackground_WHITE);
                txColor = getCont().getResources().getColor(R.color.textColor_WHITE);
                // Writing the value back and setting the default night mode also changes the theme
                // for the whole app, not only for the chart.
                prefs.edit().putInt(getString(R.string.theme_setting), 2).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


                /**
                 * Dark theme
                 * */
            } else if (theme == 1) {
                bgColor = getCont().getResources().getColor(R.color.colorBackground_DARK);
                txColor = getCont().getResources().getColor(R.color.textColor_DARK);
                prefs.edit().putInt(getString(R.string.theme_setting), 1).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);


                /**
                 * Any other value falls back to the dark theme
                 * */
            }else {
                bgColor = getCont().getResources().getColor(R.color.colorBackground_DARK);
                txColor = getCont().getResources().getColor(R.color.textColor_DARK);
                // Any stored value other than 1 or 2 is overwritten with 1, so the next read takes
                // the dark branch directly.
                prefs.edit().putInt(getString(R.string.theme_setting), 1).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            StringBuilder builder = new StringBuilder();
            Log.e(TAG, "setData builder 4 " + data.size());


            // The colour channels are split out so they can be written into CSS, e.g. a background
            // of 0xFF202020 becomes "rgba(32,32,32,1)". The alpha is always written as 1, so a
            // translucent resource colour is drawn opaque.
            int red = Color.red(bgColor);
            int green = Color.green(bgColor);
            int blue = Color.blue(bgColor);

            // get text color
            int txred = Color.red(txColor);
            int txgreen = Color.green(txColor);
            int txblue = Color.blue(txColor);

            String bg =  "rgba(" + red +  "," + green  + "," + blue  + ",1)";
            String tx =  "rgba(" + txred +  "," + txgreen  + "," + txblue  + ",1)";





            // The page is assembled from three pieces: this header, which creates the chart with
            // the theme colours and opens the data array, then one object per candle from builder,
            // then end_page, which closes the array and passes it to the candle series.
            String start_page = "<html>\n" +
                    "<body style=\"\n" +
                    "    margin: 4px;\n" +
                    "    padding: 0px;\n" +
                    "    background: "+ bg +";\n" +
                    "\">\n" +
                    "<script src=\"https://unpkg.com/lightweight-charts@2.0.0/dist/lightweight-charts.standalone.production.js\"></script>\n" +
                    "<script>\n" +
                    "var chart = LightweightCharts.createChart(document.body, {\n" +
                    "\t\n" +
                    "\tlayout: {\n" +
                    "\t\tbackgroundColor: '"+ bg  +"',\n" +
                    "\t\ttextColor: '"+ tx +"',\n" +
                    "\t},\n" +
                    "\tcrosshair: {\n" +
                    "\t\tmode: LightweightCharts.CrosshairMode.Normal,\n" +
                    "\t},\n" +
                    "});\n" +
                    "\n" +
                    "var candleSeries = chart.addCandlestickSeries();\n" +
                    "\n" +
                    "var data = [\n";

            // count stays 0 until the first candle below 0.1 is met, which limits the power label
            // below to being set once.
            int count = 0;
            // One scale for the whole chart: if any candle opens below 0.1, every candle is scaled.
            for (ChartOrderBookData res : data) {
                if (res.getOpen() != null && Double.parseDouble(res.getOpen()) < 0.1) {
                    is_sat = true;
                }
            }
            for (ChartOrderBookData res : data) {

                Log.e(TAG, "fmtOut.format(date) 1");
                Log.e(TAG, "fmtOut.format(date) 12 " + res.getTime());
                // Candle times are in seconds and Date wants milliseconds, so 1700000000 becomes
                // 1700000000000.
                Date date = new Date(res.getTime() * (long) 1000);

                // The small-value check runs on each candle until one opens below 0.1, because
                // count only grows inside it, and shows the power label once. The scale itself
                // was chosen above for all candles.
                if(count == 0){

                    if(Double.parseDouble(res.getOpen()) < 0.1){
                        count = count + 1;
                        is_sat = true;
                        // The SuperscriptSpan from index 15 to 17 covers the "-8" at the end of
                        // the text, so it reads as ten to the power of minus eight.
                        final SpannableString sb = new SpannableString("Value Power: 10-8");
                        sb.setSpan(new SuperscriptSpan(), 15, 17,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Unlike the labels set in setValue, these two views are found through
                        // getView() each time rather than held in fields.
                        TextView powerOf = getView().findViewById(R.id.power_of);
                        powerOf.setText(sb);

                        TextView powerOf2 = getView().findViewById(R.id.power_of2);
                        powerOf2.setText(" (Sats)");
                    }

                }

                // Each candle is labelled by its calendar day in the device's default time zone,
                // the format the chart expects for daily bars; two candles on the same local day
                // would get the same label.
                SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd");
                Log.e(TAG, "fmtOut.format(date) " + fmtOut.format(date));
                // A candle with a missing open, high, low or close is left out of the array
                // instead of being drawn with a zero.
                if (fmtOut.format(date) != null && res.getOpen() != null
                        && res.getHigh() != null && res.getLow() != null && res.getClose() != null) {

                    String o_open;
                    String o_close;
                    String o_high;
                    String o_low;
                    if(is_sat){
                        // In scaled mode all four prices are multiplied by 100000000, e.g. an open
                        // of 0.00001234 becomes about 1234.0, matching the 10-8 label shown above.
                        double an1 = Double.parseDouble(res.getOpen()) * (double)1E+8;
                        o_open = String.valueOf(an1);

                        double an11 = Double.parseDouble(res.getClose()) * (double)1E+8;
                        o_close = String.valueOf(an11);

                        double an12 = Double.parseDouble(res.getHigh()) * (double)1E+8;
                        o_high = String.valueOf(an12);

                        double an13 = Double.parseDouble(res.getLow()) * (double)1E+8;
                        o_low = String.valueOf(an13);
                    }else{
                        // Parsing and printing back normalises the text, e.g. "1.50" becomes
                        // "1.5"; a value that is not a number throws and ends the whole chart
                        // build.
                        o_open = String.valueOf(Double.parseDouble(res.getOpen()));
                        o_close = String.valueOf(Double.parseDouble(res.getClose()));
                        o_high = String.valueOf(Double.parseDouble(res.getHigh()));
                        o_low = String.valueOf(Double.parseDouble(res.getLow()));
                    }

                    // Each candle is written as a JavaScript object literal, e.g. { time:
                    // '2020-01-02',open: 1.5,high: 2.0,low: 1.2,close: 1.8 },.
                    builder.append("{ ");
                    builder.append("time: '");
                    builder.append(fmtOut.format(date));
                    builder.append("'");
                    builder.append(",");
                    builder.append("open: ");
                    builder.append(o_open);
                    builder.append(",");
                    builder.append("high: ");
                    builder.append(o_high);
                    builder.append(",");
                    builder.append("low: ");
                    builder.append(o_low);
                    builder.append(",");
                    builder.append("close: ");
                    builder.append(o_close);
                    builder.append(" },");

                }
            }
            Log.e(TAG, "builder " + builder.toString());

            if(builder.length() > 0 && !builder.toString().endsWith("},")){
                builder.append("}");
                builder.append(",");

            }
            // The last candle keeps its trailing comma, which a JavaScript array literal accepts
            // before the closing bracket.
            String end_page = "];\n" +
                    "\n" +
                    "candleSeries.setData(data);\n" +
                    "</script>\n" +
                    "</body>\n" +
                    "</html>";



            // The whole page, including the candle data, is passed as one string rather than
            // loaded from a file, so every chart response reloads the page from scratch.
            webView.loadData(start_page + builder.toString() + end_page, "text/html", "UTF-8");


        }

        // Reached for empty and non-empty lists alike, so the spinner goes away once any
        // successful response is handled.
        getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);


    }

    /**
     * Writes the cached ticker figures into the labels. It is called once from onCreateView and
     * again on the UI thread after each socket update. Any exception sends the user back to the
     * market tab.
     */
    private void setValue() {
        try{

        String pair = curr.getPair();
        try {
            // Spacing the slash lets the split below give the quote currency with a leading space,
            // e.g. "AAA/BBB" becomes "AAA / BBB" and then "AAA " and " BBB".
            pair = pair.replace("/", " / ");
        } catch (Exception ignored) {
        }

        // This local array shadows the curr field, so the ticker is reached as this.curr below.
        String[] curr;
        try {
            curr = pair.split("/");
        } catch (Exception ignored) {
            curr = new String[]{" ", " "};
        }


        // The figures are read as strings exactly as cached or as last written by onUpdate.
        String high_value = this.curr.getHigh();

        String low_value = this.curr.getLow();

        String change_value = this.curr.getChange().toPlainString();

        String value_last = this.curr.getLast();

        String first = this.curr.getFirst();

        String volume_value = this.curr.getVolume();

        if (this.curr.isFavorite()) {
            favorite.setImageResource(R.drawable.ic_fav_fill);
        } else {
            favorite.setImageResource(R.drawable.ic_fav_border);
        }

        setLow(low, low_value);
        setHigh(high, high_value);
        // curr[1] is the quote currency after the split; a pair without a slash leaves only one
        // element, the index throws, and the catch below sends the user back to the market tab.
        setLast(last, R.string.last, value_last, curr[1]);
        setLast(volume, R.string.vol, volume_value, curr[1]);

        // A first value of "0" or "0.0" means there is no starting price to compare against, so
        // the change label shows N/A instead of a percentage.
        if (first.equalsIgnoreCase("0") || first.equalsIgnoreCase("0.0")) {
            setChangeNA(change);
        } else {
            setChange(change, change_value);
        }

        }catch (Exception e){
            // The same recovery as in onCreateView: show the bottom bar and switch to the market
            // tab.
            Log.e("AAAAAAAAAAAA", "setValue Exception in " + e.getMessage());
            getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
            getCont().setCurrentItem(HomeConst.MARKET_POS);
        }

    }

    /**
     * Each call closes the socket before and creates a new client and socket. The subscribe
     * message is queued by OkHttp and sent once the socket opens.
     */
    private void callWebSocket() {
        try {
            closeWebSocket();
            client = new OkHttpClient();
            listener = new WebSocketHandlerListener();
            // newWebSocket starts connecting in the background and returns right away, so ws is
            // set before the subscribe message is sent.
            ws = client.newWebSocket(request, listener);

            // The subscribe message names the ticker channel and the pair, e.g.
            // {"channel":"ticker","pair":"AAA/BBB"}; onUpdate later compares incoming pair values
            // with curr.getPair().
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channel", "ticker");
                jsonObject.put("pair", curr.getPair());
            }catch (Exception e){
                Log.e("AAAAAAAAAAAA", "Exception in " + e.getMessage());
            }

            ws.send(jsonObject.toString());
            client.dispatcher().executorService().shutdown();
        }catch (Exception e){
            Log.e(TAG, "callWebSocket Exception in " + e.getMessage());
        }
    }

    /**
     * Closes the current socket with the normal closure code 1000 if there is one. ws is not
     * cleared, so a later call tries to close the same socket again, and any error from that is
     * caught and logged.
     */
    private void closeWebSocket() {
        Log.e(TAG, "closeWebSocket in ");
        try {
            if (ws != null) {
                ws.close(1000, "Goodbye!");
            }
        }catch (Exception e){
            Log.e(TAG, "Exception closeWebSocket in ");

        }

    }

    /**
     * A value containing a minus sign is shown with the decrease drawable and colour; every other
     * value, zero included, is shown as an increase.
     */
    private void setChange(TextView view, String val) {
        if (val.contains("-")) {
            view.setText(getCont().getString(R.string.n_change_per, val));
            view.setCompoundDrawables(null, null, decrease, null);
            view.setTextColor(getCont().getResources().getColor(R.color.colorDecrease));
        } else {
            view.setText(getCont().getString(R.string.p_change_per, val));
            view.setCompoundDrawables(null, null, increase, null);
            view.setTextColor(getCont().getResources().getColor(R.color.colorIncrease));
        }
    }

    /**
     * Uses the increase drawable and colour, so an unknown change looks the same as a rise apart
     * from its text.
     */
    private void setChangeNA(TextView view) {
        view.setText(getCont().getString(R.string.na_change_per, getCont().getString(R.string.na)));
        view.setCompoundDrawables(null, null, increase, null);
        view.setTextColor(getCont().getResources().getColor(R.color.colorIncrease));
    }

    private void setLow(TextView view, String val) {
        view.setText(getCont().getString(R.string.low_market, val));
    }

    private void setHigh(TextView view, String val) {
        view.setText(getCont().getString(R.string.high_market, val));
    }

    /**
     * Formats a label, name and value with the name first, then dims and halves the text from the
     * computed offset to the end.
     */
    private void setLast(TextView view, int strRes, String val, String currency) {

        String name = getString(strRes);

        // The offset is the name length plus the value length plus one separator, e.g. a name
        // "Last" and a value "12.5" give 4 + 4 + 1 = 9. It only lines up if the format string
        // places name, one character and value at the start of its output.
        int vNum = val.length() + name.length() + 1;

        String fullStr = getCont().getString(R.string.pair_fragment_value,
                name,
                val,
                currency);

        SpannableString span = new SpannableString(fullStr);
        int len = span.length();
        span.setSpan(new ForegroundColorSpan(getCont().getResources().getColor(R.color.textColorSecondary)),
                vNum,
                len,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Both spans cover the same range, so the same text is drawn both dimmer and at half size.
        span.setSpan(new RelativeSizeSpan(.5f),
                vNum,
                len,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(span);
    }

    /**
     * The pager reports page changes here. The socket is opened when the page is shown and closed
     * when it is hidden, but only once the view exists, since callWebSocket needs curr, which is
     * set in onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e("Market C", "FavouriteMarket setUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {

            if(getView() != null){
                callWebSocket();
            }

        } else {

            if(getView() != null){
                closeWebSocket();
            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Fixed title used by callers to identify this page.
     */
    public static String getTitle() {
        return "PairFragment";
    }

    /**
     * Handles each text message from the socket. Messages of type "success" are only logged. A
     * ticker message for this pair updates curr and redraws. Messages for other pairs, other types
     * and malformed JSON are ignored apart from a log line.
     */
    private void onUpdate(String message, String s) {

        try {
            JSONObject json = new JSONObject(s);
            Log.e(TAG, "PArding Done");
            try {

                // A message without a "type" key throws here and is caught by the inner handler,
                // so it does nothing.
                if (json.getString("type").equalsIgnoreCase("success")) {
                    Log.e(TAG, "Success ");

                } else if(json.getString("type").equalsIgnoreCase("ticker")){
                    Log.e(TAG, "NNNNNNNN ");
                    // The pair is matched ignoring case, so a socket shared with other pairs does
                    // not overwrite this screen with their figures.
                    if(curr.getPair().equalsIgnoreCase(json.getString("pair"))){
                      // Update value
                        curr.setFirst(json.getString("first"));
                        // The change field is not written from the message, so the change label
                        // keeps the cached value while the check on first in setValue sees the new
                        // one.
                        curr.setLast(json.getString("last"));
                        curr.setLow(json.getString("low"));
                        curr.setHigh(json.getString("high"));
                        curr.setVolume(json.getString("volume"));
                        // Socket callbacks run on an OkHttp thread, so the label update is posted
                        // to the UI thread.
                        getCont().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setValue();
                            }
                        });
                        Log.e(TAG, "DDDDDDDDDDD " + curr.getPair());
                    }
                }

                Log.e(TAG, "SSSSSSSSSSSSSSSS ");

            } catch (Exception e) {
                // nothing found to change
                Log.e(TAG, "obj not found  Done " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception Paring Error" + e.getMessage());
        }
    }


    /**
     * Logging only: it parses the text as JSON and logs its type and pair, changing no state.
     * Close and error messages that are not JSON end in the outer catch.
     */
    public void output(String message, String s) {
        Log.e("AAAAAAAAAAAAAAAA", message + " " + s);
        try {
            JSONObject json = new JSONObject(s);

            try {
                Log.e("AAAAAAAAAAAAA", "json.get type  " + json.get("type"));
                Log.e("AAAAAAAAAAAAA", "json.get pair  " + json.get("pair"));

            } catch (Exception e) {
                // nothing found to change
                Log.e("AAAAAAAAAAAAAAAAAAAA", "obj not found  Done");
            }
        } catch (Exception e) {
            Log.e("AAAAAAAAAAAAAAAAAAAAAAA", "Exception Paring Error");
        }
    }


    /**
     * Inner class so every callback can reach the fragment through PairFragment.this. Text
     * messages drive updates, while binary, closing and failure events are only logged.
     */
    public class WebSocketHandlerListener extends WebSocketListener {
        /**
         * 1000 is the standard WebSocket normal closure code, the same one closeWebSocket sends.
         */
        public static final int NORMAL_CLOSURE_STATUS = 1000;
        private WebSocket socket;
        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            // Keeps the socket it was given once the connection opens.
            this.socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text frames carry the ticker JSON, which goes to onUpdate.
            PairFragment.this.onUpdate("Receiving : ", text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are turned into hex text before logging, since output takes strings.
            PairFragment.this.output("Receiving bytes : ", bytes.hex());
        }


        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with a normal closure so the connection finishes closing
            // on both ends.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            PairFragment.this.output("Closing : " + code + " / ", reason);
        }




        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            // t.getMessage() can be null; output then fails to parse it and only logs a parse
            // error.
            PairFragment.this.output("Error : ", t.getMessage());
        }
    }

    /**
     * Each time the screen resumes, a fresh socket replaces any earlier one, so ticker updates
     * resume after the app returns from the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        callWebSocket();
    }

    @Override
    public void onPause() {
        // The socket is closed before the superclass pauses, so no ticker updates arrive while the
        // screen is not shown.
        closeWebSocket();
        super.onPause();
    }

}
