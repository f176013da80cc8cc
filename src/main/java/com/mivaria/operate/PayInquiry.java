/*
 * Polls the server for an order's payment status on a fixed schedule and reports one final result
 * to a callback. poll hands a FetchTask to the SDK executor and checks it on the main thread two
 * seconds later. It polls again if the task is unfinished or the status is not final. When the
 * retry budget runs out, a last result is chosen from the previous attempt or from the
 * type-specific OrderStatusFetcher, and is then delivered.
 */
package com.mivaria.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PayInquiry {

    /**
     * Each instance builds its request once from the current orderId and tokens, so a new task is
     * needed for every attempt.
     */
    public class FetchTask implements Callable<AlResult<Void>> {

        public final RequestBuilder request;
        public final PayInquiry owner;

        public FetchTask() {
            this.owner = PayInquiry.this;
            final UserProvider userProvider = AppComponents.getInstance().getUserProvider();
            final ChainedMap chainedMap = AppComponents.getInstance().getCommonParams()
                    .chain("token", userProvider.getUserInfo().getToken())
                    .chain("order_id", orderId);
            this.request = RequestBuilder.post()
                    .setUrl(getFetchPath())
                    .addBodyParams(chainedMap)
                    .addHeader("mtoken", userProvider.getLoginInfo().getToken());
        }

        @Override
        public AlResult<Void> call() {
            final ApiResponse response = request.execute();
            // Any non-zero status code from the request maps to code 188 before the body is read.
            if (response.getStatusCode() != 0) {
                return new AlResult<>(188, false, ResUtil.getStringResId("thee_ope_pay_status_processing_details"));
            }
            final JSONObject jsonObject = response.getJsonBody();
            // A missing code is read as CODE_PROCESSING, so only an explicit 0 counts as success;
            // other codes become a processing result carrying the server message or the default
            // text.
            if (jsonObject.optInt("code", CODE_PROCESSING) == 0) {
                return OrderStatusFetcher.SUCCESS_RESULT;
            } else {
                return new AlResult<>(CODE_PROCESSING, true, jsonObject.optString("message", ResUtil.getStringById(ResUtil.getStringResId("thee_ope_pay_status_processing_details"))));
            }
        }
    }

    public static final int CODE_PROCESSING = 2;
    public static final AlResult<Void> PROCESSING_RESULT = new AlResult<>(CODE_PROCESSING,
            true,
            ResUtil.getStringResId("thee_ope_pay_status_processing_details"));
    public static final int MAX_RETRIES = 6;
    public static final String FETCH_ORDER_PATH = ApiConfig.sdkApiUrl + "pay-fetchOrder";
    public final Handler handler;
    /**
     * Budget of MAX_RETRIES that each attempt reduces by 2.
     */
    public final AtomicInteger remainingRetries;
    /**
     * Replaced by a no-op after a final result, so later calls deliver nothing.
     */
    public AlResultCallback<Void> listener;
    public String orderId;

    public final OrderStatusFetcher fetcher;
    /**
     * Outcome of the latest attempt, consulted when the budget runs out.
     */
    public AlResult<Void> lastResult;

    public PayInquiry(String orderId, String type, AlResultCallback<Void> listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.remainingRetries = new AtomicInteger(MAX_RETRIES);
        this.listener = listener;
        this.orderId = orderId;
        // Picks the fallback fetcher by type; it is called only once the retries are used up.
        this.fetcher = FetcherFactory.create(type);

        Logger.logDebugFormat("======> %s", toString());
    }

    public static String getFetchPath() {
        return FETCH_ORDER_PATH;
    }

    public Callable<AlResult<Void>> createTask() {
        return new FetchTask();
    }

    public AlResult<Void> fetch() {
        return fetcher.fetchStatus();
    }

    public void poll() {
        final Callable<AlResult<Void>> task = createTask();
        final FutureTask<AlResult<Void>> futureTask = new FutureTask<>(task);

        if (remainingRetries.get() > 0) {
            // Decrementing by 2 from 6 gives budgets of 6, 4, 2 and then 0, so at most three
            // network attempts run, over about six seconds in total.
            remainingRetries.addAndGet(-2);

            OperateSdk.getExecutor()
                    .execute(futureTask);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A task still running after two seconds is cancelled and replaced by a fresh
                    // attempt, which spends more of the budget.
                    if (futureTask.isDone()) {
                        AlResult<Void> result = null;
                        try {
                            result = futureTask.get();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // A failed get leaves result null, which is treated as still processing.
                        if (result == null) {
                            result = PROCESSING_RESULT;
                        }
                        lastResult = result;
                        if (isFinished(lastResult)) {
                            listener.onResult(lastResult);
                            listener = new AlResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {
                                    // released listener
                                }
                            };
                        } else {
                            poll();
                        }
                    } else {
                        futureTask.cancel(true);
                        poll();
                    }
                }
            }, 2000L);
        } else {
            // No attempt completed, so the generic processing result is reported.
            if (lastResult == null) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                lastResult = new AlResult<>(CODE_PROCESSING,
                        true,
                        ResUtil.getStringResId("thee_network_error_no_connection"));
            } else {
                // Otherwise the type-specific fetcher decides the outcome, running synchronously
                // inside poll.
                lastResult = fetch();
            }
            listener.onResult(lastResult);
        }
    }

    public boolean isFinished(AlResult<Void> result) {
        final int code = result.code();
        // Codes 0 and 3 end polling; every other code triggers another attempt.
        return code == 0 || code == 3;
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" +
                "mTimeout=" + remainingRetries +
                ", mOrderId='" + orderId + '\'' +
                '}';
    }
}
