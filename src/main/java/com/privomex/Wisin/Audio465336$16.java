package com.privomex.Wisin;

/**
 * Receives the metadata results for one item and hands them to the activity.
 */
final class Audio465336$16 implements MetadataTask.ResultListener {

	final Audio465336 activity;
	final AudioItem item;
    
    Audio465336$16( final Audio465336 activity, final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
	}
	
    @Override
    public final void onListenerStats( final ListenerStats stats )
    {
		Audio465336.access$3300( this.activity, this.item, stats );
	}
    
	@Override
    public final void onResult(final String result, final int status)
    {
        // Only status codes -3 and -1 keep the returned text.
        switch (status)
        {
			// Any other status leaves the previous lastHtml in place.
			case -3:
			case -1:
			{
			    activity.lastHtml = result;

				break;
			}
        }
    }
}
// final class Audio465336$16
