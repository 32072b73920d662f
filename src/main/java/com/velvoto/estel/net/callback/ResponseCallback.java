/*
 * Turns an OkHttp reply into a parsed ApiError and routes it to subclass hooks. On a 2xx reply the
 * body goes through parseResponse, may be saved to cacheFile and, for code 0, passes through
 * onParsed. It is then delivered by code: 0 to deliverData, 1 to a forced logout, and any other
 * code to deliverResult. Transport failures and non-2xx replies go through deliverFailure, whose
 * every branch ends in deliverResult with a message. Parsing and caching run on the thread that
 * called back; delivery is posted to handler when one is set and otherwise runs inline.
 */
package com.velvoto.estel.net.callback;

import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.net.ApiError;
import com.velvoto.okhttpclient.BaseCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 通用返回值处理类
 */
public abstract class ResponseCallback<T> extends BaseCallback {
    /**
     * When true, a code-0 reply is written to cacheFile, and the same value is passed to
     * deliverData as its cache argument.
     */
    private boolean clear;
    private Object tag;
    /**
     * Target for the raw reply text; null disables writing it.
     */
    private File cacheFile;

    /**
     * Must build an ApiError from the raw body text. An exception from a 2xx reply is reported as
     * a parse error; from any other reply it is reported with the HTTP status.
     */
    protected abstract ApiError<T> parseResponse(String string) throws Exception;

    /**
     * Runs on the calling thread before delivery, only for code 0. An exception thrown here is
     * caught and reported like a parse error.
     */
    protected abstract void onParsed(ApiError<T> error);

    /**
     * 处理接口的返回结果
     */
    public abstract void deliverResult(ApiError<T> error);

    /**
     * 接口返回正确，且解析完成，将返回结果内的Data字段交给子类
     */
    public abstract void deliverData(T data, boolean cache);

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public void setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // onFinishInBackground runs before any delivery, on both the failure and the response
        // paths.
        onFinishInBackground();
        // A null response selects the network-error message in deliverFailure.
        deliverFailure(null);
    }

    @Override
    public final void onResponse(Call call, final Response response) throws IOException {
        onFinishInBackground();
        if (response.isSuccessful()) {
            try {
                // The body can be read only once, so this one string feeds both parsing and the
                // cache file.
                final String responseStr = response.body().string();
                final ApiError<T> apiError = parseResponse(responseStr);

                // write to cache file.
                if (apiError.getCode() == 0 && isClear() && getCacheFile() != null) {
                    // Only a code-0 reply with clear set and a cache file is saved. An I/O error
                    // here is printed and swallowed, so it never blocks delivery.
                    BufferedWriter bw = null;
                    try {
                        bw = new BufferedWriter(new FileWriter(getCacheFile()));
                        bw.write(responseStr);
                        bw.flush();
                        bw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(bw);
                    }
                }

                // callback onParsed, only for a success reply: an error reply may carry no data.
                if (apiError.getCode() == 0) {
                    onParsed(apiError);
                }

                // deliverResult
                Runnable postResponse = new Runnable() {
                    @Override
                    public void run() {
                        // apiError is null only if parseResponse returned null, which becomes the
                        // parse-null message below.
                        if (apiError != null) {
                            // Code 1 logs the account out and delivers nothing to the subclass.
                            if (apiError.getCode() == 1) {
                                // forceLogout.
                                AccountManager.getInstance().logout();
                            } else if (apiError.getCode() == 0) {
                                // deliverData not deliverResult.
                                deliverData(apiError.getData(), isClear());
                            } else {
                                // Example: code 5 with an empty msg becomes a new ApiError whose
                                // message is the unknown-code string formatted with 5.
                                if (!TextUtils.isEmpty(apiError.getMsg())) {
                                    deliverResult(apiError);
                                } else {
                                    // response code does not equal to 0, but no error msg.
                                    ApiError<T> apiErr = ApiError.fromMessage(String.format(App.getContext().getString(R.string.api_response_success_unkonwn), apiError.getCode()));
                                    deliverResult(apiErr);
                                }
                            }
                        } else {
                            // response success, but data is null.
                            ApiError<T> apiErr = ApiError.fromMessage(App.getContext().getString(R.string.api_response_success_parse_null));
                            deliverResult(apiErr);
                        }
                    }
                };

                // Without a handler the delivery runs on the thread that called onResponse.
                if (handler != null) {
                    handler.post(postResponse);
                } else {
                    postResponse.run();
                }

            } catch (Exception e) {
                // parse error.
                e.printStackTrace();
                // An exception from reading the body, from parseResponse or from onParsed lands
                // here and yields the generic parse-error message.
                Runnable postResponse = new Runnable() {
                    @Override
                    public void run() {
                        ApiError<T> apiError = ApiError.fromMessage(App.getContext().getString(R.string.api_response_success_parse_error));
                        deliverResult(apiError);
                    }
                };

                if (handler != null) {
                    handler.post(postResponse);
                } else {
                    postResponse.run();
                }
            }
        } else {
            deliverFailure(response);
        }
    }

    /**
     * A null response means a transport failure. Otherwise the non-2xx body is still parsed in
     * case it carries a message, and the HTTP status is kept in code.
     */
    private void deliverFailure(final Response response) {
        if (response != null) {
            final int code = response.code();
            try {
                String responseStr = response.body().string();

                // parse response. 返回的Code是错误的，但是返回的json可以正确解析。
                final ApiError<T> apiError = parseResponse(responseStr);

                Runnable postResponse = new Runnable() {
                    @Override
                    public void run() {
                        if (apiError != null) {
                            // A body message is delivered as it is, keeping the ApiError's own
                            // code rather than the HTTP status.
                            if (!TextUtils.isEmpty(apiError.getMsg())) {
                                deliverResult(apiError);
                            } else {
                                // The message is formatted with the ApiError's own code before
                                // setCode replaces it with the HTTP status. For example, HTTP 500
                                // with code 7 and no msg gives a message built from 7, with code
                                // set to 500.
                                apiError.setMsg(String.format(App.getContext().getString(R.string.api_response_failure_no_msg), apiError.getCode()));
                                apiError.setCode(code);
                                deliverResult(apiError);
                            }
                        } else {
                            // A null parse result still reports the HTTP status, both in the
                            // formatted message and in code.
                            ApiError<T> apiErr = ApiError.fromMessage(String.format(App.getContext().getString(R.string.api_response_failure_parse_error), code));
                            apiErr.setCode(code);
                            deliverResult(apiErr);
                        }
                    }
                };

                if (handler != null) {
                    handler.post(postResponse);
                } else {
                    postResponse.run();
                }

            } catch (Exception e) {
                // Reading or parsing the failure body threw, so the same HTTP-status message as
                // for a null parse is delivered.
                e.printStackTrace();
                Runnable postResponse = new Runnable() {
                    @Override
                    public void run() {
                        ApiError<T> apiError = ApiError.fromMessage(String.format(App.getContext().getString(R.string.api_response_failure_parse_error), code));
                        apiError.setCode(code);
                        deliverResult(apiError);
                    }
                };

                if (handler != null) {
                    handler.post(postResponse);
                } else {
                    postResponse.run();
                }
            }
        } else {
            // No response at all: a fixed network-error message and no HTTP code.
            Runnable postResponse = new Runnable() {
                @Override
                public void run() {
                    ApiError<T> apiError = ApiError.fromMessage(App.getContext().getString(R.string.api_response_failure_network_error));
                    deliverResult(apiError);
                }
            };

            if (handler != null) {
                handler.post(postResponse);
            } else {
                postResponse.run();
            }
        }
    }
}
