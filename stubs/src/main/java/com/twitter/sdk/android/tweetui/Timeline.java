// Stand-in for Twitter Kit: not served; a source of pages of timeline items.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {

    /** Loads the newest page when maxId is null, else the page of items with id at most maxId (max_id, inclusive). */
    void next(Long maxId, Callback<TimelineResult<T>> callback);

    /** Loads the newest page, limited to items with id above sinceId when it is not null (since_id). */
    void previous(Long sinceId, Callback<TimelineResult<T>> callback);
}
