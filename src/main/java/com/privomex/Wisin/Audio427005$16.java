package com.privomex.Wisin;

/**
 * Passes stream statistics for one item back to its owner.
 */
final class Audio427005$16 implements StreamStatsParser.Listener {
    final Audio427005 owner;
    final AudioItem item;
/**
 * Constructor.
 */
Audio427005$16(Audio427005 owner, AudioItem item) {
    this.owner = owner; this.item = item;
}

/**
 * Delegates to showTrackInfo() with the stream statistics.
 * @param stats the stream statistics.
 **/
@Override
public final void onResult(StreamStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    /**
     * Remembers the failed text for error codes -3 and -1.
     **/
@Override
public final void onError(String failedHtml, int why)
    {
        // Only codes -3 and -1 keep the failed text. Any other code drops it.
        if ((why == -3) || (why == -1))
            owner.lastFailedHtml = failedHtml;
    }
}
