package com.belnonia.hyperion.publishers.imgur;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belnonia.AsyncTaskState;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.R;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Imgur's quotas as last reported: the client's (this app's), the user's (the signed-in account,
 * or the device's address when anonymous) and the user's uploads (POST requests). -1 means not
 * reported yet. A spent quota refuses the requests that need it until it resets.
 */
public class RateLimits implements Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * The client quota is daily, and no header says when it resets.
     */
    private static final long CLIENT_RESET_INTERVAL = 24 * 60 * 60 * 1000L;

    private int mClientLimit = -1;
    private int mClientRemaining = -1;
    private int mUserLimit = -1;
    private int mUserRemaining = -1;
    private long mUserReset;
    private int mPostLimit = -1;
    private int mPostRemaining = -1;
    private long mPostReset;
    @NonNull
    private Date mLastUpdated = new Date();
    /**
     * Whether the last request was made with a user token, and whether the user quota was read
     * from such a request: the account's quota and the address's quota are different ones.
     */
    private boolean mRequestUserToken;
    private boolean mUserQuotaUserToken;

    public RateLimits() {
    }

    /**
     * From the data of the "credits" endpoint, which has no upload quota.
     */
    public RateLimits(@NonNull JSONObject credits) {
        mClientLimit = credits.optInt("ClientLimit", -1);
        mClientRemaining = credits.optInt("ClientRemaining", -1);
        mUserLimit = credits.optInt("UserLimit", -1);
        mUserRemaining = credits.optInt("UserRemaining", -1);
        mUserReset = credits.optLong("UserReset") * 1000L;
    }

    /**
     * Reads Imgur's rate-limit headers; a header that is absent leaves its value as it was.
     */
    public synchronized void update(@Nullable Map<String, List<String>> headers) {
        if (headers == null) return;

        long now = System.currentTimeMillis();
        mClientLimit = (int) getHeader(headers, "X-RateLimit-ClientLimit", mClientLimit);
        mClientRemaining = (int) getHeader(headers, "X-RateLimit-ClientRemaining", mClientRemaining);
        int userRemaining = (int) getHeader(headers, "X-RateLimit-UserRemaining", -1);
        if (userRemaining != -1) {
            mUserRemaining = userRemaining;
            mUserQuotaUserToken = mRequestUserToken;
        }
        mUserLimit = (int) getHeader(headers, "X-RateLimit-UserLimit", mUserLimit);
        // UserReset is a time in seconds, the post reset a number of seconds from now
        mUserReset = getHeader(headers, "X-RateLimit-UserReset", mUserReset / 1000L) * 1000L;
        mPostLimit = (int) getHeader(headers, "X-Post-Rate-Limit-Limit", mPostLimit);
        mPostRemaining = (int) getHeader(headers, "X-Post-Rate-Limit-Remaining", mPostRemaining);
        long postReset = getHeader(headers, "X-Post-Rate-Limit-Reset", -1);
        if (postReset >= 0) mPostReset = now + postReset * 1000L;
        mLastUpdated = new Date(now);
    }

    /**
     * Every request needs the client quota; the user quota counts when it was read from a request
     * made the same way (with or without a user token); POST requests also need the upload quota.
     */
    public synchronized void throttleRequest(boolean post, boolean userToken, @Nullable AsyncTaskState asyncTaskState) throws HyperionException {
        long now = System.currentTimeMillis();
        if (isSpent(mClientRemaining, mLastUpdated.getTime() + CLIENT_RESET_INTERVAL, now) ||
                (userToken == mUserQuotaUserToken && isSpent(mUserRemaining, mUserReset, now)) ||
                (post && isSpent(mPostRemaining, mPostReset, now))) {
            throw new HyperionException(R.string.imgur_rate_limited);
        }
        mRequestUserToken = userToken;
    }

    public int getClientLimit() {
        return mClientLimit;
    }

    public int getClientRemaining() {
        return mClientRemaining;
    }

    public float getClientFraction() {
        return getFraction(mClientRemaining, mClientLimit);
    }

    public int getUserLimit() {
        return mUserLimit;
    }

    public int getUserRemaining() {
        return mUserRemaining;
    }

    public float getUserFraction() {
        return getFraction(mUserRemaining, mUserLimit);
    }

    public int getPostLimit() {
        return mPostLimit;
    }

    public int getPostRemaining() {
        return mPostRemaining;
    }

    public float getPostFraction() {
        return getFraction(mPostRemaining, mPostLimit);
    }

    @NonNull
    public Date getLastUpdated() {
        return mLastUpdated;
    }

    @Override
    public String toString() {
        return "client " + mClientRemaining + "/" + mClientLimit +
                ", user " + mUserRemaining + "/" + mUserLimit + " until " + new Date(mUserReset) +
                ", post " + mPostRemaining + "/" + mPostLimit + " until " + new Date(mPostReset) +
                ", updated " + mLastUpdated;
    }

    private static boolean isSpent(int remaining, long reset, long now) {
        return remaining == 0 && now < reset;
    }

    /**
     * The share of the quota left; 1 while the quota is unknown.
     */
    private static float getFraction(int remaining, int limit) {
        return (remaining < 0 || limit <= 0 ? 1f : (float) remaining / limit);
    }

    private static long getHeader(@NonNull Map<String, List<String>> headers, @NonNull String name, long defaultValue) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                try {
                    return Long.parseLong(header.getValue().get(0).trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }
}
