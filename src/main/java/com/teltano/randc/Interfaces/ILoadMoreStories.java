package com.teltano.randc.Interfaces;

/**
 * Called by LiveFeedAdapter when the reader reaches the oldest story shown, to load older ones.
 */
public interface ILoadMoreStories {
    void onLoadMore();
}
